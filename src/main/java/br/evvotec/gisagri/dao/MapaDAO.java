/*
 * Stores one row per runtime map in a local SQLite table and answers questions about which of
 * those maps belong to the logged-in user. Most methods follow the same pattern: they call the
 * inherited open(...), run one statement on this.database, and call close() in a finally block.
 * Failures are logged through ExceptionManager and come back as false, null or an empty list
 * instead of being thrown. Reads join GIS_REL_RUNTIME_USUARIO (maps related to a user) and
 * GIS_DOWN_RUNTIME_USUARIO (maps a user downloaded), and insert and delete call DownMapaUsuarioDAO
 * to keep the download rows in step. checkActiveMaps compares the local maps against a JSON list
 * of active ids and removes files and rows for maps that are no longer listed.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Extent;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ITable lets the schema code get the DDL, the table name and the create/drop hooks
 * from this class.
 */
public class MapaDAO extends DAO implements ITable {

    /**
     * Used as the log tag by most catch blocks below; deleteAll logs under the class name instead.
     */
    private final String TAG                = "MapaDAO";

    /**
     * Several queries below write GIS_MAPA_RUNTIME and cd_mapa_runtime as literal text instead of
     * using these fields, so renaming a table or column means changing both the fields and those
     * literals.
     */
    public String TABLE_NAME                = "GIS_MAPA_RUNTIME";
    public String COLUMN_CD_MAPA_RUNTIME   = "cd_mapa_runtime";
    public String COLUMN_DCR_NOME           = "dcr_nome";
    public String COLUMN_DCR_DESCRICAO     = "dcr_descricao";
    public String COLUMN_DATA_CRIACAO      = "data_criacao";
    public String COLUMN_DATA_DOWNLOAD     = "data_download";
    public String COLUMN_DOWNLOAD_PATH     = "download_path";
    public String COLUMN_UNZIP_PATH        = "unzip_path";
    public String COLUMN_GEODATABASE_NAME  = "geodatabase_name";
    /**
     * The four coordinate columns are stored as ll_x, ll_y, ur_x and ur_y. They feed Map's
     * LlX/LlY/UrX/UrY setters and Extent's xMin/yMin/xMax/yMax setters.
     */
    public String COLUMN_X_MIN             = "ll_x";
    public String COLUMN_Y_MIN             = "ll_y";
    public String COLUMN_X_MAX             = "ur_x";
    public String COLUMN_Y_MAX             = "ur_y";

    /**
     * Java runs instance field initializers in textual order, so every column field above is
     * already set when this string is built; moving this field above them would put "null" into
     * the DDL. Because the primary key is a text cd_mapa_runtime, the table holds at most one row
     * per map id.
     */
    private String CREATE_TABLE             =
            " create table " +
            " if not exists " + TABLE_NAME + " (" +
            COLUMN_CD_MAPA_RUNTIME       + " text primary key,  " +
            COLUMN_DCR_NOME              + " text,  " +
            COLUMN_DCR_DESCRICAO         + " text,  " +
            COLUMN_DATA_CRIACAO          + " datetime,  " +
            COLUMN_DATA_DOWNLOAD         + " datetime,  " +
            COLUMN_DOWNLOAD_PATH         + " text,  " +
            COLUMN_UNZIP_PATH            + " text,  " +
            COLUMN_GEODATABASE_NAME      + " text,  " +
            COLUMN_X_MIN                 + " real,  " +
            COLUMN_Y_MIN                 + " real,  " +
            COLUMN_X_MAX                 + " real,  " +
            COLUMN_Y_MAX                 + " real " +
            " );";

    public MapaDAO() {
    }

