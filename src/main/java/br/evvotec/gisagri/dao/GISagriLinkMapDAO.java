/*
 * Stores and reads SQLite rows that link a map to a file path, an app id and key pair, and a
 * download datetime. create and drop run the table's DDL on a database passed in by the caller.
 * Each other public method wraps its work in open(true) and close() from the DAO base and uses the
 * inherited database field. insertMap works as an upsert by first calling checkMapaExists, which
 * opens and closes on its own, and then reopening. Reads return either a full GISagriLinkMap or a
 * GISagriMap of type LINK, and failures are logged through ExceptionManager and returned as false,
 * null or a partly filled list instead of being thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.GISagriLinkMap;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GISagriLinkMapDAO extends DAO implements ITable {

    /**
     * These names are public, non-final instance fields, and CREATE_TABLE is built from them when
     * the object is initialised, so changing them afterwards does not change the DDL.
     */
    public String TABLE_NAME = "GISAGRI_LINK_MAP";
    public String COLUMN_CD_GISAGRI_LINK_MAP = "cd_gisagri_link_map";
    public String COLUMN_DCR_MAP = "dcr_map";
    public String COLUMN_DCR_PATH_MAP = "dcr_path";
    public String COLUMN_DCR_APP_ID = "dcr_app_id";
    public String COLUMN_DCR_APP_KEY = "dcr_app_key";
    public String COLUMN_DOWNLOAD_DATE = "dt_download";


    /**
     * As an integer primary key, the code column aliases SQLite's rowid, and callers supply its
     * value themselves.
     */
    private String CREATE_TABLE = " create table "
            + " if not exists " + TABLE_NAME + " ("
            + ""   + COLUMN_CD_GISAGRI_LINK_MAP + " integer primary key, "
            + " " + COLUMN_DCR_MAP + " text, "
            + " " + COLUMN_DCR_PATH_MAP + " text, "
            + " " + COLUMN_DCR_APP_ID + " text, "
            + " " + COLUMN_DCR_APP_KEY + " text, "
            + " " + COLUMN_DOWNLOAD_DATE + " datetime  "
            + ");";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            // With "if not exists", calling this again on an existing table does nothing.
            database.execSQL(CREATE_TABLE);
        } catch (Exception e){
            ExceptionManager.writeLog(
                    "EventoDAO",
                    "create",
                    e
            );
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e){
            ExceptionManager.writeLog(
                    "EventoDAO",
                    "drop",
                    e
            );
        }
    }


    /**
     * Returns true when a row with this code exists. On any error it logs and returns false, which
     * insertMap then treats as "absent" and tries an insert.
     */
    public Boolean checkMapaExists(long cdMap) {
        Cursor cursor = null;
        try {

            open(true);

            // The key is bound as text, and the column's integer affinity makes SQLite compare it
            // numerically, so "5" matches the stored 5.
            String sCdMap = cdMap + "";

            String[] args = new String[]{sCdMap};

            cursor = database.rawQuery(
                    "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_GISAGRI_LINK_MAP + " = ?",
                    args
            );

            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            ExceptionManager.writeLog(
                    "GISagriLinkMapDAO",
                    "checkMapaExists",
                    e
            );

            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor is closed before the connection, and insertMap relies on this method
            // having closed so it can open again.
            close();
        }
    }

    public Boolean insertMap(long cdMap, String dcrMap, String dcrPath, String dcrAppID, String dcrAppKey, Date downloadDate){
        // Both branches overwrite this value: update returns the number of rows it changed, and
        // insertOrThrow returns the new rowid or throws.
        long insertedID = 1;

        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_GISAGRI_LINK_MAP, cdMap);
        values.put(COLUMN_DCR_MAP, dcrMap);
        values.put(COLUMN_DCR_PATH_MAP, dcrPath);
        values.put(COLUMN_DCR_APP_ID, dcrAppID);
        values.put(COLUMN_DCR_APP_KEY, dcrAppKey);
        values.put(COLUMN_DOWNLOAD_DATE, getDateTime(downloadDate));


        // A null path returns true without touching the table, so insertMap(7, "x", null, ...)
        // reports success and stores nothing.
        if (dcrPath == null) {
            return true;
        }

        try {
            // checkMapaExists leaves the connection closed, which is why each branch calls
            // open(true) again.
            if (checkMapaExists(cdMap)) {
                open(true);
                String[] args = new String[]{cdMap + ""};

                // One matching row gives 1 and so true. If the row is gone between the check and
                // the update, the result is 0 and false.
                insertedID = database.update(TABLE_NAME, values, COLUMN_CD_GISAGRI_LINK_MAP + " = ?", args);
            } else {
                open(true);
                // Because the key aliases rowid, the returned id is cdMap itself, so the result is
                // true only for positive keys, for example cdMap 0 returns false.
                insertedID = database.insertOrThrow(TABLE_NAME, null, values);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(
                    "MapaDAO",
                    "insertMap",
                    e
            );
            // Forces a false result for any failure, including a duplicate key thrown by
            // insertOrThrow.
            insertedID = -1;
        } finally {
            close();
        }
        return insertedID > 0;
    }

    public GISagriLinkMap getMapByCd(long cdMap) {
        Cursor cursor = null;
        GISagriLinkMap rs = null;

        try {
            open(true);

            String[] args = new String[]{cdMap + ""};

            // The filter is on the primary key, so at most one row comes back.
            String select =  " select DISTINCT ";

            select += " " + COLUMN_CD_GISAGRI_LINK_MAP + ", " ;
            select += COLUMN_DCR_MAP + ", " ;
            select += COLUMN_DCR_PATH_MAP + ", " ;
            select += COLUMN_DCR_APP_ID + ", " ;
            select += COLUMN_DCR_APP_KEY + ", " ;
            select += COLUMN_DOWNLOAD_DATE + " " ;

            select += " from " + TABLE_NAME + " A ";

            select += " where " + COLUMN_CD_GISAGRI_LINK_MAP + " = ? ";

            cursor = database.rawQuery(select, args);

            // On an empty cursor moveToFirst leaves it after the last row, so the check below
            // fails and null is returned.
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                rs = new GISagriLinkMap();

                rs.setCdGISagriLinkMap(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP)));
                rs.setDcrMap(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                rs.setDcrPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));
                rs.setDcrAppID(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                rs.setDcrAppKey(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_KEY)));

                String downloadDate = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_DATE));

                // The date is parsed under its own guard, so a null or unparsable value only
                // leaves the download date unset while the rest of the object is still returned.
                try {
                    rs.setDownloadDate(UtilsDAO.parseDBStringToDate(downloadDate));
                } catch (Exception e) {
                    ExceptionManager.writeLog(
                            this.getClass().getName(),
                            "getMapByCd / parseDBStringToDate",
                            e
                    );
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(
                    this.getClass().getName(),
                    "getMapByCd",
                    e
            );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return rs;
    }

    /**
     * Looks a row up by its app id and key pair. These columns have no uniqueness constraint, so
     * when several rows match, only the first the cursor yields is used, and null is returned when
     * none match or on error.
     */
    public GISagriMap get(String dcrAppId, String dcrAppKey){
        Cursor cursor = null;
        GISagriMap rs = null;

        try {
            open(true);

            String[] args = new String[]{dcrAppId, dcrAppKey};

            String select =  " select DISTINCT ";

            select += " " + COLUMN_CD_GISAGRI_LINK_MAP + ", " ;
            select += COLUMN_DCR_MAP + ", " ;
            select += COLUMN_DCR_PATH_MAP + ", " ;
            select += COLUMN_DCR_APP_ID + ", " ;
            select += COLUMN_DCR_APP_KEY + ", " ;
            select += COLUMN_DOWNLOAD_DATE + " " ;

            select += " from " + TABLE_NAME + " A ";

            select += " where " + COLUMN_DCR_APP_ID + " = ? " +
                    " and " + COLUMN_DCR_APP_KEY + " = ? ";


            cursor = database.rawQuery(select, args);

            cursor.moveToFirst();



            if (!cursor.isAfterLast()) {
                rs = new GISagriMap();

                // The numeric code becomes a string id, the app id becomes the name and dcr_map
                // becomes the description. The app key and download date are selected but not
                // copied.
                rs.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP))+"");
                rs.setType(GISagriMap.MapType.LINK);
                rs.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                rs.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                rs.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));


            }
        } catch (Exception e) {
            ExceptionManager.writeLog(
                    this.getClass().getName(),
                    "get",
                    e
            );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return rs;
    }

    /**
     * Builds one LINK map per row with the same field mapping as get. An empty table gives an
     * empty list, and an error part-way returns the rows read so far.
     */
    public List<GISagriMap> getAll(){
        Cursor cursor = null;

        List<GISagriMap> rs = new ArrayList<>();

        try {
            open(true);


            String select =  " select DISTINCT ";

            select += " " + COLUMN_CD_GISAGRI_LINK_MAP + ", " ;
            select += COLUMN_DCR_MAP + ", " ;
            select += COLUMN_DCR_PATH_MAP + ", " ;
            select += COLUMN_DCR_APP_ID + ", " ;
            select += COLUMN_DCR_APP_KEY + ", " ;
            select += COLUMN_DOWNLOAD_DATE + " " ;

            select += " from " + TABLE_NAME + " A ";


            cursor = database.rawQuery(select, null);

            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                GISagriMap map = new GISagriMap();

                map.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_GISAGRI_LINK_MAP))+"");
                map.setType(GISagriMap.MapType.LINK);
                map.setName(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_APP_ID)));
                map.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_MAP)));
                map.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_PATH_MAP)));

                rs.add(map);

                // Advancing before the loop test ends the loop once the cursor moves past the last
                // row.
                cursor.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(
                    this.getClass().getName(),
                    "get",
                    e
            );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return rs;
    }
}
