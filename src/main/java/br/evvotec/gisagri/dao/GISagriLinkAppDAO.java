/*
 * Stores one configuration row per app id and key pair in GISAGRI_LINK_APP. Each row holds the
 * app's name, its map and basemap link codes, and the names and descriptions of its main and extra
 * layers. insertApp copies a GISagriLinkAppConfig into column values and asks checkAppExists
 * whether the pair is already stored, then updates or inserts. getAppConfig reads that row back
 * into a new config object. checkAppExists and getAppConfig open the inherited connection
 * themselves and close it in finally, and errors are logged rather than thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import br.evvotec.gisagri.utils.ExceptionManager;

public class GISagriLinkAppDAO extends DAO implements ITable{

    public String TABLE_NAME = "GISAGRI_LINK_APP";
    public String COLUMN_ID_APP   = "id_app";
    public String COLUMN_KEY_APP   = "key_app";
    public String COLUMN_DCR_NOME_APP   = "dcr_nome_app";
    public String COLUMN_CD_LINK_MAP   = "cd_link_map";
    public String COLUMN_CD_LINK_BASEMAP   = "cd_link_basemap";
    public String COLUMN_NM_MAIN_LAYER   = "nm_main_layer";
    public String COLUMN_DCR_MAIN_LAYER   = "dcr_main_layer";
    public String COLUMN_NM_EXTRA_LAYER   = "nm_extra_layer";
    public String COLUMN_DCR_EXTRA_LAYER   = "dcr_extra_layer";



    /**
     * The primary key is the composite (id_app, key_app), so one id may appear with several keys.
     * Like the other fields built from the names above, this must stay declared after them because
     * it is assembled while the instance initializes.
     */
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +
                    COLUMN_ID_APP + " text,  " +
                    COLUMN_KEY_APP + " text,  " +
                    COLUMN_DCR_NOME_APP + " text,  " +
                    COLUMN_CD_LINK_MAP + " integer,  " +
                    COLUMN_CD_LINK_BASEMAP + " integer,  " +
                    COLUMN_NM_MAIN_LAYER + " text,  " +
                    COLUMN_DCR_MAIN_LAYER + " text,  " +
                    COLUMN_NM_EXTRA_LAYER + " text,  " +
                    COLUMN_DCR_EXTRA_LAYER + " text,  " +
                    "PRIMARY KEY ("+COLUMN_ID_APP+", "+COLUMN_KEY_APP+")" +
                    ");";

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
        try{
            db.execSQL(CREATE_TABLE);
        }catch(Exception e){
            // LOG
            ExceptionManager.writeLog("GISagriLinkAppDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try{
            String sql = "DROP TABLE IF EXISTS "+ this.TABLE_NAME;
            db.execSQL(sql);
        }catch(Exception e){
            // LOG
            ExceptionManager.writeLog("GISagriLinkAppDAO", "drop", e);
        }
    }

    /**
     * Returns true when a row holds exactly this id and key. A null argument makes binding throw,
     * which is logged and gives false. The cursor and connection are closed in finally even on
     * error.
     */
    public Boolean checkAppExists(String appID, String appKey) {

        Boolean exists = false;
        Cursor dataset = null;

        try {
            this.open(true);

            String args[] = new String[] {appID, appKey};

            String sql = "select 1 from "+ TABLE_NAME +" where "+ COLUMN_ID_APP+" = ? and "+ COLUMN_KEY_APP+" = ?";

            dataset = database.rawQuery(sql, args);
            if(dataset.getCount() <= 0){
                exists = false;
            }else{
                exists = true;
            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("GISagriLinkAppDAO", "checkAppExists", e);
        } finally {

            if(dataset != null){
                dataset.close();
            }

            this.close();
        }

        return exists;
    }


    /**
     * app is read before the try, so a null app throws to the caller. An update reports the number
     * of changed rows, so re-saving an existing pair gives 1 and true; an insert reports the new
     * row id. Errors are logged and yield false.
     */
    public Boolean insertApp(GISagriLinkAppConfig app) {

        ContentValues values = new ContentValues();
        values.put(this.COLUMN_ID_APP, app.getAppID());
        values.put(this.COLUMN_KEY_APP, app.getAppKey());
        values.put(this.COLUMN_DCR_NOME_APP, app.getDcrNome());
        values.put(this.COLUMN_CD_LINK_MAP, app.getCdLinkMap());
        values.put(this.COLUMN_CD_LINK_BASEMAP, app.getCdLinkBasemap());
        values.put(this.COLUMN_NM_MAIN_LAYER, app.getNmMainLayer());
        values.put(this.COLUMN_DCR_MAIN_LAYER, app.getDcrMainLayer());
        values.put(this.COLUMN_NM_EXTRA_LAYER, app.getNmExtraLayer());
        values.put(this.COLUMN_DCR_EXTRA_LAYER, app.getDcrExtraLayer());


        boolean save = false;
        long id = -1;


        try {

            // checkAppExists closes the connection when it finishes, which is why both branches
            // open it again.
            if(checkAppExists(app.getAppID(), app.getAppKey())){

                this.open(true);

                String[] args = new String[]{app.getAppID(), app.getAppKey()};
                String table = this.TABLE_NAME;
                String where = this.COLUMN_ID_APP +" = ? and "+ this.COLUMN_KEY_APP +" = ?";

                //app ja existe, atualizar
                id = database.update(table, values, where, args);

            }else{

                this.open(true);
                id = database.insertOrThrow(TABLE_NAME, null, values);

                this.close();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "insertApp", e);
        }

        if(id > 0){
            save = true;
        }

        return save;
    }


    public GISagriLinkAppConfig getAppConfig(String appID, String appKey) {

        Cursor dataset = null;

        GISagriLinkAppConfig appConfig = null;
        try {
            this.open(true);

            String args[] = new String[]{appID, appKey};

            // Matching on the full primary key yields at most one row, and only the first row read
            // fills the config.
            String sql =
                    " select DISTINCT  " +
                       COLUMN_ID_APP          + ", "+
                       COLUMN_KEY_APP         + ", "+
                       COLUMN_DCR_NOME_APP    + ", "+
                       COLUMN_CD_LINK_MAP     + ", "+
                       COLUMN_CD_LINK_BASEMAP + ", "+
                       COLUMN_NM_MAIN_LAYER   + ", "+
                       COLUMN_DCR_MAIN_LAYER  + ", "+
                       COLUMN_NM_EXTRA_LAYER  + ", "+
                       COLUMN_DCR_EXTRA_LAYER + " "+
                       " from " + TABLE_NAME    + " A "+
                       " where "+COLUMN_ID_APP  + " = ?  and "+COLUMN_KEY_APP +" = ? ";

            dataset = database.rawQuery(sql, args);
            // On an empty result moveToFirst leaves the cursor after the last row, so the check
            // below is skipped and null is returned.
            dataset.moveToFirst();

            if (!dataset.isAfterLast()) {

                appConfig = new GISagriLinkAppConfig();
                appConfig.setAppID(dataset.getString(dataset.getColumnIndex(COLUMN_ID_APP)));
                appConfig.setAppKey(dataset.getString(dataset.getColumnIndex(COLUMN_KEY_APP)));
                appConfig.setDcrNome(dataset.getString(dataset.getColumnIndex(COLUMN_DCR_NOME_APP)));
                appConfig.setCdLinkMap(dataset.getInt(dataset.getColumnIndex(COLUMN_CD_LINK_MAP)));
                appConfig.setCdLinkBasemap(dataset.getInt(dataset.getColumnIndex(COLUMN_CD_LINK_BASEMAP)));
                appConfig.setNmMainLayer(dataset.getString(dataset.getColumnIndex(COLUMN_NM_MAIN_LAYER)));
                appConfig.setDcrMainLayer(dataset.getString(dataset.getColumnIndex(COLUMN_DCR_MAIN_LAYER)));
                appConfig.setNmExtraLayer(dataset.getString(dataset.getColumnIndex(COLUMN_NM_EXTRA_LAYER)));
                appConfig.setDcrExtraLayer(dataset.getString(dataset.getColumnIndex(COLUMN_DCR_EXTRA_LAYER)));

            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("GISagriLinkMapDAO", "getAppConfig", e);
        } finally {
            if (dataset != null) {
                dataset.close();
            }

            this.close();
        }

        return appConfig;
    }
}
