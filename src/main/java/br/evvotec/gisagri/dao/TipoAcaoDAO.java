/*
 * Defines the GIS_TIPO_ACAO table, keyed by a caller-supplied integer code, and gives create/drop
 * hooks for schema setup along with two data operations. Those operations are a bulk delete and a
 * lookup by abbreviation that maps one row into a TipoAcao. Each data method opens the inherited
 * database and closes it in finally, and it reports failures only by logging them and returning
 * false or null.
 */
package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.TipoAcao;
import br.evvotec.gisagri.utils.ExceptionManager;

public class TipoAcaoDAO extends DAO implements ITable {
    
    public String TABLE_NAME                    = "GIS_TIPO_ACAO";
    public String COLUMN_CD_TIPO_ACAO           = "cd_tipo_acao"; // PK
    public String COLUMN_DCR_TIPO_ACAO          = "dcr_tipo_acao";
    public String COLUMN_ABREV_TIPO_ACAO        = "abrev_tipo_acao";
    public String COLUMN_DCR_TABELA             = "dcr_tabela";
    public String COLUMN_DATA_REG               = "data_reg";
    public String COLUMN_EST_REG                = "est_reg";


    /**
     * The key is a plain integer primary key without autoincrement, so rows carry codes given by
     * whoever inserts them. data_reg is declared datetime, but it is read back as a string and
     * parsed.
     */
    private String CREATE_TABLE = " create table " +
                                  " if not exists " + TABLE_NAME + " (" +
                                  COLUMN_CD_TIPO_ACAO + " integer primary key,  " +
                                  COLUMN_DCR_TIPO_ACAO           + " text,  " +
                                  COLUMN_ABREV_TIPO_ACAO           + " text,  " +
                                  COLUMN_DCR_TABELA           + " text,  " +
                                  COLUMN_DATA_REG           + " datetime,  " +
                                  COLUMN_EST_REG           + " text  " +
                                 " );";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoAcaoDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoAcaoDAO", "drop", ex);
        }
    }
    
    /**
     * Returns true whenever the delete completes, even on an empty table. It returns false only
     * after an exception, which is logged.
     */
    public Boolean deleteAllTipoAcao() {
        try {
            open(true);

            database.delete(TABLE_NAME, null, null);

            return true;
        } catch (SQLException e) {
            ExceptionManager.writeLog("TipoAcaoDAO", "deleteAllTipoAcao", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoAcaoDAO", "deleteAllTipoAcao", ex);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Returns the first row whose abbreviation matches, or null when none matches or the query
     * fails. If several rows share the abbreviation, which one comes first depends on SQLite's
     * scan order, since there is no ORDER BY.
     */
    public TipoAcao getTipoAcaoByAbrev(String abrevTipoAcao) {
        TipoAcao tipoAcao = null;

        Cursor cursor = null;

        try {
            open(true);

            String[] parametrosSQL = new String[]{
                    abrevTipoAcao
            };

            String sql = " Select "+COLUMN_CD_TIPO_ACAO+",                "+
                         COLUMN_DCR_TIPO_ACAO+",                "+
                         COLUMN_ABREV_TIPO_ACAO+",                "+
                         COLUMN_DCR_TABELA+",                "+
                         COLUMN_DATA_REG+",                "+
                         COLUMN_EST_REG+"                   from "+TABLE_NAME+
                         "               where abrev_tipo_acao = ? ";

            cursor = database.rawQuery(sql,parametrosSQL);

            // On an empty result this step moves the cursor past the end, so isAfterLast is
            // already true and the loop body never runs.
            cursor.moveToNext();

            while (!cursor.isAfterLast()) {

               tipoAcao = new TipoAcao();
               tipoAcao.setCdTipoAcao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_ACAO)));
               tipoAcao.setDcrTipoAcao(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_TIPO_ACAO)));
               tipoAcao.setAbrevTipoAcao(cursor.getString(cursor.getColumnIndex(COLUMN_ABREV_TIPO_ACAO)));
               tipoAcao.setDcrTabela(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_TABELA)));
               // The stored text is turned into a date by UtilsDAO.parseDBStringToDate.
               tipoAcao.setDataReg(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_REG))));
               tipoAcao.setEstReg(cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)));

               // The break makes the loop act as a single if: only the first row is mapped.
               break;
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoAcaoDAO", "getTipoAcaoByAbrev", ex);
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            close();

        }
        return tipoAcao;

    }
}
