/*
 * Records offline basemaps in GISAGRI_LINK_BASEMAP, keyed by the basemap's own code. Each row
 * holds the description, the creation and download times, and the zip and unpacked paths.
 * insertBasemap builds the row from a Basemap, asks checkBasemapExists whether the code is already
 * stored, then updates or inserts. Both methods open the inherited connection, close it in
 * finally, and log errors rather than throw them.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.Date;

public class GISagriLinkBasemapDAO extends DAO implements ITable{

	public String TABLE_NAME = "GISAGRI_LINK_BASEMAP";
	public String COLUMN_CD_BASEMAP_OFFLINE  = "cd_basemap_offline";
	public String COLUMN_DCR_BASEMAP         = "dcr_basemap";
	public String COLUMN_DATA_CRIACAO        = "data_criacao";
	public String COLUMN_DATA_DOWNLOAD       = "data_download";
	public String COLUMN_DOWNLOAD_PATH       = "download_path";
	public String COLUMN_UNZIP_PATH          = "unzip_path";


	/**
	 * cd_basemap_offline is an integer primary key without autoincrement, so it becomes the SQLite
	 * row id and takes the value the caller supplies.
	 */
	private String CREATE_TABLE =
			" create table  if not exists " + TABLE_NAME + " (" +
					COLUMN_CD_BASEMAP_OFFLINE  + " integer primary key,  " +
					COLUMN_DCR_BASEMAP + " text,  " +
					COLUMN_DATA_CRIACAO + " datetime,  " +
					COLUMN_DATA_DOWNLOAD + " datetime,  " +
					COLUMN_DOWNLOAD_PATH + " text,  " +
					COLUMN_UNZIP_PATH + " text" +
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
            ExceptionManager.writeLog("GISagriLinkBasemapDAO", "create", e);
        }
	}

	@Override
	public void drop(SQLiteDatabase db) {
		try{
            String sql = "DROP TABLE IF EXISTS "+ this.TABLE_NAME;
            db.execSQL(sql);
        }catch(Exception e){
            // LOG
            ExceptionManager.writeLog("GISagriLinkBasemapDAO", "drop", e);
        }
	}

    /**
     * Success means a positive result. An update returns the number of changed rows, 1 for a
     * match. An insert returns the row id, which here equals the basemap code, so a code of 0
     * gives false even though the row was written.
     */
    public Boolean insertBasemap(Basemap basemap) {

        boolean save = false;
        long id = -1;

        // salvar os dados do basemap
        ContentValues values = new ContentValues();
        values.put(this.COLUMN_CD_BASEMAP_OFFLINE,   basemap.getCdBasemap());
        values.put(this.COLUMN_DCR_BASEMAP,          basemap.getNome());
        values.put(this.COLUMN_DATA_CRIACAO,         getDateTime(basemap.getDataCriacao()));
        // Stamped with the current moment on each call, so saving a known basemap again also
        // refreshes its download time.
        values.put(this.COLUMN_DATA_DOWNLOAD,        getDateTime(new Date()));
        values.put(this.COLUMN_DOWNLOAD_PATH,        basemap.getUrlZip());
        values.put(this.COLUMN_UNZIP_PATH,           basemap.getPathUnZip());

        try {

            // checkBasemapExists closes the connection itself, hence the reopen in each branch.
            if(checkBasemapExists(basemap)){

                this.open(true);

                //basemap ja existe, atualizar
                String[] args = new String[]{""+basemap.getCdBasemap()};
                String table = this.TABLE_NAME;
                // SQLite column names are case-insensitive, so the upper-case name matches
                // cd_basemap_offline.
                String where = "CD_BASEMAP_OFFLINE = ?";

                id = database.update(table, values, where, args);

            }else{

                this.open(true);
                id = database.insertOrThrow(TABLE_NAME, null, values);
            }

        } catch (Exception e) {

            // LOG
            ExceptionManager.writeLog("GISagriLinkBasemapDAO", "insertBasemap", e);

        } finally {

            this.close();

        }

        if(id > 0){
            save = true;
        }

        return save;
    }

    /**
     * Returns true when a row already carries this basemap's code. The code is read inside the
     * try, so a null basemap is logged and reported as absent, as is any other error.
     */
    public Boolean checkBasemapExists(Basemap basemap) {

        Boolean exists = false;

        Cursor datasetA = null;

        try {
            this.open(true);

            String args[] = new String[] {""+basemap.getCdBasemap()};

            String sql = "select 1 from "+ TABLE_NAME +
                    " where cd_basemap_offline = ?";

            datasetA = database.rawQuery(sql, args);
            if(datasetA.getCount() <= 0){
                exists = false;
            }else{
                exists = true;
            }

        } catch (Exception e) {
            // LOG
            ExceptionManager.writeLog("GISagriLinkBasemapDAO", "checkBasemapExists", e);
        } finally {

            if(datasetA != null){
                datasetA.close();
            }

            this.close();
        }

        return exists;
    }

}
