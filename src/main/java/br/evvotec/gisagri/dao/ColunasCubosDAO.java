/*
 * Stores the column layout of each report cube and reads it back for display.
 * insertUpdateColunaCubo(JSONArray) empties the table and then writes each JSON entry through the
 * single-row upsert. That upsert asks checkRelExists whether a (col_pk, cd_relatorio) pair is
 * present, then updates or inserts. getHeadersFromRelatorio and getColumns2SelectCubos run the
 * same ordered query for one report, returning full column descriptors or just column names. Each
 * method opens the inherited database itself and closes it before returning, so calls can follow
 * one another freely.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.ColunaCubo;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColunasCubosDAO extends DAO implements ITable {


    public String TABLE_NAME = "GIS_COLUNAS_CUBO";
    public String COLUMN_CD_COLUNA_CUBO = "cd_coluna_cubo";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";
    public String COLUMN_COL_PK = "col_pk";
    public String COLUMN_NM_COL = "nm_col";
    public String COLUMN_DESC_COL = "desc_col";
    public String COLUMN_DATA_TYPE = "data_type";
    public String COLUMN_TIP_AREA_VISUALIZACAO = "tip_area_visualizacao";

    private String CREATE_TABLE = " create table " +
            " if not exists "
            + TABLE_NAME +
            " (" + COLUMN_CD_COLUNA_CUBO + " integer primary key autoincrement,  " +
            COLUMN_CD_RELATORIO + " integer,  " +
            COLUMN_COL_PK + " integer,  " +
            COLUMN_NM_COL + " text,  " +
            COLUMN_DESC_COL + " text,  " +
            COLUMN_TIP_AREA_VISUALIZACAO + " text,  " +
            COLUMN_DATA_TYPE + " text  " +
            ")" + ";";

    public String getCreateTable() {
        return CREATE_TABLE;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            String where = "create";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        }
    }

    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            String where = "drop";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        }
    }


    /**
     * Returns true when at least one row matches both the column key and the report code. On a
     * query error the failure is logged and the method returns false.
     */
    public Boolean checkRelExists(int colPk, int cdRelatorio) {

        boolean result = false;
        Cursor c = null;

        try {
            open(true);

            // Both integers are bound as text parameters so the values are never spliced into the
            // SQL string.
            String[] args = new String[]{colPk + "", cdRelatorio + ""};
            c = database.rawQuery("select 1 from " + TABLE_NAME + " where col_pk = ? and cd_relatorio = ?", args);

            if (c.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {
            String where = "checkRelExists";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }

        return result;
    }

    // UPDATE (previously inserted) - OR INSERT
    public Boolean insertUpdateColunaCubo(int cdRelatorio, int colPk, String nmCol, String descCol, String dataType, String tipAreaVisualizacao) {
        // Stays -1 when an exception is caught, so any failure makes the method return false.
        long id = -1;
        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_RELATORIO, cdRelatorio);
        values.put(COLUMN_COL_PK, colPk);
        values.put(COLUMN_NM_COL, nmCol);
        values.put(COLUMN_DESC_COL, descCol);
        values.put(COLUMN_DATA_TYPE, dataType);
        values.put(COLUMN_TIP_AREA_VISUALIZACAO, tipAreaVisualizacao);

        try {

            // checkRelExists closes the database before returning, which is why each branch opens
            // it again.
            if (checkRelExists(colPk, cdRelatorio)) {
                open(true);
                String[] args = new String[]{colPk + "", cdRelatorio + ""};
                // update yields the number of rows changed, so matching rows give a positive
                // count; insertOrThrow below yields the new row id.
                id = database.update(TABLE_NAME, values, "col_pk = ? and cd_relatorio = ?", args);
                close();
            } else {
                open(true);
                id = database.insertOrThrow(TABLE_NAME, null, values);
                close();
            }

        } catch (SQLException e) {
            String where = "insertUpdateColunaCubo";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        } catch (Exception e) {
            String where = "insertUpdateColunaCubo";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        }
        // A positive id means either that at least one row was updated or that a new row id was
        // assigned. Zero affected rows or a caught failure both give false.
        if (id > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes every column of every report, not just one report's columns. Returns true only if
     * the delete ran without throwing.
     */
    public Boolean deleteAllColunaCubo() {
        try {
            open(true);
            database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException e) {
            String where = "deleteAllColunaCubo";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        } catch (Exception e) {
            String where = "deleteAllColunaCubo";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
        } finally {
            close();
        }
        return false;
    }

    // cria um array de todas as colunas em um cubo
    public ColunaCubo[] getHeadersFromRelatorio(int cdRelatorio) {
        // Left null when the query fails, because the catch block returns null directly; the
        // finally block still closes the cursor and the database.
        ColunaCubo[] colunasCubos = null;
        Cursor c = null;
        try {
            open(true);

            // The report code is passed twice because the UNION ALL query has one placeholder in
            // each branch.
            String[] args = new String[]{cdRelatorio + "", cdRelatorio + ""};

            // Rows whose tip_area_visualizacao is 'D' come first, in storage order, followed by
            // the remaining rows sorted by col_pk inside the subquery. For example, col_pk 3 with
            // 'D' and col_pk 1 and 2 with 'M' come back as 3, 1, 2. Rows with a NULL area match
            // neither condition and are left out.
            c = database.rawQuery("select nm_col, " +
                            "desc_col, " +
                            "data_type, " +
                            "tip_area_visualizacao " +
                            " from " + TABLE_NAME + " where cd_relatorio = ? and tip_area_visualizacao = 'D' UNION ALL " +
                            " select nm_col, " +
                            "desc_col, " +
                            "data_type, " +
                            "tip_area_visualizacao " +
                            " from (select * from " + TABLE_NAME + " where cd_relatorio = ? and tip_area_visualizacao <> 'D' order by col_pk)"
                    , args);

            // Moves the cursor onto the first row. With no rows, isAfterLast is already true, so
            // the loop below is skipped and an empty array is returned.
            c.moveToNext();
            // The array is sized from the cursor count, so pos never exceeds the last index.
            colunasCubos = new ColunaCubo[c.getCount()];

            int pos = 0;
            while (!c.isAfterLast()) {
                String desc_col = c.getString(c.getColumnIndex(COLUMN_DESC_COL));
                String nm_col = c.getString(c.getColumnIndex(COLUMN_NM_COL));
                String dataType = c.getString(c.getColumnIndex(COLUMN_DATA_TYPE));
                String tip_area = c.getString(c.getColumnIndex(COLUMN_TIP_AREA_VISUALIZACAO));

                colunasCubos[pos] = new ColunaCubo(nm_col, desc_col, dataType, tip_area);

                pos++;
                c.moveToNext();
            }
        } catch (Exception e) {
            String where = "getColunasFromRelatorio";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
            return null;
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }
        return colunasCubos;
    }

    // cria uma lista com os nomes das colunas de um cubo
    public ArrayList<String> getColumns2SelectCubos(int cdRelatorio) {
        ArrayList<String> colunasCubos = new ArrayList<>();
        Cursor c = null;
        try {
            open(true);

            String[] args = new String[]{cdRelatorio + "", cdRelatorio + ""};

            c = database.rawQuery("select nm_col, " +
                            "desc_col, " +
                            "data_type, " +
                            "tip_area_visualizacao " +
                            " from " + TABLE_NAME + " where cd_relatorio = ? and tip_area_visualizacao = 'D' UNION ALL " +
                            " select nm_col, " +
                            "desc_col, " +
                            "data_type, " +
                            "tip_area_visualizacao " +
                            " from (select * from " + TABLE_NAME + " where cd_relatorio = ? and tip_area_visualizacao <> 'D' order by col_pk)"
                    , args);

            // Uses the same query and row order as getHeadersFromRelatorio, so the names line up
            // with the header array index by index.
            c.moveToNext();
            while (!c.isAfterLast()) {
                String nm_col = c.getString(c.getColumnIndex(COLUMN_NM_COL)); // pega NOME
                colunasCubos.add(nm_col);

                c.moveToNext();
            }
        } catch (Exception e) {
            String where = "getColunasFromRelatorio";
            ExceptionManager.writeLog("ColunasCubosDAO", where, e);
            // The caller gets null on failure and an empty list when the report has no columns.
            return null;
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }
        return colunasCubos;
    }

    /**
     * Replaces the whole table with the contents of the array. A null array returns at once and
     * leaves existing rows untouched.
     */
    public void insertUpdateColunaCubo(JSONArray jRef) {
        if (jRef == null) {
            return;
        }

        try {

            // If clearing the table fails, nothing is written, so old and new columns are never
            // mixed.
            if (!this.deleteAllColunaCubo()) {
                return;
            }

            JSONObject jTemp = null;

            for (int index = 0; index < jRef.length(); index++) {
                jTemp = jRef.getJSONObject(index);

                // CUBO_PK is stored as cd_relatorio. A missing key or a non-numeric value raises
                // JSONException, which ends the loop. Entries written before that point remain in
                // the table.
                this.insertUpdateColunaCubo(jTemp.getInt("CUBO_PK"),
                        jTemp.getInt("COL_PK"),
                        jTemp.getString("NM_COL"),
                        jTemp.getString("DESC_COL"),
                        jTemp.getString("DATA_TYPE"),
                        jTemp.getString("TIP_AREA_VISUALIZACAO"));
            }

        } catch (JSONException e) {
            // Failures are logged under the tag "BaseSync" rather than this class's name.
            String where = "parseColunasCubos";
            ExceptionManager.writeLog("BaseSync", where, e);
        } catch (Exception e) {
            String where = "parseColunasCubos";
            ExceptionManager.writeLog("BaseSync", where, e);
        }
    }
}
