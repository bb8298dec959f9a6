/*
 * Reads the measurement unit stored for each project in a table keyed by project code that holds a
 * unit abbreviation, and turns that abbreviation into an ArcGIS Runtime Unit through
 * UnidadeMedidaUtils. The lookup methods and clear open the inherited connection and close it in
 * finally, while create and drop work on a database passed in by the caller.
 */
package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.UnidadeMedidaUtils;

import com.esri.arcgisruntime.geometry.Unit;

/**
 * Classe para implementar a interface com a tabela CFG_PROJETO_UNIDADE_MEDIDA do banco de dados
 */
public class ProjetoUnidadeMedidaDAO extends DAO implements ITable {
    /**
     * Nome da tabela CFG_PROJETO_UNIDADE_MEDIDA
     */
    public String TABLE_NAME = "CFG_PROJETO_UNIDADE_MEDIDA";

    /**
     * CODIGO DO PROJETO DA TABELA CFG_PROJETO_UNIDADE_MEDIDA
     */
    public String COLUMN_CD_PROJETO = "CD_PROJETO";

    /**
     * ABREVIAÇÃO DA UNIDADE DE MEDIDA DA TABELA CFG_PROJETO_UNIDADE_MEDIDA
     */
    public String COLUMN_ABREV_UNIDADE_MEDIDA = "ABREV_UNIDADE_MEDIDA";

    /**
     * CD_PROJETO is the primary key, so a project has at most one unit abbreviation.
     */
    private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
            + COLUMN_CD_PROJETO + " integer primary key,  "
            + COLUMN_ABREV_UNIDADE_MEDIDA + " text);";


    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns null when the project has no row. If the abbreviation lookup or any database step
     * throws, the exception is logged and null is returned as well.
     */
    public Unit getUnidadeMedidaByProject(int cdProjeto){
        Cursor result = null;
        try {
            open(true);
            String whereClause = COLUMN_CD_PROJETO + " = ? ";
            String[] params = new String[] { cdProjeto + "" };
            String query = "select * from " + TABLE_NAME + " where " + whereClause;
            result = database.rawQuery(query, params);

            // On a fresh cursor moveToNext moves to the first row, and it returns false when
            // nothing matched.
            if(result.moveToNext()) {
                return UnidadeMedidaUtils.getUnidadeMedidaByAbrev(result.getString(result.getColumnIndex(COLUMN_ABREV_UNIDADE_MEDIDA))).getUnit();
            }
            return null;
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "getUnidadeMedidaByProject", e);
            return null;
        } finally {
            // Runs after whichever return is taken, so the connection is closed on all three exit
            // paths.
            this.close();
        }
    }

    /**
     * Runs the same query as getUnidadeMedidaByProject but returns the raw abbreviation text
     * without converting it to a Unit; null means no row or a logged error.
     */
    public String getUnidadeMedidaAbrevByProject(int cdProjeto){
        Cursor result = null;
        try {
            open(true);
            String whereClause = COLUMN_CD_PROJETO + " = ? ";
            String[] params = new String[] { cdProjeto + "" };
            String query = "select * from " + TABLE_NAME + " where " + whereClause;
            result = database.rawQuery(query, params);

            if(result.moveToNext()) {
                return result.getString(result.getColumnIndex(COLUMN_ABREV_UNIDADE_MEDIDA));
            }
            return null;
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "getUnidadeMedidaAbrevByProject", e);
            return null;
        } finally {
            this.close();
        }
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "drop", e);
        }
    }

    /**
     * Deletes all rows. true means delete ran without throwing, and false means the error was
     * logged.
     */
    public Boolean clear() {
        try {
            this.open(true);
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "clear", e);
        } catch (Exception e) {
            br.evvotec.gisagri.utils.ExceptionManager.writeLog("ProjetoUnidadeMedidaDAO", "clear", e);
        } finally {
            this.close();
        }
        return false;
    }
}
