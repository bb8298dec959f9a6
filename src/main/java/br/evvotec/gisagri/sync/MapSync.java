/*
 * Downloads, in a fixed chain of stages, the map packages a user picked for sync, then runs a
 * caller-supplied action at the end. doSync first checks each map for updates through
 * MapUpdateCheck and sorts it into the shared mapsSync buckets "mapa", "basemap" and "cubo".
 * progressSync then starts the first stage found in itensSync. The stages run in this order:
 * runtime maps, the support map, the network package (not in trial mode), basemaps, and finally
 * cubes through CuboSync. Each download hands off to the next step from its success or failure
 * callback, so the chain moves forward one asynchronous step at a time rather than in a loop.
 */
package br.evvotec.gisagri.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.MapForDownload;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MapSync {
    /**
     * Work queue shared by every stage, keyed by "mapa", "basemap" and "cubo"; mapsVerify appends
     * to these lists and the download methods take items off the head until each list is empty.
     */
    private HashMap<String, List<Map>> mapsSync;
    /**
     * Used as the owner of every progress dialog and toast that the stages show.
     */
    private Activity currentActivity;

    /**
     * Set by doSync and run by executeAction once the cube stage has finished, or has nothing to
     * do.
     */
    private ParameterRunnable actionToExecute;

    public MapSync(Activity currentActivity, HashMap<String, List<Map>> mapsSync) {
        this.currentActivity = currentActivity;
        this.mapsSync = mapsSync;
    }

    /**
     * Entry point. The maps in mapas are consumed: mapsVerify removes each one from this very list
     * as it is checked, so the caller's list is empty once checking ends.
     */
    public void doSync(List<Map> mapas, List<String> itensSync, ParameterRunnable actionToExecute) {
        this.actionToExecute = actionToExecute;
        mapsVerify(mapas,itensSync);
    }

    /**
     * Checks the head of maps, then calls itself from the update-check callback with the same list
     * minus that head. An empty list, or a null head, ends the checking and starts the downloads.
     */
    private void mapsVerify(final List<Map> maps,final List<String> itensSync) {
        if(maps != null && maps.size() != 0 && maps.get(0) != null) {
            final Map map = maps.get(0);

            final ProgressDialog loadingProgress;

            // The map name is filled into the message's format placeholder, so the dialog names
            // the map being checked.
            String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_search_sync_custom);
            String msg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_search_sync_custom),map.getName());

            loadingProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msg);

            loadingProgress.show();
            // The callback's values hold tag strings; for "mapa" the element right after the tag
            // is the Date to store, e.g. ["mapa", d, "cubo"] gives setDataDownload(d) and queues
            // the map under both "mapa" and "cubo".
            MapUpdateCheck.checkHasUpdate(map, new ParameterRunnable() {
                @Override
                public void run() {
                    ArrayList valores = this.getValores();
                    if(valores != null && !valores.isEmpty()) {
                        if(valores.contains("mapa")) {
                            // This local maps is the bucket list from mapsSync and hides the
                            // method parameter of the same name inside this block.
                            List<Map> maps = mapsSync.get("mapa");
                            map.setDataDownload((Date) valores.get(valores.indexOf("mapa") + 1));
                            maps.add(map);
                            mapsSync.put("mapa",maps);
                        }

                        if(valores.contains("basemap")) {
                            List<Map> maps = mapsSync.get("basemap");
                            maps.add(map);
                            mapsSync.put("basemap",maps);
                        }

                        if(valores.contains("cubo")) {
                            List<Map> maps = mapsSync.get("cubo");
                            maps.add(map);
                            mapsSync.put("cubo",maps);
                        }
                    }

                    // The dialog is dismissed before the next map's check, which opens its own
                    // dialog, so only one checking dialog is open at a time.
                    loadingProgress.dismiss();
                    // Here maps is the method parameter again, so removing the head is what moves
                    // the recursion toward its end.
                    maps.remove(map);
                    mapsVerify(maps,itensSync);
                }
            });
        } else {
            progressSync(itensSync);
        }
    }

    /**
     * Picks the first stage that itensSync asks for. If none of "mapa", "basemap" or "cubo" is
     * present, no stage starts and actionToExecute is never run.
     */
    private void progressSync(List<String> itensSync) {
        if(itensSync.contains("mapa")) {
            downloadMapaCustomSync(itensSync);
        } else if(itensSync.contains("basemap")) {
            downloadBasemapCustomSync(itensSync);
        } else if(itensSync.contains("cubo")) {
            downloadCubosCustomSync(itensSync);
        }
    }

    /**
     * Whenever the "mapa" item is chosen, the support map download runs after the runtime maps, or
     * in their place when the "mapa" bucket is empty.
     */
    private void downloadMapaCustomSync(final List<String> itensSync) {
        if(itensSync.contains("mapa")) {
            final List<Map> maps = mapsSync.get("mapa");
            if(maps != null && maps.size() > 0) {
                downloadMapaRecursive(maps,itensSync);
            } else {
                downloadMapaApoio(itensSync);
            }
        } else {
            downloadBasemapCustomSync(itensSync);
        }
    }

    /**
     * Downloads and registers one runtime map per call, then calls itself from the callbacks with
     * the head removed. When the list runs out it moves on to the support map.
     */
    private void downloadMapaRecursive(final List<Map> maps, final List<String> itensSync) {
        if(maps != null && maps.size() != 0 && maps.get(0) != null){
            final Map map = maps.get(0);

            String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_map_sync_custom);
            String msgDw = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_map_sync_custom),map.getName());
            String msgSv = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_map_sync_custom),map.getName());

            // Two dialogs are used: a determinate one that ProgressHandler updates during the
            // download, and an indeterminate one shown while the files are unzipped and saved.
            final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(currentActivity, msgDw, titulo);
            final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msgSv);
            ProgressHandler progressHandler = new ProgressHandler(progressDialog);

            // A Handler made with no Looper binds to the looper of the thread running this method.
            // Error texts sent to it are shown as toasts on that thread.
            final android.os.Handler mHandler = new android.os.Handler() {
                @Override
                public void handleMessage(Message mensagem) {
                    String feedback = (String) mensagem.obj;
                    Toast.makeText(currentActivity, feedback, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    // The success values hold, at index 0, the list of downloaded Files; only the
                    // first file of that list is used for a runtime map.
                    Log.d("VIVZ", "successCallback");
                    final ArrayList valores = this.getValores();
                    AsyncTask<Void, Integer, Void> asyncInsertFilesMAp = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            ArrayList listZipMapa = (ArrayList) valores.get(0);

                            // Unzipping runs in doInBackground so that it stays off the UI thread;
                            // the unzip path is kept on the map and later saved with it by
                            // insertMap.
                            String unzipPath = FileManager.unZip(((File) listZipMapa.get(0)).getAbsolutePath());

                            map.setUnZipPath(unzipPath);

                            // The geodatabase is looked for in the data folder of the unzipped
                            // package. If that folder cannot be listed, the map counts as having
                            // no data only when unzipping gave no path.
                            File f = new File(unzipPath + "/data");
                            File file[] = f.listFiles();
                            if (file == null) {
                                semDados = unzipPath == null;
                                return null;
                            }

                            Log.d("Files", "Size: " + file.length);
                            for (int i=0; i < file.length; i++)
                            {
                                Log.d("Files", "FileName:" + file[i].getName());
                                // SQLite "-wal" and "-shm" side files also contain ".geodatabase",
                                // so they are left out. If several files match, the last one
                                // listed wins.
                                if(!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm") && file[i].getName().contains(".geodatabase")) {
                                    map.setGeoDatabaseName(file[i].getName());
                                }

                            }

                            return null;
                        }

                        // Written in doInBackground and read in onPostExecute; AsyncTask runs
                        // these two in that order.
                        private boolean semDados;

                        @Override
                        protected void onPostExecute(Void result) {

                            try {
                                // The head is removed before the checks that may throw, so a
                                // failed map is not tried again on the next pass.
                                maps.remove(map);
                                if(semDados) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                // Each database step that returns false is turned into an
                                // exception with the same error text, so any failure shows one
                                // error toast and skips the remaining inserts.
                                if(!Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(map.getCdMapaRuntime())) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                if(!Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map)) {
                                    throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                }
                                Toast.makeText(currentActivity, GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                Message mensagem = new Message();
                                mensagem.obj = ex.getMessage();
                                mHandler.sendMessage(mensagem);
                            } finally {
                                unzipProgress.dismiss();
                                downloadMapaRecursive(maps,itensSync);
                            }
                        }

                    };
                    asyncInsertFilesMAp.execute((Void) null);
                }
            };

            ParameterRunnable failCallback = new ParameterRunnable(){
                @Override
                public void run(){
                    Log.d("VIVZ", "failCallback");
                    // On download failure the chain goes on at once; values index 0 holds the
                    // Exception, whose message is shown afterwards.
                    maps.remove(map);
                    downloadMapaRecursive(maps,itensSync);
                    Exception ex = (Exception) this.getValores().get(0);
                    Message mensagem = new Message();
                    mensagem.obj = ex.getMessage();
                    mHandler.sendMessage(mensagem);
                }
            };

            DownloadManager dMan = new DownloadManager();
            // The download URL is passed as a one-element array; progress goes to progressHandler
            // and the result to one of the two callbacks.
            dMan.setHandler(progressHandler).failCallback(failCallback).successCallback(successCallback).execute(new String[] {map.getDownloadPath()});
        } else {
            downloadMapaApoio(itensSync);
        }
    }

    /**
     * Downloads the support map from the "UrlDownMapaApoio" API preference and records where it
     * was unpacked. Success or failure, it then hands off to the network stage.
     */
    private void downloadMapaApoio(final List<String> itensSync) {

        String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_title);
        String msgDw = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_dw);
        String msgSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_sv);


        final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(currentActivity, msgDw, titulo);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msgSv);
        ProgressHandler progressHandler = new ProgressHandler(progressDialog);

        final android.os.Handler mHandler = new android.os.Handler() {
            @Override
            public void handleMessage(Message mensagem) {
                String feedback = (String) mensagem.obj;
                Toast.makeText(currentActivity, feedback, Toast.LENGTH_LONG).show();
            }
        };

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "successCallback");
                final ArrayList valores = this.getValores();
                AsyncTask<Void, Integer, Void> asyncInsertFilesMAp = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        unzipProgress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Any unzip or listing error is only logged here, so onPostExecute still
                        // runs and the chain continues.
                        try {
                            ArrayList listZipMapa = (ArrayList) valores.get(0);

                            String unzipPath = FileManager.unZip(((File) listZipMapa.get(0)).getAbsolutePath());

                            // The unzip path and the geodatabase file name are stored as
                            // environment preferences rather than in the database.
                            PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", unzipPath);

                            File f = new File(unzipPath + "/data");
                            File file[] = f.listFiles();

                            // If the data folder cannot be listed, file is null; the exception
                            // that follows is caught and logged, and no geodatabase name is
                            // stored.
                            Log.d("Files", "Size: " + file.length);
                            for (int i = 0; i < file.length; i++) {
                                Log.d("Files", "FileName:" + file[i].getName());
                                if (!file[i].getName().contains(".geodatabase-wal") && !file[i].getName().contains(".geodatabase-shm") && file[i].getName().contains(".geodatabase")) {
                                    PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", file[i].getName());
                                }
                            }
                        } catch (Exception ex) {
                            ExceptionManager.writeLog("MapSync", "downloadMapaApoio", ex);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        unzipProgress.dismiss();
                        // Dismissing the dialog first and then starting the next stage keeps this
                        // dialog from staying on screen during the network stage.
                        downloadNetworkCustomSync(itensSync);
                    }

                };
                asyncInsertFilesMAp.execute((Void) null);
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable(){
            @Override
            public void run(){
                Log.d("VIVZ", "failCallback");
                // A failed support-map download does not stop the chain; the network stage starts
                // before the error toast is posted.
                downloadNetworkCustomSync(itensSync);
                Exception ex = (Exception) this.getValores().get(0);
                Message mensagem = new Message();
                mensagem.obj = ex.getMessage();
                mHandler.sendMessage(mensagem);
            }
        };

        DownloadManager dMan = new DownloadManager();
        dMan.setHandler(progressHandler).failCallback(failCallback).successCallback(successCallback).execute(new String[] {PreferenceManager.getInstance().getApiPreferences("UrlDownMapaApoio")});
    }

    /**
     * In trial mode this stage is skipped and the basemap stage starts directly. Otherwise the
     * network package from "UrlDownNetwork" is downloaded and unzipped, then the basemap stage
     * starts.
     */
    private void downloadNetworkCustomSync(final List<String> itensSync) {
        if(PreferenceManager.isTrial()){
            downloadBasemapCustomSync(itensSync);
        }else{
            String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_network);
            String msgDw = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sync_network);
            String msgSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_network);


            final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(currentActivity, msgDw, titulo);
            final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msgSv);
            ProgressHandler progressHandler = new ProgressHandler(progressDialog);

            final android.os.Handler mHandler = new android.os.Handler() {
                @Override
                public void handleMessage(Message mensagem) {
                    String feedback = (String) mensagem.obj;
                    Toast.makeText(currentActivity, feedback, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    Log.d("VIVZ", "successCallback");
                    final ArrayList valores = this.getValores();
                    AsyncTask<Void, Integer, Void> asyncInsertFilesMAp = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            ArrayList listZipMapa = (ArrayList) valores.get(0);

                            // The unzip path is not kept for this package: the files are only
                            // unpacked, and nothing is recorded in preferences or the database.
                            FileManager.unZip(((File) listZipMapa.get(0)).getAbsolutePath());

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                            try {
                                // The basemap stage starts inside try, so an exception thrown
                                // while it starts is logged and shown as a toast instead of ending
                                // in onPostExecute.
                                downloadBasemapCustomSync(itensSync);
                            } catch (Exception ex) {
                                ExceptionManager.writeLog(this.getClass().getName(), "downloadNetworkCustomSync", ex);
                                Message mensagem = new Message();
                                mensagem.obj = ex.getMessage();
                                mHandler.sendMessage(mensagem);
                            } finally {
                                unzipProgress.dismiss();
                            }
                        }

                    };
                    asyncInsertFilesMAp.execute((Void) null);
                }
            };

            ParameterRunnable failCallback = new ParameterRunnable(){
                @Override
                public void run(){
                    // On failure the basemap stage still starts, and the unzip dialog is dismissed
                    // even though it was never shown.
                    downloadBasemapCustomSync(itensSync);
                    unzipProgress.dismiss();
                    Log.d("VIVZ", "failCallback");
                    Exception ex = (Exception) this.getValores().get(0);
                    Message mensagem = new Message();
                    mensagem.obj = ex.getMessage();
                    mHandler.sendMessage(mensagem);
                }
            };

            DownloadManager dMan = new DownloadManager();
            dMan.setHandler(progressHandler).failCallback(failCallback).successCallback(successCallback).execute(new String[] {PreferenceManager.getInstance().getApiPreferences("UrlDownNetwork")});
        }
    }

    /**
     * Last stage. If there are queued cube maps it downloads them, otherwise it runs the final
     * action directly. Exceptions from the action are logged and not rethrown.
     */
    private void downloadCubosCustomSync(final List<String> itensSync) {
        if(itensSync.contains("cubo")) {
            List<Map> maps = mapsSync.get("cubo");
            if(maps != null && maps.size() > 0) {
                downloadCubosMaps(maps);
            } else {
                try {
                    executeAction();
                } catch (Exception ex){
                    ExceptionManager.writeLog("MapSync", "downloadCubosCustomSync", ex);
                }
            }
        } else {
            try {
                executeAction();
            } catch (Exception ex){
                ExceptionManager.writeLog("MapSync", "downloadCubosCustomSync", ex);
            }
        }
    }

    /**
     * Downloads the queued basemaps when "basemap" is selected and its bucket is not empty; in
     * every other case it goes straight to the cube stage.
     */
    private void downloadBasemapCustomSync(final List<String> itensSync) {
        if(itensSync.contains("basemap")) {
            List<Map> maps = mapsSync.get("basemap");
            if(maps != null && maps.size() > 0) {
                downloadBasemapRecursive(maps,itensSync);
            } else {
                downloadCubosCustomSync(itensSync);
            }
        } else {
            downloadCubosCustomSync(itensSync);
        }
    }

    /**
     * Linear search returning the index of the first basemap with the given code, or -1 if none
     * matches, e.g. codes [7, 3, 9] and cdBasemap 9 give 2.
     */
    private int getBasemapPosition(List<Basemap> basemaps, int cdBasemap) {
        int pos = 0;
        for(Basemap basemap : basemaps) {
            if(basemap.getCdBasemap() == cdBasemap) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    /**
     * Handles one map per call: it downloads only the basemaps that need it, unpacks them, saves
     * every basemap of the map, and then calls itself with the head removed. An empty list moves
     * on to the cube stage.
     */
    private void downloadBasemapRecursive(final List<Map> maps, final List<String> itensSync) {
        if(maps != null && maps.size() != 0 && maps.get(0) != null){
            final Map map = maps.get(0);
            final ArrayList<MapForDownload> urls2Download = new ArrayList<MapForDownload>();
            for(Basemap basemap : map.getBasemaps()) {

                // Only out-of-date or never-unzipped basemaps are downloaded
                if(Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(basemap) || basemap.getPathUnZip() == null) {
                    MapForDownload mapForDownload = new MapForDownload();
                    // The code is kept as a string in pk so that, after the download, the unzipped
                    // file can be matched back to its Basemap.
                    mapForDownload.pk = String.valueOf(basemap.getCdBasemap());
                    mapForDownload.tipoMapa = br.evvotec.gisagri.models.MapForDownload.tipo.basemap;
                    mapForDownload.url = basemap.getUrlZip();
                    urls2Download.add(mapForDownload);
                }
            }

            String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_basemap_sync_custom);
            String msgDw = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_basemap_sync_custom),map.getName());
            String msgSv = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_basemap_sync_custom),map.getName());


            final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(currentActivity, msgDw, titulo);
            final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msgSv);
            ProgressHandler progressHandler = new ProgressHandler(progressDialog);

            final android.os.Handler mHandler = new android.os.Handler() {
                @Override
                public void handleMessage(Message mensagem) {
                    String feedback = (String) mensagem.obj;
                    Toast.makeText(currentActivity, feedback, Toast.LENGTH_LONG).show();
                }
            };

            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {
                    Log.d("VIVZ", "successCallback");
                    final ArrayList valores = this.getValores();

                    AsyncTask<Void, Integer, Void> asyncInsertFilesMApBasemap = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected void onPreExecute() {
                            unzipProgress.show();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            ArrayList listZipMapaBasemap = (ArrayList) valores.get(0);
                            // The i-th downloaded file is matched to urls2Download.get(i), so this
                            // relies on the files coming back in the same order as the urls array
                            // built below. For example, downloads for codes [3, 9] set the unzip
                            // paths of basemaps 3 and 9 in that order.
                            for(int i=0; i < listZipMapaBasemap.size();i++) {
                                String unzipPath = FileManager.unZip(((File) listZipMapaBasemap.get(i)).getAbsolutePath());
                                // getBasemapPosition returns -1 when no code matches, and get(-1)
                                // would then throw; the code relies on every pk coming from this
                                // map's own basemaps, which holds because urls2Download is built
                                // from them.
                                Basemap basemap = map.getBasemaps().get(getBasemapPosition(map.getBasemaps(), Integer.parseInt(urls2Download.get(i).pk)));
                                basemap.setPathUnZip(unzipPath);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        try {
                            // All basemaps of the map are inserted and linked, including those
                            // that were up to date and not downloaded this time. The first false
                            // result stops the loop.
                            for (Basemap basemap : map.getBasemaps()) {
                                    if (!Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap)) {
                                        throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                    }
                                    if (!Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(map.getCdMapaRuntime(), basemap.getCdBasemap())) {
                                        throw new Exception(GISagriApplication.getAppContext().getResources().getString(R.string.erro_download_mapa));
                                    }
                                }
                                Toast.makeText(currentActivity, GISagriApplication.getAppContext().getResources().getString(R.string.sucesso_download_mapa), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ExceptionManager.writeLog(this.getClass().getName(), "downloadBasemapRecursive", ex);
                                Message mensagem = new Message();
                                mensagem.obj = ex.getMessage();
                                mHandler.sendMessage(mensagem);
                            } finally {
                                unzipProgress.dismiss();
                                // The head is removed and the next map started in finally, so a
                                // failed save does not stop the remaining basemaps.
                                maps.remove(map);
                                downloadBasemapRecursive(maps, itensSync);
                            }
                        }

                    };
                    asyncInsertFilesMApBasemap.execute((Void) null);
                }
            };

            ParameterRunnable failCallback = new ParameterRunnable(){
                @Override
                public void run(){
                    Log.d("VIVZ", "failCallback");
                    // On failure the map is dropped and the next one started before the error
                    // toast is posted.
                    maps.remove(map);
                    downloadBasemapRecursive(maps,itensSync);

                    Exception ex = (Exception) this.getValores().get(0);
                    Message mensagem = new Message();
                    mensagem.obj = ex.getMessage();
                    mHandler.sendMessage(mensagem);
                }
            };

            // The URLs are copied in the order of urls2Download, which is the order the success
            // callback uses to match files to basemaps.
            String[] urls = new String[urls2Download.size()];
            int indice = 0;
            for(MapForDownload url : urls2Download) {
                urls[indice++] = url.url;
            }
            DownloadManager dMan = new DownloadManager();
            dMan.setHandler(progressHandler).failCallback(failCallback).successCallback(successCallback).execute(urls);
        } else {
            downloadCubosCustomSync(itensSync);
        }
    }

    /**
     * Hands the cube maps to CuboSync with one handler for download progress and one for unzip
     * progress. The final action runs only from its success callback.
     */
    private void downloadCubosMaps(List<Map> maps) {
        String titulo = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_cubo_sync_custom);
        String msgDw = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_cubo_sync_custom);
        String msgSv = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_cubo_sync_custom);

        final ProgressDialog progressDialog = ProgressUtil.downloadProgressDialog(currentActivity, msgDw, titulo);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(currentActivity, titulo, msgSv);
        ProgressHandler progressHandler = new ProgressHandler(progressDialog);
        ProgressHandler unzipProgressHandler = new ProgressHandler(unzipProgress);

        ParameterRunnable successCallback = new ParameterRunnable() {
            @Override
            public void run() {
                try {

                    // Exceptions thrown by the caller's action are logged here so that they do not
                    // escape into CuboSync's callback.
                    executeAction();
                } catch (Exception ex) {
                    ExceptionManager.writeLog("MapSync", "downloadCubosMaps", ex);
                }

           }
        };

        CuboSync cuboSync = new CuboSync(progressHandler,unzipProgressHandler);
        cuboSync.getCubosForMaps(maps,successCallback);
    }

    /**
     * Runs the action synchronously on the calling thread; with no action set it does nothing.
     */
    private void executeAction(){
        if(actionToExecute != null)
            actionToExecute.run();
    }
}
