/*
 * Maintains the CFG_TIPO_EVENTO table of event types, each with a description and a geometry kind,
 * and maps rows to TipoEvento objects. insertUpdateTipoEvento relies on checkTpEventoExists to
 * choose between update and insert. The two geometry methods serve lookups by geometry kind, and
 * getColumnsToString builds column lists for callers' SQL. Every data method opens the inherited
 * database and closes it again, which is why callers that chain them reopen after each call.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.TipoEvento;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class TipoEventoDAO extends DAO implements ITable {

    public String TABLE_NAME                    = "CFG_TIPO_EVENTO";
    public String COLUMN_CD_TIPO_EVENTO         = "cd_tipo_evento";
    public String COLUMN_DCR_TIPO_EVENTO        = "dcr_tipo_evento";
    public String COLUMN_TIP_GEOMETRIA          = "tip_geometria";

    private String  CREATE_TABLE =
        " create table " +
            " if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_TIPO_EVENTO          + " integer primary key,  "+
            COLUMN_DCR_TIPO_EVENTO         + " text,  "+
            COLUMN_TIP_GEOMETRIA           + " text "+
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
            ExceptionManager.writeLog("TipoEventoDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoEventoDAO", "drop", ex);
        }
    }

    public Boolean deleteAllTipoEvento() {
        try {
            open(true);

            database.delete(TABLE_NAME, null, null);

            return true;
        } catch (SQLException e) {
            ExceptionManager.writeLog("TipoEventoDAO", "deleteAllTipoEvento", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoEventoDAO", "deleteAllTipoEvento", ex);
        } finally {
            close();
        }

        return false;
    }

    /**
     * A null argument returns false without touching the database. A query error is logged and
     * also yields false.
     */
    public Boolean checkTpEventoExists(TipoEvento tipoEvento) {

        if(tipoEvento==null)
            return false;

        try {
            open(true);

           String[] parmsSQL  = new String[]{tipoEvento.getCdTipoEvento()+"" };

            Cursor cur        =  database.rawQuery("select 1 from "+TABLE_NAME+" where "+COLUMN_CD_TIPO_EVENTO+" = ? ",parmsSQL);

            try {
                return (cur.getCount() > 0);
            } finally {
                cur.close();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoEventoDAO", "checkTpEventoExists", ex);
        }finally {
            close();
        }

        return false;
    }

    /**
     * Upsert keyed on the event code. Success means update changed at least one row, or
     * insertOrThrow returned a row id above zero. Because the code is the integer primary key, it
     * becomes the row id, so inserting code 0 stores the row but reports false.
     */
    public Boolean insertUpdateTipoEvento(TipoEvento tipoEvento) {
        long  elementoCadastrado       = -1;

        if(tipoEvento==null)
            return false;

        ContentValues vl =  new ContentValues();
        vl.put(COLUMN_CD_TIPO_EVENTO          , tipoEvento.getCdTipoEvento() );
        vl.put(COLUMN_DCR_TIPO_EVENTO         , tipoEvento.getDcrTipoEvento() );
        vl.put(COLUMN_TIP_GEOMETRIA           , tipoEvento.getDcrTipoGeometria() );

        open(true);
        try {
            // checkTpEventoExists closes the database in its finally block, so each branch opens
            // it again before writing.
            if(checkTpEventoExists(tipoEvento)){
                open(true);

                String[] parmsSQL = new String[]{tipoEvento.getCdTipoEvento()+""};
                elementoCadastrado = database.update(TABLE_NAME, vl, COLUMN_CD_TIPO_EVENTO +"= ?", parmsSQL);

                close();
            }else{
                open(true);

                // insertOrThrow raises SQLException on a constraint failure; the handler below
                // logs it and leaves the result at -1.
                elementoCadastrado = database.insertOrThrow(TABLE_NAME, null, vl);

                close();
            }
        } catch (SQLException e) {
            ExceptionManager.writeLog("TipoEventoDAO", "insertUpdateTipoEvento", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoEventoDAO", "insertUpdateTipoEvento", ex);
        }

        close();

        return  ((elementoCadastrado>0 ? true : false));
    }


    /**
     * Returns every event type with the given geometry kind, in SQLite's scan order. The list is
     * empty when nothing matches. If an exception stops the loop, the list holds only the rows
     * read before it.
     */
    public List<TipoEvento> getTipoEventoByGeometria(String dcrTipoGeometria) {
        List<TipoEvento> lisTpEvento = new ArrayList<TipoEvento>();

        Cursor cursor = null;

        try {
            open(true);
            String[]  parmsSQL    = new String[]{dcrTipoGeometria};

            String sql = "select A.* from "+TABLE_NAME+" A where "+COLUMN_TIP_GEOMETRIA+" = ?" ;

            cursor = database.rawQuery(sql, parmsSQL);

            cursor.moveToNext();

            while (!cursor.isAfterLast()) {

                int     cdTipoEvento   = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO));
                String  dcrFuncionario = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_TIPO_EVENTO));
                String  tipGeometria   = cursor.getString(cursor.getColumnIndex(COLUMN_TIP_GEOMETRIA));

                lisTpEvento.add(new TipoEvento(cdTipoEvento,dcrFuncionario,tipGeometria));

                // Advancing at the end of the body keeps the first moveToNext outside the loop
                // from skipping a row.
                cursor.moveToNext();

            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("CuboDAO", "checkCuboExists", ex);
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            close();

        }

        return lisTpEvento;
    }

    /**
     * Concatenating with "" turns a null argument into the text "null", so the bound parameter is
     * never null and only rows storing that literal text would match.
     */
    public boolean checkExistsTipoEventoByGeometria(String geometria) {

        try {
            open(true);
            String[]  parmsSQL    = new String[]{geometria+""};

            String sql = "select 1 from " + TABLE_NAME + " where "+COLUMN_TIP_GEOMETRIA+" = ? ";

            Cursor cursor = database.rawQuery(sql, parmsSQL);

            int count;
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }

            return (count > 0) ? true : false;

        } catch (Exception ex) {
            ExceptionManager.writeLog("TipoEventoDAO", "checkTpEventoExists", ex);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Never returns null: with no matching row, or after an error, the caller gets a
     * default-constructed TipoEvento. The code in a found result is the argument itself, not a
     * value read from the row.
     */
    public TipoEvento getTipoEventoByCode(long cdTipoEvento) {

        TipoEvento tipoEvento = new TipoEvento();

        Cursor cursor         = null;

        try {
            open(true);
            String[]  parmsSQL    = new String[]{cdTipoEvento+""};

            String sql = "select A.* from "+TABLE_NAME+" A where "+COLUMN_CD_TIPO_EVENTO+" = ? ";

            cursor = database.rawQuery(sql, parmsSQL);

            cursor.moveToNext();

            if (!cursor.isAfterLast()) {

                String  dcrFuncionario = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_TIPO_EVENTO));
                String  tipGeometria   = cursor.getString(cursor.getColumnIndex(COLUMN_TIP_GEOMETRIA));

                tipoEvento = new TipoEvento(cdTipoEvento,dcrFuncionario,tipGeometria);

            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("RegiaoDAO", "Regiao", ex);
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            close();

        }

        return tipoEvento;
    }

    /**
     * A null delimiter becomes empty, which joins names with no separator. For example, (", ",
     * true) gives "cd_tipo_evento, dcr_tipo_evento, tip_geometria", while (", ", false) gives ",
     * dcr_tipo_evento, tip_geometria" with a leading delimiter.
     */
    public String getColumnsToString(String delimiterAux, boolean useCD) {
        String columns = "";

        delimiterAux = ((delimiterAux != null) ? delimiterAux : "");

        if(useCD) {
            columns += COLUMN_CD_TIPO_EVENTO;
        }

        columns += delimiterAux + COLUMN_DCR_TIPO_EVENTO;
        columns += delimiterAux + COLUMN_TIP_GEOMETRIA;

        return columns;
    }

}