    /**
     * Passing null as the where clause deletes every row, whatever the user. Errors are only
     * logged, and close() runs in every case.
     */
    public void deleteAll() {
        try {
            open(false);
            this.database.delete(this.TABLE_NAME, null, null);

        } catch (Exception err) {
            ExceptionManager.writeLog(getClass().getName(), "deleteAll", err);

        } finally {
            close();

        }
    }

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
            // The DDL uses "if not exists", so running create again on an existing schema has no
            // effect.
            db.execSQL(this.CREATE_TABLE);

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "create", err);

        } finally {
            // This assignment is in finally, so the passed handle becomes this.database even when
            // the DDL fails.
            this.database = db;

        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            // IF EXISTS keeps this from failing when the table was never created. this.database is
            // left untouched here.
            db.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "drop", err);

        }
    }

    public Boolean checkMapaWasDownloaded(Map map) {
        // The map is dereferenced outside any try block, so a null map throws NullPointerException
        // to the caller.
        return checkMapaWasDownloaded(map.getCdMapaRuntime());
    }

    /**
     * Returns true when three things hold: this table has the map, the logged-in user has a row
     * for it in GIS_DOWN_RUNTIME_USUARIO, and GIS_REL_RUNTIME_USUARIO has at least one row for the
     * map. That last join matches on map id only, not on user. Any exception, including a missing
     * logged-in user, gives false.
     */
    public Boolean checkMapaWasDownloaded(String cd_mapa_runtime) {
        try {
            open(true);
            String[] args   = new String[2];
            // Concatenating with an empty string turns the numeric user code into the text
            // argument that rawQuery needs.
            args[0]         = ""+ GISagriApplication.getLoggedUser().getCdUsuario();
            args[1]         = cd_mapa_runtime;

            String  sql     = " select 1 from GIS_MAPA_RUNTIME A " +
                    " inner join GIS_DOWN_RUNTIME_USUARIO D on A.cd_mapa_runtime = D.cd_mapa_runtime " +
                    " inner join GIS_REL_RUNTIME_USUARIO B on D.cd_mapa_runtime = B.cd_mapa_runtime " +
                    " where D.cd_usuario = ? and A.cd_mapa_runtime = ?" +
                    " order by A.dcr_nome desc ";
            Cursor c        = database.rawQuery(sql, args);

            // Only the row count is used, so the ORDER BY clause does not change the result.
            return c.getCount() > 0;

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getDownloadedMaps", err);

        } finally {
            close();

        }

        return false;
    }

    public Boolean checkMapaExists(Map map) {
        return checkMapaExists(map.getCdMapaRuntime());
    }

    /**
     * Checks only this table, with no user filter. It opens and closes the database itself, so
     * callers must not rely on a handle staying open after it returns.
     */
    public Boolean checkMapaExists(String cd_mapa_runtime) {
        Cursor c = null;
        Boolean hasData = false;
        try {
            open(true);
            String[] args =  new String[1];
            args[0]       =  cd_mapa_runtime;

            c = this.database.rawQuery("select 1 from "+TABLE_NAME+
                            " where "+COLUMN_CD_MAPA_RUNTIME+" = ?",
                    args);

            if (c.getCount() > 0)
                hasData = true;

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "checkMapaExists", err);

        } finally {
            if (c != null)
                c.close();

            close();
        }
        return hasData;

    }

    /**
     * Works as an upsert. It updates the row when the id already exists and inserts it otherwise.
     * Only when the write reports a positive result does it record the logged-in user's download
     * through DownMapaUsuarioDAO. Returns true only in that positive case.
     */
    public Boolean insertMap(Map map) {
        ContentValues values  = new ContentValues();

        values.put(COLUMN_CD_MAPA_RUNTIME     , map.getCdMapaRuntime());
        values.put(COLUMN_DCR_NOME            , map.getName());
        values.put(COLUMN_DCR_DESCRICAO       , map.getDescription());
        // Both dates go through the inherited getDateTime before storage. getRuntimeMapByCd and
        // getDownloadedRuntimeMaps read them back with UtilsDAO.parseDBStringToDate.
        values.put(COLUMN_DATA_CRIACAO        , getDateTime(map.getDataCriacaoArquivo()));
        // When there is no download date, the creation date is used. For example, if
        // getDataDownload() is null and the creation date is D, both columns get getDateTime(D).
        values.put(COLUMN_DATA_DOWNLOAD       , getDateTime(map.getDataDownload() != null ? map.getDataDownload() : map.getDataCriacaoArquivo()));
        values.put(COLUMN_DOWNLOAD_PATH       , map.getDownloadPath());
        values.put(COLUMN_UNZIP_PATH          , map.getUnZipPath());
        values.put(COLUMN_GEODATABASE_NAME    , map.getGeoDatabaseName());
        values.put(COLUMN_X_MIN               , map.getLlX());
        values.put(COLUMN_Y_MIN               , map.getLlY());
        values.put(COLUMN_X_MAX               , map.getUrX());
        values.put(COLUMN_Y_MAX               , map.getUrY());

        long result = -1;

        try {
            // checkMapaExists closes the database before it returns, which is why each branch
            // calls open again.
            if (checkMapaExists(map)) {
                open(true);
                String[] whereArgs = new String[1];
                whereArgs[0] = map.getCdMapaRuntime();
                // SQLite matches column names case-insensitively, so "CD_MAPA_RUNTIME" finds the
                // cd_mapa_runtime column. update returns the number of rows changed, which is 0 or
                // 1 under the primary key.
                result       = this.database.update(TABLE_NAME, values, "CD_MAPA_RUNTIME = ?", whereArgs);
            } else{
                open(true);
                // insertOrThrow returns the new rowid, or throws SQLException on a constraint
                // error. The throw is caught below, result stays -1, and the method returns false.
                result = this.database.insertOrThrow(TABLE_NAME, null, values);
                close();
            }

            // A zero-row update also skips this step, so no download row is written for the user.
            if(result > 0)
                new DownMapaUsuarioDAO().insertUpdateDownRuntimeUsuario(map.getCdMapaRuntime());

        } catch (SQLException err) {
            ExceptionManager.writeLog(TAG, "insertMap", err);

        } catch (Exception err) {
            ExceptionManager.writeLog(TAG, "insertMap", err);

        }

        if (result > 0)
            return true;
        else
            return false;
    }

    /**
     * Counts relation rows for the map across all users and returns true only when the count is
     * above one. For example, a total of 1 (only one user) gives false and 2 gives true. count()
     * always yields one row, so moveToFirst lands on data even when nothing matches. Errors give
     * false.
     */
    public Boolean hasMoreUserRelated(String CD_MAPA_RUNTIME) {
        Boolean hasMoreRelated = false;
        Cursor c = null;

        try{
            open(true);
            String[] whereArgs  = new String[1];
            whereArgs[0] = CD_MAPA_RUNTIME;

            StringBuilder query =   new StringBuilder();
            query.append("select count(cd_mapa_runtime) total");
            query.append(" from GIS_REL_RUNTIME_USUARIO");
            query.append(" where cd_mapa_runtime = ?");

            c = this.database.rawQuery(query.toString(), whereArgs);
            c.moveToFirst();
            if(c.getCount() > 0 && c.getInt(c.getColumnIndex("total")) > 1)
                hasMoreRelated = true;

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "hasMoreUserRelated", err);

        } finally {
            if(c != null)
                c.close();

            close();

        }

        return hasMoreRelated;
    }

    /**
     * Same count-above-one rule as hasMoreUserRelated, applied to GIS_DOWN_RUNTIME_USUARIO. A
     * total of 2 or more gives true, and 0 or 1 gives false.
     */
    public Boolean hasMoreUserDownload(String CD_MAPA_RUNTIME) {
        Boolean hasMoreDownloaded = false;
        Cursor c = null;

        try{
            open(true);
            String[] whereArgs  = new String[1];
            whereArgs[0] = CD_MAPA_RUNTIME;

            StringBuilder query =   new StringBuilder();
            query.append("select count(cd_mapa_runtime) total");
            query.append(" from GIS_DOWN_RUNTIME_USUARIO");
            query.append(" where cd_mapa_runtime = ?");

            c = this.database.rawQuery(query.toString(), whereArgs);
            c.moveToFirst();
            if(c.getCount() > 0 && c.getInt(c.getColumnIndex("total")) > 1)
                hasMoreDownloaded = true;

        } catch (Exception err) {
            ExceptionManager.writeLog(TAG, "hasMoreUserDownload", err);

        } finally {
            if(c != null)
                c.close();

            close();
        }

        return hasMoreDownloaded;
    }

    public Boolean removeRuntimeMap(Map map) {
        return removeRuntimeMap(map.getCdMapaRuntime());
    }

    /**
     * Deletes the map row whatever user it belongs to, then removes only the logged-in user's
     * download row. Rows in GIS_REL_RUNTIME_USUARIO are left alone. The result is true whenever
     * both calls finish without an exception, even if no row matched the id.
     */
    public Boolean removeRuntimeMap(String cd_mapa_runtime) {
        boolean status = false;

        try {
            open(true);

            this.database.delete(this.TABLE_NAME, COLUMN_CD_MAPA_RUNTIME+" = ?", new String[]{cd_mapa_runtime});
            // This runs after the delete. If it throws, the map row is already gone and the method
            // still returns false.
            new DownMapaUsuarioDAO().removeDownRuntimeUsuarioByLoggedUserForMap(cd_mapa_runtime);
            status = true;

        } catch (SQLException err) {
            ExceptionManager.writeLog(TAG, "removeMap", err);

        } catch (Exception err) {
            ExceptionManager.writeLog(TAG, "removeMap", err);

        } finally {
            close();

        }

        return status;
    }

    /**
     * Only MAPA is handled here; other types fall out of the switch and return null. A null type
     * makes the switch throw NullPointerException, which is caught and logged, and null is
     * returned. getGISagriRuntimeMap closes the database itself, so the close() in finally is a
     * second call.
     */
    public GISagriMap getMapByID(String id, GISagriMap.MapType type) {
        try {
            switch (type) {
                case MAPA: return getGISagriRuntimeMap(id);
            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getMapByID", err);

        } finally {
            close();

        }

        return null;
    }


    /**
     * Busca os mapas runtime relacionados ao usuário logado
     */
    public List<Map> getDownloadedRuntimeMaps() {
        // Builds full Map objects, with dates, paths and geodatabase name, for every map related
        // to the logged-in user through GIS_REL_RUNTIME_USUARIO, sorted by name in descending
        // order. The download table is not consulted.
        ArrayList<Map> maps = new ArrayList<Map>();
        Cursor c                    = null;

        try {
            open(true);

            String[] args       = { ""+GISagriApplication.getLoggedUser().getCdUsuario() };

            StringBuilder sb    =   new StringBuilder();

            sb.append("select * from ");
            sb.append(this.TABLE_NAME);
            sb.append(" A ");
            sb.append("inner join GIS_REL_RUNTIME_USUARIO B on ");
            sb.append("A.cd_mapa_runtime = B.cd_mapa_runtime ");
            sb.append("where cd_usuario = ? ");
            sb.append("order by ");
            sb.append(this.COLUMN_DCR_NOME);
            sb.append(" desc");

            // select * returns cd_mapa_runtime from both A and B. getColumnIndex picks one of the
            // two, and the join condition makes them equal.
            c = this.database.rawQuery(sb.toString(), args);
            c.moveToFirst();

            // When the result is empty, moveToFirst leaves the cursor after the last row, so the
            // loop never runs and an empty list is returned.
            while (!c.isAfterLast()) {
                Map mr = new Map();

                mr.setCdMapaRuntime             (c.getString(c.getColumnIndex(this.COLUMN_CD_MAPA_RUNTIME   )));
                mr.setDataCriacaoArquivo        (UtilsDAO.parseDBStringToDate(c.getString(c.getColumnIndex(this.COLUMN_DATA_CRIACAO      ))));
                mr.setDataDownload              (UtilsDAO.parseDBStringToDate(c.getString(c.getColumnIndex(this.COLUMN_DATA_DOWNLOAD     ))));
                mr.setName                      (c.getString    (c.getColumnIndex(this.COLUMN_DCR_NOME            )));
                mr.setDescription               (c.getString    (c.getColumnIndex(this.COLUMN_DCR_DESCRICAO       )));
                mr.setDownloadPath              (c.getString    (c.getColumnIndex(this.COLUMN_DOWNLOAD_PATH       )));
                mr.setUnZipPath                 (c.getString    (c.getColumnIndex(this.COLUMN_UNZIP_PATH          )));
                mr.setGeoDatabaseName           (c.getString    (c.getColumnIndex(this.COLUMN_GEODATABASE_NAME    )));
                mr.setLlX                       (c.getDouble    (c.getColumnIndex(this.COLUMN_X_MIN               )));
                mr.setLlY                       (c.getDouble    (c.getColumnIndex(this.COLUMN_Y_MIN               )));
                mr.setUrX                       (c.getDouble    (c.getColumnIndex(this.COLUMN_X_MAX               )));
                mr.setUrY                       (c.getDouble    (c.getColumnIndex(this.COLUMN_Y_MAX               )));

                maps.add(mr);

                c.moveToNext();
            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getDownloadedMaps", err);

        } finally {
            if(c != null)
                c.close();

            close();

        }

        return maps;
    }


    /**
     * Looks up one map by id, with no user filter, and returns it as a GISagriMap of type MAPA.
     * The path is taken from unzip_path and the extent from the four coordinate columns. Returns
     * null when the id is missing or the query fails.
     */
    public GISagriMap getGISagriRuntimeMap(String cd_mapa_runtime){
        Cursor c                    = null;
        GISagriMap m                = null;

        try {
            open(true);

            // String concatenation turns a null id into the text "null", so a null argument
            // searches for that literal text instead of binding SQL NULL.
            String[] args       = { ""+cd_mapa_runtime };

            String sCD_MAPA_RUNTIME         = COLUMN_CD_MAPA_RUNTIME        + ", ";
            String sDATA_CRIACAO            = COLUMN_DATA_CRIACAO           + ", ";
            String sDATA_DOWNLOAD           = COLUMN_DATA_DOWNLOAD          + ", ";
            String sDCR_NOME                = COLUMN_DCR_NOME               + ", ";
            String sDCR_DESCRICAO           = COLUMN_DCR_DESCRICAO          + ", ";
            String sDOWNLOAD_PATH           = COLUMN_DOWNLOAD_PATH          + ", ";
            String sUNZIP_PATH              = COLUMN_UNZIP_PATH             + ", ";
            String sGEODATABASE_NAME        = COLUMN_GEODATABASE_NAME       + ", ";
            String sX_MIN                   = COLUMN_X_MIN                  + ", ";
            String sY_MIN                   = COLUMN_Y_MIN                  + ", ";
            String sX_MAX                   = COLUMN_X_MAX                  + ", ";
            String sY_MAX                   = COLUMN_Y_MAX                  + " ";
            String sCONDICAO                = " where " + COLUMN_CD_MAPA_RUNTIME + " = ? ";

            StringBuilder sb    =   new StringBuilder();

            // The WHERE clause filters on the primary key, so DISTINCT still yields at most one
            // row and only that first row is read.
            sb.append(" select DISTINCT  ");

            sb.append( sCD_MAPA_RUNTIME         );
            sb.append( sDATA_CRIACAO            );
            sb.append( sDATA_DOWNLOAD           );
            sb.append( sDCR_NOME                );
            sb.append( sDCR_DESCRICAO           );
            sb.append( sDOWNLOAD_PATH           );
            sb.append( sUNZIP_PATH              );
            sb.append( sGEODATABASE_NAME        );
            sb.append( sX_MIN                   );
            sb.append( sY_MIN                   );
            sb.append( sX_MAX                   );
            sb.append( sY_MAX                   );

            sb.append(" from ");
            sb.append(this.TABLE_NAME);
            sb.append(" A ");

            sb.append(sCONDICAO);

            c = this.database.rawQuery(sb.toString(), args);
            c.moveToFirst();

            if (!c.isAfterLast()) {

                m = new GISagriMap();

                m.setId          (c.getString(c.getColumnIndex(this.COLUMN_CD_MAPA_RUNTIME       )));
                m.setName        (c.getString(c.getColumnIndex(this.COLUMN_DCR_NOME              )));
                m.setDescription (c.getString(c.getColumnIndex(this.COLUMN_DCR_DESCRICAO         )));
                m.setPath        (c.getString(c.getColumnIndex(this.COLUMN_UNZIP_PATH        )));
                m.setType        (GISagriMap.MapType.MAPA);

                Extent extent = new Extent();
                extent.setxMin   (c.getDouble(c.getColumnIndex(this.COLUMN_X_MIN                 )));
                extent.setyMin   (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MIN                 )));
                extent.setxMax   (c.getDouble(c.getColumnIndex(this.COLUMN_X_MAX                 )));
                extent.setyMax   (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MAX                 )));

                m.setExtent      (extent);

            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getRuntimeMap", err);

        } finally {
            if(c != null)
                c.close();

            close();

        }

        return m;
    }

    /**
     * Busca de mapas relacionados ao usuário logado, de todos os tipos
     */
    public List<GISagriMap> getDownloadedMaps() {
        return getDownloadedMaps(null);
    }

    /**
     * Busca de mapas relacionados ao usuário logado e baixados por ele, de todos os tipos
     */
    public List<GISagriMap> getDownloadedMapsByUser() {
        return getDownloadedMapsByUser(null);
    }


    /**
     * Busca de mapas relacionados ao usuário logado, podendo filtrar por tipo de mapa
     */
    public List<GISagriMap> getDownloadedMaps(GISagriMap.MapType type){
        // false selects the relation-only query in getDownloadedRuntimeGISagriMaps.
        return getDownloadedMaps(type, false);
    }

    /**
     * Busca de mapas relacionados ao usuário logado e baixados por ele, podendo filtrar por tipo de mapa
     */
    public List<GISagriMap> getDownloadedMapsByUser(GISagriMap.MapType type){
        return getDownloadedMaps(type, true);
    }

    /**
     * A null type returns both kinds: runtime maps from this table first, then workflow maps from
     * Database.TABLE_WORKFLOW_MAPA. byUser only changes the runtime query; the workflow maps are
     * fetched the same way either way. If the workflow fetch throws, the runtime maps already
     * added are still returned.
     */
    public List<GISagriMap> getDownloadedMaps(GISagriMap.MapType type, boolean byUser) {
        ArrayList<GISagriMap> maps = new ArrayList<GISagriMap>();

        try {
            if(type == null ||
                    GISagriMap.MapType.MAPA.equals(type)) {
                maps.addAll(getDownloadedRuntimeGISagriMaps(byUser));
            }

            if(type == null ||
                    GISagriMap.MapType.WORKFLOW.equals(type)) {
                maps.addAll(Database.TABLE_WORKFLOW_MAPA.getDownloadWorkflowGISagriMap());
            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getDownloadedMaps", err);

        }

        return maps;
    }

    /**
     * With byUser set, a map is returned only when the logged-in user has both a relation row and
     * a download row for it, and only table A's columns are selected. Otherwise only the relation
     * row is required and select * is used.
     */
    private List<GISagriMap> getDownloadedRuntimeGISagriMaps(boolean byUser) {
        ArrayList<GISagriMap> maps  = new ArrayList<GISagriMap>();
        Cursor c                    = null;

        try {
            open(true);
            String[] args       = null;

            String sqlQuery     = "";

            if(byUser) {
                String cdUserLogged = String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario());
                // This takes the relation table and its column names from the instance held by
                // Database, instead of writing them as literals like the download table below.
                RelMapaUsuarioDAO tbRelMapaUsuario = Database.TABLE_GIS_REL_RUNTIME_USUARIO;

                // Apenas mapas relacionados ao usuário logado e já baixados por ele
                sqlQuery = "select A.* from "+this.TABLE_NAME+" A ";
                sqlQuery += "inner join "+tbRelMapaUsuario.TABLE_NAME+" B on ";
                sqlQuery += "A."+COLUMN_CD_MAPA_RUNTIME+" = B."+tbRelMapaUsuario.COLUMN_CD_MAPA_RUNTIME+" and ";
                // The user code is written into the SQL text, so args stays null for this branch.
                sqlQuery += "B."+tbRelMapaUsuario.COLUMN_CD_USUARIO+" = "+cdUserLogged+" ";
                sqlQuery += "inner join GIS_DOWN_RUNTIME_USUARIO C on ";
                sqlQuery += "A."+COLUMN_CD_MAPA_RUNTIME+" = C.cd_mapa_runtime and ";
                sqlQuery += "C.cd_usuario = "+cdUserLogged+" ";
                // The two branches sort differently. The byUser list runs from A to Z by name, and
                // the other runs from Z to A.
                sqlQuery += "order by A."+this.COLUMN_DCR_NOME+" ASC";

                c                   = this.database.rawQuery(sqlQuery, args);

            }else{
                args        = new String[1];
                args[0]     = ""+GISagriApplication.getLoggedUser().getCdUsuario();

                sqlQuery    =   "select * from " +
                        TABLE_NAME + " A " +
                        "inner join GIS_REL_RUNTIME_USUARIO B on " +
                        "A.cd_mapa_runtime = B.cd_mapa_runtime " +
                        "where cd_usuario = ? " +
                        "order by " +
                        COLUMN_DCR_NOME + " desc";

                c           = this.database.rawQuery(sqlQuery, args);
            }


            c.moveToFirst();

            while (!c.isAfterLast()) {
                GISagriMap m        = new GISagriMap();

                m.setId             (c.getString(c.getColumnIndex(this.COLUMN_CD_MAPA_RUNTIME    )));
                m.setName           (c.getString(c.getColumnIndex(this.COLUMN_DCR_NOME           )));
                m.setDescription    (c.getString(c.getColumnIndex(this.COLUMN_DCR_DESCRICAO      )));
                m.setPath           (c.getString(c.getColumnIndex(this.COLUMN_UNZIP_PATH         )));
                m.setType           (GISagriMap.MapType.MAPA);

                Extent ext          =   new Extent();
                ext.setxMin         (c.getDouble(c.getColumnIndex(this.COLUMN_X_MIN              )));
                ext.setyMin         (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MIN              )));
                ext.setxMax         (c.getDouble(c.getColumnIndex(this.COLUMN_X_MAX              )));
                ext.setyMax         (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MAX              )));
                m.setExtent         (ext);

                // The cursor is advanced before the add, but m is already fully filled by then, so
                // the order of these two lines does not matter.
                c.moveToNext();

                maps.add(m);
            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getDownloadedRuntimeMaps", err);

        } finally {
            if(c != null)
                c.close();

            close();

        }

        return maps;
    }

    /**
     * Rewrites unzip_path on every row with SQLite replace(), changing all occurrences of oldChunk
     * to newChunk. For example, "/a/old/m1" with oldChunk "/old" and newChunk "/new" becomes
     * "/a/new/m1". Rows without the chunk are unchanged, and a NULL path stays NULL.
     */
    public void updateAllUnzipPaths(String oldChunk, String newChunk) {
        try {
            open(true);

            String sqlQuery  = " Update ";
            sqlQuery        += this.TABLE_NAME;
            sqlQuery        += " set ";

            sqlQuery        += COLUMN_UNZIP_PATH;
            sqlQuery        += " = replace("+COLUMN_UNZIP_PATH+", ?, ?)";

            this.database.execSQL(sqlQuery, new Object[]{oldChunk, newChunk});

            close();
        } catch (SQLException err) {
            ExceptionManager.writeLog(TAG, "updateUnzipPath", err);

        } catch (Exception err) {
            ExceptionManager.writeLog(TAG, "updateUnzipPath", err);

        }
    }

    /**
     * Reads the logged-in user's local MAPA maps (relation-only query) and the remote ids from
     * each element's "CD_MAPA_RUNTIME" key. For each local map whose id is not in the remote list,
     * it deletes the map's file. Only when that file deletion succeeds does it delete the database
     * row, the download row and the file record. All remote ids are collected before anything is
     * removed, so a malformed JSON element stops the method before any deletion.
     */
    public void checkActiveMaps(JSONArray mapasAtivos){
        try {
            List<GISagriMap> localMaps  = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);
            List<String> remoteMaps     = new ArrayList<String>();

            for(int k=0; k<mapasAtivos.length(); k++){
                JSONObject obj = mapasAtivos.getJSONObject(k);
                remoteMaps.add(obj.getString("CD_MAPA_RUNTIME"));
            }

            for (GISagriMap localMap : localMaps) {
                // Because of short-circuit evaluation, removeFile runs only for maps that are
                // missing remotely. If it returns false, the database rows are kept.
                if(!remoteMaps.contains(localMap.getId()) &&
                        FileManager.removeFile(localMap.getPath())){
                    Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(localMap.getId());
                    Database.TABLE_FILE.delete(localMap.getId());
                }
            }

        } catch (JSONException err){
            ExceptionManager.writeLog("BaseSync", "parseInfoRuntimeAtivos", err);

        } catch (Exception err){
            ExceptionManager.writeLog("BaseSync", "parseInfoRuntimeAtivos", err);
        }
    }

    /**
     * Copies name, description, creationDate and the extent bounds from the file's metadata JSON
     * into the existing row whose id equals file.getId(). Nothing is inserted if that row does not
     * exist. A missing key throws JSONException, which is printed, and no update happens. Other
     * runtime exceptions go to the caller after close().
     */
    public void saveUpdateInfo(File file) {
        try {
            if (file.getMetadata()==null || file.getMetadata().isEmpty())
                return;

            JSONObject json = new JSONObject(file.getMetadata());

            JSONObject extentJson = json.getJSONObject("extent");

            ContentValues values = new ContentValues();
            values.put(COLUMN_DCR_NOME, json.getString("name"));
            // The unzip path comes from the file's local path, not from the metadata.
            values.put(COLUMN_UNZIP_PATH, file.getLocalPath());
            values.put(COLUMN_DCR_DESCRICAO, json.getString("description"));
            // creationDate is stored exactly as the JSON string, without going through getDateTime
            // as insertMap does.
            values.put(COLUMN_DATA_CRIACAO, json.getString("creationDate"));
            values.put(COLUMN_X_MIN, extentJson.getDouble("xMin"));
            values.put(COLUMN_X_MAX, extentJson.getDouble("xMax"));
            values.put(COLUMN_Y_MIN, extentJson.getDouble("yMin"));
            values.put(COLUMN_Y_MAX, extentJson.getDouble("yMax"));

            open();

            this.database.update(this.TABLE_NAME, values,
                    this.COLUMN_CD_MAPA_RUNTIME + "=?",
                    new String[]{file.getId()});

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    /**
     * Uses the same single-row query as getGISagriRuntimeMap, but fills a Map object, which also
     * carries both dates, the download path and the geodatabase name. Returns null when the id is
     * missing or the query fails.
     */
    public Map getRuntimeMapByCd(String cd_mapa_runtime){
        Cursor c                    = null;
        Map mr                      = null;

        try {
            open(true);

            String[] args       = { ""+cd_mapa_runtime };

            String sCD_MAPA_RUNTIME         = COLUMN_CD_MAPA_RUNTIME        + ", ";
            String sDATA_CRIACAO            = COLUMN_DATA_CRIACAO           + ", ";
            String sDATA_DOWNLOAD           = COLUMN_DATA_DOWNLOAD          + ", ";
            String sDCR_NOME                = COLUMN_DCR_NOME               + ", ";
            String sDCR_DESCRICAO           = COLUMN_DCR_DESCRICAO          + ", ";
            String sDOWNLOAD_PATH           = COLUMN_DOWNLOAD_PATH          + ", ";
            String sUNZIP_PATH              = COLUMN_UNZIP_PATH             + ", ";
            String sGEODATABASE_NAME        = COLUMN_GEODATABASE_NAME       + ", ";
            String sX_MIN                   = COLUMN_X_MIN                  + ", ";
            String sY_MIN                   = COLUMN_Y_MIN                  + ", ";
            String sX_MAX                   = COLUMN_X_MAX                  + ", ";
            String sY_MAX                   = COLUMN_Y_MAX                  + " ";
            String sCONDICAO                = " where " + COLUMN_CD_MAPA_RUNTIME + " = ? ";

            StringBuilder sb    =   new StringBuilder();

            sb.append(" select DISTINCT  ");

            sb.append( sCD_MAPA_RUNTIME         );
            sb.append( sDATA_CRIACAO            );
            sb.append( sDATA_DOWNLOAD           );
            sb.append( sDCR_NOME                );
            sb.append( sDCR_DESCRICAO           );
            sb.append( sDOWNLOAD_PATH           );
            sb.append( sUNZIP_PATH              );
            sb.append( sGEODATABASE_NAME        );
            sb.append( sX_MIN                   );
            sb.append( sY_MIN                   );
            sb.append( sX_MAX                   );
            sb.append( sY_MAX                   );

            sb.append(" from ");
            sb.append(this.TABLE_NAME);
            sb.append(" A ");

            sb.append(sCONDICAO);

            c = this.database.rawQuery(sb.toString(), args);
            c.moveToFirst();

            if (!c.isAfterLast()) {

                mr = new Map();

                mr.setCdMapaRuntime             (c.getString(c.getColumnIndex(this.COLUMN_CD_MAPA_RUNTIME   )));
                // The date columns hold the strings written by insertMap or saveUpdateInfo and are
                // parsed back into dates by UtilsDAO.parseDBStringToDate.
                mr.setDataCriacaoArquivo        (UtilsDAO.parseDBStringToDate(c.getString(c.getColumnIndex(this.COLUMN_DATA_CRIACAO     ))));
                mr.setDataDownload              (UtilsDAO.parseDBStringToDate(c.getString(c.getColumnIndex(this.COLUMN_DATA_DOWNLOAD   ))));
                mr.setName                      (c.getString(c.getColumnIndex(this.COLUMN_DCR_NOME            )));
                mr.setDescription               (c.getString(c.getColumnIndex(this.COLUMN_DCR_DESCRICAO       )));
                mr.setDownloadPath              (c.getString(c.getColumnIndex(this.COLUMN_DOWNLOAD_PATH       )));
                mr.setUnZipPath                 (c.getString(c.getColumnIndex(this.COLUMN_UNZIP_PATH         )));
                mr.setGeoDatabaseName           (c.getString(c.getColumnIndex(this.COLUMN_GEODATABASE_NAME)));
                mr.setLlX                       (c.getDouble(c.getColumnIndex(this.COLUMN_X_MIN                 )));
                mr.setLlY                       (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MIN                 )));
                mr.setUrX                       (c.getDouble(c.getColumnIndex(this.COLUMN_X_MAX                 )));
                mr.setUrY                       (c.getDouble(c.getColumnIndex(this.COLUMN_Y_MAX                 )));

            }

        } catch (Exception err){
            ExceptionManager.writeLog(TAG, "getDownloadedMaps", err);

        } finally {
            if(c != null)
                c.close();

            close();

        }

        return mr;
    }
}
