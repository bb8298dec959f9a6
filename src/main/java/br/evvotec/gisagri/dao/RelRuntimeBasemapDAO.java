/*
 * Keeps the link table between runtime map codes (text) and offline basemap codes (integers), with
 * an autoincrement surrogate key and no unique constraint on the pair. insertRel calls
 * checkRelExists before inserting, so a pair is stored at most once. insertUpdateRelMapaBasemap
 * feeds insertRel from a JSON array. existsRelationship joins this table with the runtime map
 * table, and optionally with the runtime-user table, to count links for a basemap. Each public
 * method opens the inherited database itself and closes it in its finally block, so calls must not
 * be nested inside an already open session they expect to keep.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelRuntimeBasemapDAO extends DAO implements ITable {

    public String TABLE_NAME 							= "GIS_REL_RUNTIME_BASEMAP";
    public String COLUMN_CD_REL_RUNTIME_BASEMAP     	= "cd_rel_runtime_basemap"; // PK & AI
    public String COLUMN_CD_MAPA_RUNTIME                = "cd_mapa_runtime";
    public String COLUMN_CD_BASEMAP_OFFLINE 	        = "cd_basemap_offline";

    /**
     * Built once at construction from the public name fields above, which Java initializes first
     * in textual order; reassigning TABLE_NAME or a column field later does not change this
     * statement.
     */
    private String CREATE_TABLE = " create table " +
                                  " if not exists " + TABLE_NAME + " (" +
                                  COLUMN_CD_REL_RUNTIME_BASEMAP + " integer primary key autoincrement,  " +
                                  COLUMN_CD_MAPA_RUNTIME        + " text,  " +
                                  COLUMN_CD_BASEMAP_OFFLINE     + " integer);";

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
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "drop", ex);
        }
    }

    /**
     * Returns true when at least one row links the map and basemap. It returns false when none
     * exists and also when the query throws, because the exception is only logged.
     */
    public Boolean checkRelExists(String cdMapaRuntime, long codigoBasemap) {
        Cursor cursor = null;
        try {
            open(true);

            // Parameter order follows the placeholders: basemap code first, then map code.
            String[]  parmsSQL   = new String[]{codigoBasemap+"",cdMapaRuntime};
            String    sql        = "select 1"+
                                   " from GIS_REL_RUNTIME_BASEMAP"+
                                   " where cd_basemap_offline = ?"+
                                   " and cd_mapa_runtime = ?"  ;
            cursor               = database.rawQuery(sql, parmsSQL);

            return (cursor.getCount() > 0);

        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "checkRelExists", ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
            close();
        }

        return false;
    }

    /**
     * Walks every map linked to the basemap and returns true as soon as one of those maps has
     * exactly one link in total and that link is to this basemap. For example, map "A" linked only
     * to basemap 5 makes the call for 5 return true, but if "A" were also linked to 6 it would not
     * count.
     */
    private boolean checkUnicBasemap(long codigoBasemap) {
        Cursor cursor = null;
        Cursor cursorVerifyMap = null;
        try {
            open(true);

            String[]  parmsSQL   = new String[]{String.valueOf(codigoBasemap)};
            String    sql        = "select * from GIS_REL_RUNTIME_BASEMAP"+
                    " where cd_basemap_offline = ?";
            cursor               = database.rawQuery(sql,parmsSQL);

            while(cursor.moveToNext()){
                String[]  parmsSQLverifyMap  = new String[]{cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME))};
                String    sqlVerifyMap       = "select * from GIS_REL_RUNTIME_BASEMAP"+
                        " where cd_mapa_runtime = ?";
                cursorVerifyMap              = database.rawQuery(sqlVerifyMap,parmsSQLverifyMap);
                if(cursorVerifyMap.getCount() == 1){

                    while(cursorVerifyMap.moveToNext()){
                        if(cursorVerifyMap.getInt(cursorVerifyMap.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE)) == codigoBasemap){
                            return true;
                        }
                    }

                }
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "checkRelExists", ex);
        }finally {
            if (cursor!=null){
                cursor.close();
            }
            if (cursorVerifyMap!=null){
                cursorVerifyMap.close();
            }
            close();
        }

        return false;

    }

    /**
     * A null array is ignored. Each element needs CD_BASEMAP_OFFLINE, read as an int and widened
     * to long, and MAP_ID. A missing key throws inside the loop and is caught outside it, so
     * earlier elements stay inserted and later ones are skipped.
     */
    public void insertUpdateRelMapaBasemap(JSONArray jsonArrayRelBasemapMapa) {
        try {
            if(jsonArrayRelBasemapMapa == null)
                return;

            for(int i = 0; i < jsonArrayRelBasemapMapa.length(); i++) {
                JSONObject jsonObject   = jsonArrayRelBasemapMapa.getJSONObject(i);
                long codigoBasemap      = jsonObject.getInt("CD_BASEMAP_OFFLINE");
                String mapId            = jsonObject.getString("MAP_ID");
                this.insertRel(mapId,codigoBasemap);
            }
        } catch(Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "insertUpdateRelMapaBasemap", ex);
        }
    }


    /**
     * Returns true both for a new row and for a pair that was already stored. Calling it twice
     * with ("A", 5) leaves a single row.
     */
    public Boolean insertRel(String mapId,  long codigoBasemap) {

        try {

            // This runs before open(true) because checkRelExists closes the database in its own
            // finally block.
            boolean exists = checkRelExists(mapId , codigoBasemap);
            if(exists) {
                return true;
            }

            open(true);

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CD_BASEMAP_OFFLINE   , codigoBasemap);
            cv.put(COLUMN_CD_MAPA_RUNTIME , mapId);

            long inseriu = database.insert(TABLE_NAME, null, cv);

            // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
            return  ((inseriu > -1) ? true : false);

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "insertRel", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "insertRel", ex);
        }finally {
            close();
        }
        return false;
    }

    /**
     * Removes every link for the basemap and reports true even when no row matched.
     */
    public Boolean deleteRelBasemap(long codigoBasemap) {
        try {
            open(true);
            database.delete(TABLE_NAME, COLUMN_CD_BASEMAP_OFFLINE+" = ?", new String[]{codigoBasemap+""});
            return true;
        } catch (SQLException e) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "deleteRelBasemap", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "deleteRelBasemap", ex);
        } finally {
            close();
        }
        return false;
    }

    public Boolean existsRelationshipWithMapAndCurrentUser(long codigoBasemap) {
        return existsRelationship(codigoBasemap, GISagriApplication.getLoggedUser().getCdUsuario());
    }

    /**
     * Passing -1 drops the user join and filter, so links from any user are counted.
     */
    public Boolean existsRelationshipWithMap(long codigoBasemap) {
        return existsRelationship(codigoBasemap, -1);
    }

    /**
     * Both codes are longs concatenated as numbers rather than bound. Links whose map has no row
     * in the runtime map table are not counted, because of the inner join. Example: basemap 7 and
     * user 3 produce "... where a.cd_basemap_offline = 7 and b.<user column> = 3".
     */
    private Boolean existsRelationship(long codigoBasemap, long codigoUsuario) {
        Cursor cursor = null;

        try {
            String sql  = "select count(" + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_BASEMAP_OFFLINE + ") as qtd from " + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.TABLE_NAME + " a ";
                   sql += ((codigoUsuario > -1) ? "inner join " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME + " b on b." + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_MAPA_RUNTIME + " = a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_MAPA_RUNTIME + " " : "");
                   sql += "inner join " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME + " c on c." + Database.TABLE_GIS_MAPA_RUNTIME.COLUMN_CD_MAPA_RUNTIME + " = a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_MAPA_RUNTIME + " ";
                   sql += "where a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_BASEMAP_OFFLINE + " = " + codigoBasemap + " ";
            sql += ((codigoUsuario > -1) ? "and b." + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + " = " + codigoUsuario + " " : "");

            open();

            cursor = database.rawQuery(sql, null);

            // A count query always returns exactly one row, so the decision rests on the count
            // value being above zero rather than on the row count.
            return ((cursor != null && cursor.getCount() > 0 && cursor.moveToFirst() && cursor.getInt(0) > 0) ? true : false);

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "existsRelationshipWithMapAndCurrentUser", e);
        } catch (Exception ex) {
            ExceptionManager.writeLog("RelRuntimeBasemapDAO", "existsRelationshipWithMapAndCurrentUser", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            close();
        }

        return false;
    }

    public void deleteAll()
    {
        try
        {
            open(false);

            database.delete(TABLE_NAME, null, null);
        }
        catch(Exception ex)
        {
            ExceptionManager.writeLog(getClass().getName(), "deleteAll", ex);
        }
        finally
        {
            close();
        }
    }

}
