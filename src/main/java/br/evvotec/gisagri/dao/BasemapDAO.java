/*
 * Stores and reads offline basemap records in the GIS_BASEMAP_OFFLINE SQLite table and keeps a
 * built-in default basemap unpacked on storage. Most methods open the database through the
 * inherited open/close pair, work on the inherited database handle, close it in a finally block,
 * and log exceptions instead of throwing them. The list methods put a synthetic default basemap
 * first; it is extracted from a raw zip resource into the "GISagri Mobile/default_basemap" folder
 * whenever that folder is missing or empty, and a shared static lock keeps extractions from
 * overlapping. Other methods prune local records against an online JSON list, rewrite stored unzip
 * paths after a storage change, and scan the basemaps folder for unregistered directories and .tpk
 * files.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasemapDAO extends DAO implements ITable {

    /**
     * Serves as the folder name, the zip file name, and the name of the DocumentFile directory
     * created on secondary storage.
     */
    private final String DEFAULT_BASEMAP = "default_basemap";
    /**
     * Static, so every instance of this DAO shares one lock and no two extractions of the default
     * basemap can overlap.
     */
    private static final Object DEFAULT_BASEMAP_LOCK = new Object();
    private final String TAG = "BasemapDAO";

    /**
     * CREATE_TABLE below is built from these fields during instance initialization, which runs in
     * declaration order, so they must stay declared above it or the SQL would contain "null".
     */
    public String TABLE_NAME = "GIS_BASEMAP_OFFLINE";
    public String COLUMN_CD_BASEMAP_OFFLINE = "cd_basemap_offline";
    public String COLUMN_DCR_BASEMAP = "dcr_basemap";
    public String COLUMN_DATA_CRIACAO = "data_criacao";
    public String COLUMN_DATA_DOWNLOAD = "data_download";
    public String COLUMN_DOWNLOAD_PATH = "download_path";
    public String COLUMN_UNZIP_PATH = "unzip_path";

    // sql de criacao da tabela
    private String CREATE_TABLE =
            " create table  if not exists " + TABLE_NAME + " (" +
                    COLUMN_CD_BASEMAP_OFFLINE + " integer primary key,  " +
                    COLUMN_DCR_BASEMAP + " text,  " +
                    COLUMN_DATA_CRIACAO + " datetime,  " +
                    COLUMN_DATA_DOWNLOAD + " datetime,  " +
                    COLUMN_DOWNLOAD_PATH + " text,  " +
                    COLUMN_UNZIP_PATH + " text" +
                    ");";

    @Override
    public String getCreateTable(){
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * A failure here is only logged; the caller gets no signal that the table is missing.
     */
    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "drop", e);
        }
    }

    /**
     * The key is the primary key, so the query yields zero or one row. Any exception also yields
     * false, so false does not prove the row is absent. It opens and closes its own connection,
     * which insertBasemap relies on before reopening.
     */
    public Boolean checkBasemapExists(Basemap basemap){
        Cursor crs = null;
        try {
            this.open(true);

            String query = "select  1  from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?";
            String[] arg = new String[]{ basemap.getCdBasemap()+"" };

            crs = database.rawQuery(query, arg);

            if (crs.getCount() > 0)
                return true;

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "checkBasemapExists", e);
        }
        finally {
            if(crs != null)
                crs.close();

            this.close();
        }

        return false;
    }

    /**
     * deleta o mapa especificado
     */
    public boolean deleteBasemap(Basemap basemap) {
        // The default basemap has no table row and is never deleted here.
        try {
            if (basemap.isDefault())
                return false;

            this.open(true);

            String whereClause = COLUMN_CD_BASEMAP_OFFLINE + " = ? ";
            String[] args = {basemap.getCdBasemap()+""};
            database.delete(TABLE_NAME, whereClause, args);
            // Also removes its links to runtime maps, so hasBasemap and getBasemapsForMap stop
            // returning it. Rows are deleted before the files; if file removal throws, the rows
            // are already gone and the method returns false.
            database.delete("GIS_REL_RUNTIME_BASEMAP", "cd_basemap_offline = ?", args);

            FileManager.removeFile(basemap.getPathUnZip());
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "deleteBasemap", e);
            return false;
        } finally {
            this.close();
        }

        return true;
    }

    /**
     * Acts as an upsert: it updates the existing row when the key is already stored and inserts
     * otherwise. Returns false when no row changed or an exception occurred.
     */
    public Boolean insertBasemap(Basemap basemap) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CD_BASEMAP_OFFLINE, Long.valueOf(basemap.getCdBasemap()));
        values.put(COLUMN_DCR_BASEMAP, basemap.getNome());
        values.put(COLUMN_DATA_CRIACAO, getDateTime(basemap.getDataCriacao()));
        // The download time is reset to now on both insert and update.
        values.put(COLUMN_DATA_DOWNLOAD, getDateTime(new Date()));
        values.put(COLUMN_DOWNLOAD_PATH, basemap.getUrlZip());
        values.put(COLUMN_UNZIP_PATH, basemap.getPathUnZip());

        try {
            // checkBasemapExists closes the connection when it returns, so open must be called
            // again before the update.
            if(this.checkBasemapExists(basemap)){
                this.open(true);
                // Upper-case column name still matches, because SQLite column names are
                // case-insensitive.
                String _whereClause = "CD_BASEMAP_OFFLINE = ?";
                String[] whereArgs = new String[]{basemap.getCdBasemap()+""};

                if (database.update(TABLE_NAME, values, _whereClause, whereArgs) <= 0)
                    return false;
            }
            else {
                this.open(true);
                // insertOrThrow throws on a constraint failure, which the catch turns into false.
                if (database.insertOrThrow(TABLE_NAME, null, values) <= -1)
                    return false;
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "insertBasemap", e);
            return false;
        }
        finally {
            this.close();
        }

        return true;
    }

    /**
     * Extraction runs on a new thread so the caller is not blocked; the preference path is stored
     * at once, even before the files exist. An already stored path is kept.
     */
    public void setDefaultBasemap() {
        File basemapFolder = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/GISagri Mobile/" + DEFAULT_BASEMAP + "/");
        if (!basemapFolder.exists() || basemapFolder.listFiles().length == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createDefaultBasemapIfMissing();
                }
            }).start();
        }

        if(!PreferenceManager.getInstance().hasDefaultBasemapPath())
            PreferenceManager.getInstance().setDefaultBasemapPath(basemapFolder.getPath());
    }

    /**
     * Defaults the map type to MAPA.
     */
    public List<Basemap> getBasemapsForMap(String cdMap) {
        return getBasemapsForMap(cdMap, GISagriMap.MapType.MAPA);
    }

    // Only one extraction runs at a time; a waiting caller skips it if the folder is already filled.
    private void createDefaultBasemapIfMissing() {
        // Re-checks the folder under the lock: if two threads both saw it empty, the second finds
        // it filled once the first finishes and skips the copy.
        synchronized (DEFAULT_BASEMAP_LOCK) {
            File basemapFolder = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/GISagri Mobile/" + DEFAULT_BASEMAP + "/");
            if (!basemapFolder.exists() || basemapFolder.listFiles().length == 0)
                createDefaultBasemap();
        }
    }

    public List<Basemap> getBasemapsForMap(GISagriMap map) {
        return getBasemapsForMap(map.getId(), map.getType());
    }

    /**
     * With default storage the zip is written beside the target folder and unzipped in place.
     * Otherwise it is written to "meta_gisagri_temp" in the app's external files dir, unzipped
     * there, moved into a DocumentFile folder under the principal system folder, and the temporary
     * extraction removed.
     */
    private void createDefaultBasemap() {

        File dir;
        if (FileManager.usingDefaultStorage()) {
            dir = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/GISagri Mobile/" + DEFAULT_BASEMAP + ".zip");
        }
        else {
            File catalogDir = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), "meta_gisagri_temp");
            if(!catalogDir.exists())
                catalogDir.mkdir();
            dir = new File(GISagriApplication.getAppContext().getExternalFilesDir(null),"meta_gisagri_temp/" + DEFAULT_BASEMAP + ".zip");
        }

        try {
            FileManager.copyFileFromRaw(R.raw.default_basemap, GISagriApplication.getAppContext(), dir);
            String basemapUnzipPath = FileManager.unZip(dir.getAbsolutePath(), false);

            if (!FileManager.usingDefaultStorage()) {

                //cria o diretorio do basemap no sistema de arquivos (sdcard)
                DocumentFile sdcard = FileManager.getPrincipalSystemFolder();

                // Reuses an existing default_basemap directory and creates one only when none is
                // found.
                DocumentFile defaultBasemapDest = sdcard.findFile(DEFAULT_BASEMAP);

                if (defaultBasemapDest == null)
                     defaultBasemapDest = sdcard.createDirectory(DEFAULT_BASEMAP);

                FileManager.moveFiles(new File(basemapUnzipPath), defaultBasemapDest);
                FileManager.removeFile(new File(basemapUnzipPath));

            }
        } catch (Exception e) {
            // On failure the folder stays missing or empty, so the next check retries the
            // extraction.
            e.printStackTrace();
            ExceptionManager.writeLog("SplashScreenActivity", "onCreate", e);
        }
    }

    /**
     * Runs the extraction on the caller's thread when the folder is empty, waiting on the lock if
     * a background extraction is underway. The returned path comes from preferences, so a
     * previously stored path wins over basemapFolder. No basemap code is set.
     */
    private Basemap getDefaultBasemap(){

        File basemapFolder = new File(GISagriApplication.getStorageDirectoryOnlyToRead() + "/GISagri Mobile/" + DEFAULT_BASEMAP + "/");
        if (!basemapFolder.exists() || basemapFolder.listFiles().length == 0) {
            createDefaultBasemapIfMissing();
        }

        if(!PreferenceManager.getInstance().hasDefaultBasemapPath())
            PreferenceManager.getInstance().setDefaultBasemapPath(basemapFolder.getPath());

        Basemap basemap = new Basemap();
        basemap.setPathUnZip(PreferenceManager.getInstance().getDefaultBasemapPath());
        basemap.setNome(GISagriApplication.getAppContext().getString(R.string.default_basemap));
        basemap.isDefault(true);

        return basemap;
    }

    /**
     * The default basemap is always the first element, also when the query fails or the type is
     * EDITAVEL.
     */
    public List<Basemap> getBasemapsForMap(String cdMap, GISagriMap.MapType mapType) {
        Cursor cursor = null;
        List<Basemap> basemaps = new ArrayList<>();
        basemaps.add(getDefaultBasemap());

        try {
            this.open(true);

            String query;
            String[] arg = new String[]{cdMap};

            switch (mapType){
                case MAPA:
                    // The WHERE on B discards rows without a link, so this left join acts as an
                    // inner join: only basemaps linked to the runtime map, sorted by name.
                    query = "select A.*  "+
                            "from GIS_BASEMAP_OFFLINE A  " +
                            "	left join GIS_REL_RUNTIME_BASEMAP B " +
                            "		on (A.cd_basemap_offline = B.cd_basemap_offline)  " +
                            "where B.cd_mapa_runtime = ?  " +
                            "order by "+COLUMN_DCR_BASEMAP;

                    cursor = database.rawQuery(query, arg);
                    break;
                case EDITAVEL:
                    // Editable maps get only the default basemap.
                    return basemaps;
                case LINK:
                    // Link maps read from a separate pair of tables, which must expose the same
                    // column names as GIS_BASEMAP_OFFLINE for the loop below.
                    query = " select A.* from GISAGRI_LINK_BASEMAP A " +
                            "	left join GISAGRI_LINK_APP B " +
                            "		on (A.cd_basemap_offline = B.cd_link_basemap)" +
                            "	where B.cd_link_map = ?  " +
                            "	order by A.dcr_basemap";

                    cursor = database.rawQuery(query, arg);
                    break;
                case WORKFLOW:
                    // Workflows get every stored basemap; cdMap is ignored.
                    query = "select A.* from GIS_BASEMAP_OFFLINE A order by "+COLUMN_DCR_BASEMAP;
                    cursor = database.rawQuery(query,null);
                    break;
                default:
                    return basemaps;
            }

            // The cursor starts before the first row, so the first moveToNext lands on row 0. With
            // zero rows isAfterLast is true at once and the body never runs.
            for (cursor.moveToNext(); !cursor.isAfterLast(); cursor.moveToNext()) {

                int cd_basemap = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE));
                String nome = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_BASEMAP));
                String download_path = cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH));
                String dataStr = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO));
                String unzip_path = cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH));

                // The creation date is stored as text and parsed back here.
                Date data = UtilsDAO.parseDBStringToDate(dataStr);

                // Bounds are passed as zeros because the table does not store coordinates.
                Basemap basemap = new Basemap(cd_basemap, nome, download_path, data, 0, 0, 0, 0);
                basemap.setPathUnZip(unzip_path);
                basemaps.add(basemap);

            }

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getBasemapsForMap", e);
        } finally {
            if(cursor != null)
                cursor.close();

            this.close();
        }

        return basemaps;
    }

    /**
     * True when at least one basemap is linked to the runtime map; exceptions and empty results
     * both give false.
     */
    public boolean hasBasemap(String cdMapa) {
        Cursor crs = null;
        try {
            this.open(true);

            String whereClause = "Select 1 "+
                    " from GIS_BASEMAP_OFFLINE A  "+
                    "	left join GIS_REL_RUNTIME_BASEMAP B "+
                    "		on (A.cd_basemap_offline = B.cd_basemap_offline)  "+
                    "where B.cd_mapa_runtime = ? ";

            String[] whereArgs = new String[]{cdMapa};

            crs = database.rawQuery(whereClause, whereArgs);

            if (crs.getCount() > 0)
                return true;
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "hasBasemap", e);
            return false;
        } finally {
            if(crs != null) crs.close();
            this.close();
        }

        return false;
    }

    // retorna todos os basemaps existentes na tabela GIS_BASEMAP_OFFLINE
    public List<Basemap> getAllBasemaps() {
        return getAllBasemaps(true);
    }
    /**
     * checkActiveBasemaps passes false so the default basemap is never considered for deletion.
     * Rows come in the database's own order, with no sorting.
     */
    public List<Basemap> getAllBasemaps(boolean useDefaultBasemap) {

        Cursor crs = null;
        List<Basemap> listaRetornada = new ArrayList<>();

        if(useDefaultBasemap)
            listaRetornada.add(getDefaultBasemap());

        try {
            this.open(true);

            // constroi o sql pra consulta
            String sql = "select * from GIS_BASEMAP_OFFLINE";
            crs = database.rawQuery(sql, null);

            for (crs.moveToNext(); !crs.isAfterLast(); crs.moveToNext()) {

                int cd_basemap = crs.getInt(crs.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE));
                String nome = crs.getString(crs.getColumnIndex(COLUMN_DCR_BASEMAP));
                String download_path = crs.getString(crs.getColumnIndex(COLUMN_DOWNLOAD_PATH));
                String dataStr = crs.getString(crs.getColumnIndex(COLUMN_DATA_CRIACAO));
                String unzip_path = crs.getString(crs.getColumnIndex(COLUMN_UNZIP_PATH));

                Date data = UtilsDAO.parseDBStringToDate(dataStr);

                Basemap basemap = new Basemap(cd_basemap, nome, download_path, data, 0, 0, 0, 0);
                basemap.setPathUnZip(unzip_path);
                listaRetornada.add(basemap);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getAllBasemaps", e);
        }finally {
            if(crs != null)
                crs.close();
            this.close();
        }

        return listaRetornada;
    }

    /**
     * compara a data de atualizacao do basemap passado como argumento com a data equivalente no banco do
     * dispositivo. retorna true se for mais recente ou se o basemap local nao tiver caminho de descompactacao
     */
    public Boolean checkBasemapOutOfDate(Basemap basemap) {

        Cursor crs = null;
        try {

            this.open(true);
            String sql = "select * from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?";
            String[] args = {basemap.getCdBasemap()+""};
            crs = database.rawQuery(sql, args);
            crs.moveToFirst();
            if (crs.isAfterLast())
                return false;

            Date dataCriacao = UtilsDAO.parseDBStringToDate(crs.getString(crs.getColumnIndex(COLUMN_DATA_CRIACAO)));

            if (crs.getString(crs.getColumnIndex(COLUMN_UNZIP_PATH)) == null)
                return true;

            if(basemap.getDataCriacao().after(dataCriacao))
                return true;

            return false;

        } catch (Exception e) {
            ExceptionManager.writeLog("BasemapDAO", "checkBasemapOutOfDate", e);
        }finally {
            if(crs != null)
                crs.close();
            this.close();
        }

        return false;
    }

    //retorna o caminho de descompactacao do basemap especificado
    public String getUnzipPath(long cdBasemap) {
        Cursor crs = null;

        try {

            this.open(true);
            String sql = "select "+COLUMN_UNZIP_PATH+" from GIS_BASEMAP_OFFLINE where cd_basemap_offline = ?";
            String[] args = {cdBasemap+""};
            crs = database.rawQuery(sql, args);
            crs.moveToFirst();
            if (crs.isAfterLast())
                return null;

            return crs.getString(crs.getColumnIndex(COLUMN_UNZIP_PATH));

        } catch (Exception e) {
            ExceptionManager.writeLog("BasemapDAO", "getUnzipPath", e);
        }finally {
            if(crs != null)
                crs.close();
            this.close();
        }

        return null;
    }

    /**
     * Substitui oldStorageName por unzipPath no caminho de descompactacao de todos os basemaps
     */
    public void updateAllUnzipPaths(String oldStorageName, String unzipPath) {

        try {

            this.open(true);
            String updateQuery = " Update " + TABLE_NAME + " " +
                                 "set " + COLUMN_UNZIP_PATH + " = replace("+ COLUMN_UNZIP_PATH +", ?, ?)";

            database.execSQL(updateQuery, new Object[]{String.valueOf(oldStorageName), String.valueOf(unzipPath)});
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "updateUnzipPath", e);
        }finally {
            this.close();
        }
    }

    /**
     * Compara os basemaps locais com os basemaps ativos na base do GISagri online
     * Se algum basemap local nao consta como ativo esta funcao o deleta
     */
    public void checkActiveBasemaps(JSONArray basemaps) {
        List<Basemap> basemapsList;
        List<Basemap> onlineBasemapsList;

        try {
            //Deleta os basemaps no dispositivo que nao estejam ativos online
            basemapsList = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps(false);
            onlineBasemapsList = new ArrayList<Basemap>();

            for (int i = 0; i < basemaps.length(); i++) {
                JSONObject basemap = basemaps.getJSONObject(i);
                Basemap basemapItem = new Basemap();
                basemapItem.setCdBasemap(basemap.getInt("CD_BASEMAP_OFFLINE"));
                // Replaces the ISO "T" separator with a space so the same parser used for stored
                // dates can read it.
                basemapItem.setDataCriacao(UtilsDAO.parseDBStringToDate(basemap.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));
                basemapItem.setNome(basemap.getString("DCR_NOME"));
                basemapItem.setUrlZip(basemap.getString("DCR_PATH"));
                basemapItem.setUrX(basemap.getDouble("UR_X"));
                basemapItem.setUrY(basemap.getDouble("UR_Y"));
                basemapItem.setLlX(basemap.getDouble("LL_X"));
                basemapItem.setLlY(basemap.getDouble("LL_Y"));
                onlineBasemapsList.add(basemapItem);
            }

            for (Basemap basemapItem : basemapsList) {
                if (!onlineBasemapsList.contains(basemapItem)) {
                    // Deletes through the shared Database.TABLE_GIS_BASEMAP_OFFLINE instance,
                    // which also removes runtime links and the unzipped files.
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemapItem);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("MapUpdateCheck", "parseOutOfDateBasemaps", e);
        }
    }

    /**
     * Matches the stored unzip path exactly. When no row matches, it returns an empty Basemap,
     * never null.
     */
    public Basemap getBasemapsBypath(String basemapFolderName) {
        Basemap basemap = new Basemap();
        Cursor cursor = null;

        try {
            this.open(true);

            String query = String.format("SELECT * FROM %s WHERE %s = ?",
                    TABLE_NAME,
                    COLUMN_UNZIP_PATH);

            cursor = database.rawQuery(query, new String[]{String.valueOf(basemapFolderName)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                basemap.setCdBasemap(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE)));
                basemap.setNome(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_BASEMAP)));
                basemap.setUrlZip(cursor.getString(cursor.getColumnIndex(COLUMN_DOWNLOAD_PATH)));
                basemap.setPathUnZip(cursor.getString(cursor.getColumnIndex(COLUMN_UNZIP_PATH)));
                basemap.setDataCriacao(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_CRIACAO))));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getBasemapsBypath", e);
        } finally {
            if (cursor != null)
                cursor.close();
            this.close();
        }

        return basemap;
    }

    /**
     * Clears only this table; runtime links and files on storage stay.
     */
    public void deleteAll(){
        try{
            this.open(false);
            database.delete(TABLE_NAME, null, null);
        }catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", e);
        } finally {
            this.close();
        }
    }

    /**
     * Directories holding a conf.cdi file and files whose names contain ".tpk" become entries with
     * negative codes. The counter drops on every directory entry, skipped ones included: entries
     * [a with conf.cdi, notes.txt, b.tpk] get -1 and -3. The creation date is set to the current
     * time.
     */
    public List<Basemap> getLocalsBasemaps() {
        int invalidDatabaseCode = -1;
        List<Basemap> basemaps = new ArrayList<>();

        File baseDir = FileManager.getBasemapsFolderOnlyToRead();

        // Tries once to create the application directories, then re-checks and returns an empty
        // list if the folder is still unusable.
        if(!baseDir.isDirectory() || !baseDir.exists())
            FileManager.createApplicationDirectories(false);

        if (!baseDir.exists() || !baseDir.isDirectory())
            return basemaps;

        File[] repositories = baseDir.listFiles();

        for (File rep : repositories) {
            if(rep.isDirectory()){
                if(new File(rep.getAbsolutePath()+"/conf.cdi").exists()){
                    Basemap bm = new Basemap(invalidDatabaseCode, rep.getName(),"", Calendar.getInstance().getTime(), 0, 0, 0, 0);
                    bm.setPathUnZip(rep.getAbsolutePath());
                    basemaps.add(bm);
                }
            }else if(rep.getName().contains(".tpk")){
                // replace removes every ".tpk" occurrence in the name, not only the extension.
                Basemap bm = new Basemap(invalidDatabaseCode, rep.getName().replace(".tpk", ""),"", Calendar.getInstance().getTime(), 0, 0, 0, 0);
                bm.setPathUnZip(rep.getAbsolutePath());
                basemaps.add(bm);
            }

            invalidDatabaseCode -= 1;
        }

        return basemaps;
    }

    /**
     * Matches by path only; the name is used only in the fallback, an anonymous Basemap subclass
     * with nothing but the name set.
     */
    public Basemap getLocalBasemap(String name, String path){
        List<Basemap> basemaps = this.getLocalsBasemaps();

        for (Basemap b : basemaps){
            if(b.getPathUnZip().equals(path))
                return b;
        }

        return new Basemap(){{
            setNome(name);
        }};
    }
}
