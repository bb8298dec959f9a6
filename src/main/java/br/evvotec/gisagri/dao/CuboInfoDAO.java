/*
 * Holds one settings row per report cube: the cube field, the identification field, its priority
 * and the metadata file name. saveUpdateInfo parses a file's JSON metadata and passes it to the
 * shared cube table and to insertUpdateCuboInfo. insertUpdateCuboInfo first calls
 * checkCuboInfoExists, then updates or inserts inside a transaction. The getters look up single
 * values by report code or by identification field. Each method opens the inherited database and
 * closes it in a finally block.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Cubo;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.utils.ExceptionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CuboInfoDAO extends DAO implements ITable {

    private final String TAG = "CuboInfoDAO";

    public String TABLE_NAME = "GIS_CUBO_INFO";
    public String COLUMN_CD_CUBO_INFO = "cd_cubo_info";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";
    public String COLUMN_CAMPO_CUBO = "cd_campo_cubo";
    public String COLUMN_CAMPO_IDENTIFICACAO = "dcr_campo_identify";
    public String COLUMN_NUM_PRIORIDADE = "num_prioridade";
    public String COLUMN_FILE_NAME = "file_name";

    private String CREATE_TABLE = " create table " +
            " if not exists "
            + TABLE_NAME +
            " (" + COLUMN_CD_CUBO_INFO + " integer primary key autoincrement,  " +
            COLUMN_CD_RELATORIO + " integer,  " +
            COLUMN_CAMPO_CUBO + " text,  " +
            COLUMN_CAMPO_IDENTIFICACAO + " text,  " +
            COLUMN_NUM_PRIORIDADE + " integer,  " +
            COLUMN_FILE_NAME + " string " +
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
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        }
    }

    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            String where = "drop";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        }
    }

    /**
     * Reports whether any row belongs to the report. A report code of 0 returns false without
     * touching the database, so saving with code 0 always inserts a new row.
     */
    public Boolean checkCuboInfoExists(long cdRelatorio) {
        if (cdRelatorio == 0) {
            return false;
        }

        try {
            open(true);

            String[] args = new String[]{cdRelatorio + ""};
            Cursor c = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? ", args);

            // Returning inside the try still runs the finally block, so the database is closed on
            // this path too.
            if (c.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            String where = "checkCuboInfoExists";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            // close database
            close();
        }

        return false;
    }

    public Boolean insertUpdateCuboInfo(long cdRelatorio, String campoCubo, String campoIdentificacao, int prioridade, String fileName) {
        long id = -1;
        ContentValues values = new ContentValues();

        values.put(COLUMN_CD_RELATORIO, cdRelatorio);
        values.put(COLUMN_CAMPO_CUBO, campoCubo);
        values.put(COLUMN_CAMPO_IDENTIFICACAO, campoIdentificacao);
        values.put(COLUMN_NUM_PRIORIDADE, prioridade);
        values.put(COLUMN_FILE_NAME, fileName);

        try {
            // checkCuboInfoExists has already closed the database, which is why both branches open
            // it again before starting their own transaction.
            if (checkCuboInfoExists(cdRelatorio)) {
                // open database - writable
                open(true);

                // begin transaction
                database.beginTransaction();

                String[] args = new String[]{cdRelatorio + ""};
                // The update is keyed only by cd_relatorio, so every row of that report receives
                // the same new values.
                id = database.update(TABLE_NAME, values, COLUMN_CD_RELATORIO + " = ?", args);

                // successful transaction - commit (and end)
                database.setTransactionSuccessful();
                database.endTransaction();
            } else {
                // open database - writable
                open(true);

                // begin transaction
                database.beginTransaction();

                // insertOrThrow returns the new row id, which is positive on success.
                id = database.insertOrThrow(TABLE_NAME, null, values);

                // successful transaction - commit (and end)
                database.setTransactionSuccessful();
                database.endTransaction();
            }

        } catch (SQLException e) {
            String where = "insertUpdateCuboInfo";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } catch (Exception e) {
            String where = "insertUpdateCuboInfo";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            close();
        }
        // The update path returns true when one or more rows changed. The insert path returns true
        // when a row id was assigned. A caught exception leaves id at -1, giving false.
        if (id > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cube field of the first row found for the report. The result is an empty string
     * when no row exists or the query fails.
     */
    public String getCampoRelatorio(long cdRelatorio) {
        String result = "";
        Cursor c = null;

        try {
            open(true);
            result = "";

            String[] args = new String[]{cdRelatorio + ""};
            c = database.rawQuery("select A." + COLUMN_CAMPO_CUBO + " from " + TABLE_NAME + " A where " +
                            COLUMN_CD_RELATORIO + " = ? "
                    , args);
            c.moveToNext();

            // moveToNext above places the cursor on the first row if there is one. isAfterLast is
            // true only for an empty result, which keeps the empty-string default.
            if (!c.isAfterLast()) {
                result = c.getString(c.getColumnIndex(COLUMN_CAMPO_CUBO));
            }
        } catch (Exception e) {
            String where = "getCampoRelatorio";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }

        return result;
    }

    /**
     * Same lookup as getCampoRelatorio, reading file_name instead. It yields "" when the report
     * has no row.
     */
    public String getFileName(long cdRelatorio) {
        String result = "";
        Cursor c = null;

        try {
            open(true);
            result = "";

            String[] args = new String[]{cdRelatorio + ""};
            c = database.rawQuery("select A." + COLUMN_FILE_NAME + " from " + TABLE_NAME + " A where " +
                            COLUMN_CD_RELATORIO + " = ? "
                    , args);
            c.moveToNext();

            if (!c.isAfterLast()) {
                result = c.getString(c.getColumnIndex(COLUMN_FILE_NAME));
            }
        } catch (Exception e) {
            String where = "getCampoRelatorio";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }

        return result;
    }

    /**
     * Same lookup pattern, returning the identification field of the report's first row, or ""
     * when none exists.
     */
    public String getCampoIdentify(long cdRelatorio) {
        String result = "";
        Cursor c = null;

        try {
            open(true);
            result = "";

            String[] args = new String[]{cdRelatorio + ""};
            c = database.rawQuery("select A." + COLUMN_CAMPO_IDENTIFICACAO + " from " + TABLE_NAME + " A where " +
                            COLUMN_CD_RELATORIO + " = ? "
                    , args);
            c.moveToNext();

            if (!c.isAfterLast()) {
                result = c.getString(c.getColumnIndex(COLUMN_CAMPO_IDENTIFICACAO));
            }
        } catch (Exception e) {
            String where = "getCampoIdentify";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }

        return result;
    }

    /**
     * Looks up by identification field text rather than by report. The priority of the first
     * matching row is returned, and null means no match or a failed query.
     */
    public Integer getPrioridadeCampoIdentify(String campoIdentify) {
        Integer result = null;
        Cursor c = null;

        try {
            open(true);
            result = null;

            // String concatenation turns a null argument into the text "null", so the query still
            // runs and matches only rows holding that literal text.
            String[] args = new String[]{campoIdentify + ""};
            c = database.rawQuery("select A." + COLUMN_NUM_PRIORIDADE + " from " + TABLE_NAME + " A where " +
                            COLUMN_CAMPO_IDENTIFICACAO + " = ? "
                    , args);
            c.moveToNext();

            if (!c.isAfterLast()) {
                // getInt is used, so the stored priority is read as an int and boxed into the
                // Integer result.
                result = c.getInt(c.getColumnIndex(COLUMN_NUM_PRIORIDADE));
            }
        } catch (Exception e) {
            String where = "getPrioridadeCampoIdentify";
            ExceptionManager.writeLog("CuboInfoDAO", where, e);
        } finally {
            // close cursor
            if (c != null) {
                c.close();
            }

            // close database
            close();
        }

        return result;
    }

    // save pivot info - update info
    public void saveUpdateInfo(File file) {
        // Only JSONException is caught here; other exceptions raised inside the block reach the
        // caller.
        try {
            // Files without metadata are skipped and write nothing to either table.
            if (file.getMetadata() == null || file.getMetadata().isEmpty()) {
                return;
            }

            JSONObject metaFile = new JSONObject(file.getMetadata());
            JSONObject info = metaFile.getJSONObject("info");

            // gis_cubo
            int relatorio = info.getInt("cdRelatorio");
            // The report code comes from the nested "info" object, while cdVisao, dcrRelatorio and
            // dcrNomeFisico are read from the top level of the metadata. Any missing key throws
            // before anything is saved.
            Cubo gisCubo = new Cubo(relatorio, metaFile.getInt("cdVisao"), metaFile.getString("dcrRelatorio"), metaFile.getString("dcrNomeFisico"));
            // The cube row is written first, then the cube info row through the shared
            // Database.TABLE_CUBO_INFO instance, with the file id stored as the file name. A JSON
            // error while reading the second set of fields leaves the cube row saved without its
            // info row.
            Database.TABLE_GIS_CUBO.insertGisCubo(gisCubo);

            // gis_cubo_info
            Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(
                    info.getInt("cdRelatorio"),
                    info.getString("dcrCampoCubo"),
                    info.getString("dcrCampoIdentify"),
                    info.getInt("prioridade"),
                    file.getId()
            );
        } catch (JSONException e) {
            // Parsing failures are only printed, so the caller cannot tell whether anything was
            // stored.
            e.printStackTrace();
        }
    }
}
