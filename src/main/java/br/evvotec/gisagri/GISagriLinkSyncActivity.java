/*
 * Runs a sync screen that fetches a map configuration for the calling app, downloads the map,
 * basemap and optional route network through the Android download service, and returns the outcome
 * to the caller as JSON. After creation, a background task registers the client, checks the launch
 * parameters and posts them either through a sync-center client or a plain REST call. resolve
 * turns the reply into syncConfig and fills the downloadItens queue. The download step enqueues
 * every queued item and listens for progress and completion, removing items from that same list as
 * each one ends. When the list is empty, finishSync checks the map outcome and either closes
 * through finishActivity or opens an ESRI login first.
 */
package br.evvotec.gisagri;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkReturn;
import br.evvotec.gisagri.models.GISagriLink.Sync.GISagriLinkBasemap;
import br.evvotec.gisagri.models.GISagriLink.Sync.GISagriLinkMapaGerado;
import br.evvotec.gisagri.models.GISagriLink.Sync.GisagriLinkMapaConfig;
import br.evvotec.gisagri.models.GISagriLinkMap;
import br.evvotec.gisagri.services.DownloadManagerReceiver;
import br.evvotec.gisagri.services.IDownloadManagerListener;
import br.evvotec.gisagri.sync.BaseSync;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GISagriLink;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GISagriLinkSyncActivity extends AppCompatActivity {
    /**
     * Queue of downloads built by resolve, in the order map (only when stale), basemap, then
     * network (only when routes exist). The download step and its listener remove entries from
     * this same list, so it shrinks to empty as items fail or finish.
     */
    private List<GISagriLinkItemSync> downloadItens = new LinkedList<>();
    /**
     * Set from the queue size once the configuration has been resolved, before any download
     * starts.
     */
    private int downloadCount;
    private DownloadManager downloadManager;
    private GisagriLinkMapaConfig syncConfig;
    private ProgressBar progressBarIndeterminate;
    private BroadcastReceiver broadcastReceiver;
    private ImageView checkMap;
    private ImageView checkBasemap;
    private ImageView checkRotas;

    private FrameLayout fmltMap;
    private FrameLayout fmltBasemap;
    private FrameLayout fmltNetwork;

    private ProgressBar pgbrMapStatus;
    private ProgressBar pgbrBasemapStatus;
    private ProgressBar pgbrNetworkStatus;

    private TextView txvwMapStatus;
    private TextView txvwBasemapStatus;
    private TextView txvwNetworkStatus;

    private List<Long> downloadIds = new ArrayList<>();
    long total_bytes= 0;
    int sum_percent = 0;

    private Gson gson = new Gson();

    /**
     * These are final with literal initializers, so they are constant expressions and can serve as
     * case labels in the switches over GISagriLinkItemSync.getType().
     */
    private final String MAP_SYNC= "MAP";
    private final String BASEMAP_SYNC= "BASEMAP";
    private final String NETWORK_SYNC= "NETWORK";
    /**
     * Request code for the ESRI login launched by finishSync; onActivityResult matches it to
     * forward that login's result to the caller.
     */
    private final int ESRI_AUTH_REQUEST_CODE = 3774;
    /**
     * Read from the launch extras. When true, finishActivity also opens MapActivity in external
     * mode before closing.
     */
    private boolean needToSync = false;
    /**
     * Set when the map download cannot be enqueued or finishes unsuccessfully. finishSync relies
     * on it because finished items are no longer in downloadItens by then.
     */
    private boolean mapDownloadFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every setup failure, including a missing extras bundle on the next lines, ends up in the
        // catch below. The activity then closes with status ERROR.
        try {
            super.onCreate(savedInstanceState);
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // Recreates the application's folder tree in app storage when it is missing, so the
            // download destinations built later have a parent directory.
            if (GISagriApplication.getStorageDirectory().findFile(FileManager.getAppPath()) == null)
                FileManager.createApplicationDirectories(false);

            // getExtras() returns null when the intent carries no extras. The NullPointerException
            // that follows is handled by the catch like any other setup error.
            needToSync = 	getIntent().getExtras().getBoolean("needToSync");

            setContentView(R.layout.activity_gisagri_link_sync);

            txvwMapStatus = findViewById(R.id.txvwMapStatus);
            txvwBasemapStatus = findViewById(R.id.txvwBasemapStatus);
            txvwNetworkStatus = findViewById(R.id.txvwNetworkStatus);

            pgbrMapStatus = findViewById(R.id.pgbrMapStatus);
            pgbrBasemapStatus = findViewById(R.id.pgbrBasemapStatus);
            pgbrNetworkStatus = findViewById(R.id.pgbrNetworkStatus);

            fmltMap = findViewById(R.id.fmltMap);
            fmltBasemap = findViewById(R.id.fmltBasemap);
            fmltNetwork = findViewById(R.id.fmltNetwork);

            progressBarIndeterminate = findViewById(R.id.progressBarIndeterminate);
            checkMap = findViewById(R.id.checkMap);
            checkBasemap = findViewById(R.id.checkBasemap);
            checkRotas = findViewById(R.id.checkRotas);

            // The launch parameters are required by every later step (client key, user, app id and
            // key), so their absence is reported before any background work starts.
            if (GISagriApplication.GISagriLinkParameter == null)
                throw new Exception(getString(R.string.msg_error_gisagri_link_params));
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "onCreate", ex);
            finishActivity(false, "ERROR", ex.getMessage());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);

        // Kicks off registration and configuration loading only after the view is fully created,
        // because the later callbacks update the widgets bound in onCreate.
        prepareApplicationInBackground();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters only when a receiver has been stored in the field. The download listener
        // below is attached to the shared DownloadManagerReceiver instead.
        if(broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed()
    {
        // The same listener handles both buttons. Only the positive choice cancels, closing with
        // USER_CANCEL_ERROR; any other button leaves the sync running.
        DialogInterface.OnClickListener cl = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    finishActivity(false, "USER_CANCEL_ERROR", "back_pressed");
                    break;
                default:
                    break;
            }
        };
        DialogUtils.showConfirmDialog(this, getString(R.string.title_gisagri_link_dlg_back_confirm), getString(R.string.msg_gisagri_link_dlg_back_confirmloadin), getString(R.string.label_sim), cl, getString(R.string.label_nao), cl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ESRI login that returns data is passed straight back to this
        // activity's caller. Any other result leaves the activity open.
        if(requestCode == ESRI_AUTH_REQUEST_CODE && resultCode == RESULT_OK && data!=null){
            setResult(RESULT_OK,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs registration, parameter checks and the configuration request off the UI thread. Any
     * failure is kept in exception rather than thrown, so onPostExecute, back on the UI thread,
     * can either close with ERROR or start the downloads.
     */
    private void prepareApplicationInBackground(){
        AsyncTask asyncTask = new AsyncTask<Void, Integer, Void>() {
            private Exception exception;

            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    // A false result and any exception are treated alike. Both are replaced below
                    // by the invalid-client message, so the caller never sees the underlying
                    // cause.
                    boolean registered = ClientAuthenticationActivity.registerApplicationInBackground(GISagriApplication.GISagriLinkParameter.getClient_key());

                    if(!registered)
                        throw new Exception();
                }catch (Exception ex){
                    // The throw and catch only build an Exception carrying the localized message.
                    // Returning here skips the configuration request entirely.
                    try {
                        throw new Exception(getString(R.string.gisagri_link_invalid_client));
                    } catch (Exception exClient) {
                        exception = exClient;

                        return null;
                    }
                }

                try {
                    JSONObject jsonInputArgs = new JSONObject();

                    // A user id of 0 counts as missing. Empty or null app id and key are rejected
                    // the same way, each with its own message.
                    if(GISagriApplication.GISagriLinkParameter.getUser_id() == 0)
                        throw new Exception(getString(R.string.gisagri_link_user_param_not_found));

                    String appId = GISagriApplication.GISagriLinkParameter.getApplication_id();

                    if(appId == null || "".equals(appId))
                        throw new Exception(getString(R.string.gisagri_link_app_param_not_found));

                    String appKey = GISagriApplication.GISagriLinkParameter.getApplication_key();

                    if(appKey == null || "".equals(appKey))
                        throw new Exception(getString(R.string.gisagri_link_app_key_param_not_found));

                    // Request body with the user id, app id and app key. The same object is sent
                    // on both paths below.
                    jsonInputArgs.accumulate("user_id", GISagriApplication.GISagriLinkParameter.getUser_id());
                    jsonInputArgs.accumulate("app_id", appId);
                    jsonInputArgs.accumulate("app_key", appKey);

                    // With a sync center, resolve runs from the success callback. A failure
                    // reported through onFail, or an error in resolve, is stored in exception so
                    // onPostExecute reports it.
                    if(PreferenceManager.hasSyncCenter()) {
                        GISagriLink gisagriLink = new GISagriLink();
                        gisagriLink.setOnFailListener(new AbstractGisRestSecurity.FailListener() {
                            @Override
                            public void onFail(String error, int responseCode) {
                                Log.d(this.getClass().getName(),error);
                                exception = new Exception(error);
                            }
                        });
                        gisagriLink.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
                            @Override
                            public void onSuccess(Object result, int responseCode) {
                                try {
                                    resolve(result.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    exception = e;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    exception = e;
                                }
                            }
                        });
                        gisagriLink.ApplicationData(jsonInputArgs);
                    } else {
                        // Without a sync center, the route comes from the API preferences. The
                        // reply is an envelope whose success flag decides between resolve and an
                        // error that carries the server's message.
                        String urlRoute = PreferenceManager.getInstance().getApiPreferences("UrlGISagriLinkAppData");
                        String response = RestConnectionManager.POST(urlRoute, jsonInputArgs);

                        JSONObject jsonObject = new JSONObject(response);
                        // The envelope's message field holds the configuration itself on success.
                        // It is converted to a string and parsed again by resolve.
                        if (jsonObject.getBoolean("success")) {
                            String resolve = jsonObject.get("message").toString();

                            resolve(resolve);
                        } else {
                            throw new Exception("Request app error: " + jsonObject.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                }

                return null;
            }

            //region onPre/onPost

            @Override
            protected void onPreExecute(){
            }

            @Override
            protected void onPostExecute(Void result) {
                // Any stored error from registration, validation, the request or resolve ends the
                // activity with status ERROR and that error's message.
                if(exception != null){
                    finishActivity(false, "ERROR", exception.getMessage());
                }else {
                    // The downloads begin here on the UI thread. An empty queue goes straight to
                    // finishSync.
                    downloadCount = downloadItens != null ? downloadItens.size() : 0;

                    downloadGISagriLinkRecursive(downloadItens);
                }
            }

            //endregion
        };

        asyncTask.execute(new Void[]{null});
    }

    /**
     * Parses the configuration, stores the app record, and decides what to download. Each download
     * appended here becomes one entry in downloadItens. A failed app insert throws, which the
     * caller turns into an ERROR result.
     */
    private void resolve(String jsonObject) throws Exception {

        Type ItemType = new TypeToken<GisagriLinkMapaConfig>() {}.getType();
        // A dedicated Gson with DateDeserializer is used so the Date fields, such as the map's
        // creation time, are read by that deserializer rather than by Gson's default.
        syncConfig = new GsonBuilder()
                .registerTypeAdapter(Date.class,new DateDeserializer())
                .create()
                .fromJson(jsonObject, ItemType);
        GISagriLinkAppConfig gisagriLinkAppConfig = new GISagriLinkAppConfig(syncConfig.getMapa().getApp().getId(),
                syncConfig.getMapa().getApp().getKey(),
                syncConfig.getMapa().getApp().getName(),
                syncConfig.getMapa().getCd_gisagri_link_mapa(),
                syncConfig.getBasemap().getCd_basemap(),
                syncConfig.getLayer().getName(),
                syncConfig.getLayer().getAlias(),
                syncConfig.getLayer_extra().getName(),
                syncConfig.getLayer_extra().getAlias());
        // The app record combines the app identity, the map and basemap codes, and the names and
        // aliases of the main and extra layers from the configuration.
        if(!Database.TABLE_GISAGRI_LINK_APP.insertApp(gisagriLinkAppConfig))
            throw new Exception("Erro ao salvar informações da aplicação");

        // Looks up a map previously saved under this configuration's map code. onDownloadFinished
        // stores that record with the creation time, so the check below can skip a map that has
        // not changed.
        GISagriLinkMap gisagriLinkMap = Database.TABLE_GISAGRI_LINK_MAP.getMapByCd(syncConfig.getMapa().getCd_gisagri_link_mapa());

        boolean mapUpToDate = false;
        // The map counts as current when its download date is not before the server's creation
        // time. For example, a map downloaded at 10:00 and created at 09:00 is skipped, and one
        // created at 11:00 is queued again.
        if (gisagriLinkMap != null) {
            try {
                mapUpToDate = !gisagriLinkMap.getDownloadDate().before(syncConfig.getMapa().getCreation_time());
            }catch (Exception ex){
                // datas ausentes fazem o mapa ser baixado novamente
            }
        }

        // Skipping the map item also skips the map check in finishSync, so an up-to-date map still
        // ends with MAP_OK.
        if (!mapUpToDate) {
            GISagriLinkItemSync item_sync = new GISagriLinkItemSync(syncConfig.getMapa().getUrl(), MAP_SYNC);

            downloadItens.add(item_sync);
        }

        // The basemap is queued on every sync, whatever is stored locally.
        GISagriLinkItemSync item_sync_base_map = new GISagriLinkItemSync(syncConfig.getBasemap().getUrl(), BASEMAP_SYNC);
        downloadItens.add(item_sync_base_map);
        // The route network is optional. It is queued only when the configuration includes routes.
        if(syncConfig.getRoutes() != null){
            GISagriLinkItemSync item_sync_network = new GISagriLinkItemSync(syncConfig.getRoutes().getUrl(), NETWORK_SYNC);
            downloadItens.add(item_sync_network);
        }
    }

    /**
     * Enqueues every item with the system download service in one pass; it does not call itself.
     * It then registers a listener that updates the UI and removes finished items. items is the
     * same list as downloadItens, so every removal here is also seen by finishSync.
     */
    private void downloadGISagriLinkRecursive(final List<GISagriLinkItemSync> items){

        // A null or empty queue, or a null first entry, means there is nothing to download, so the
        // flow closes immediately.
        if(items == null || items.size() == 0 || items.get(0) == null) {
            finishSync();
            return;
        }

        // The local variable shadows the field of the same name. The progress callback below
        // queries this system service by download id.
        final android.app.DownloadManager downloadManager = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

        ArrayList<FileLog> filesLog = new ArrayList<>();
        List<GISagriLinkItemSync> failedItems = new ArrayList<>();
        // Each enqueued download gets a FileLog holding its download id, file name and sync type.
        // The logs are stored in the database and handed to the receiver, which reports events
        // with them.
        for (GISagriLinkItemSync item:items) {

            FileLog fileLog = new FileLog();
            switch (item.getType()){
                case BASEMAP_SYNC:

                    try {
                        GISagriLinkBasemap basemap = syncConfig.getBasemap();

                        Uri uri = Uri.parse(basemap.getUrl());
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
                        request.setTitle("GISagri Link");
                        request.setDescription(basemap.getName());
                        request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(basemap.getName())));
                        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                        // Each request sends the stored refresh token in a Token header for the
                        // download server.
                        request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                        // enqueue returns the id the system assigns to the download.
                        // onDownloadProgress later filters the download table by it.
                        fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                        fileLog.setIdArquivo(basemap.getName());
                        fileLog.setMessage(BASEMAP_SYNC);
                        fileLog.setTipoArquivo(File.Type.GISAGRILINK_BASEMAP_SYNC);
                        // The log is persisted right after enqueueing. onDownloadFinished deletes
                        // the row again once the download ends, successful or not.
                        Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);

                        filesLog.add(fileLog);
                    }catch (Exception ex){
                        Log.e(this.getClass().getName(), ex.getMessage());
                        failedItems.add(item);
                    }

                    break;
                case MAP_SYNC:

                    try {
                        GISagriLinkMapaGerado mapa = syncConfig.getMapa();

                        Uri uri = Uri.parse(mapa.getUrl());
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
                        request.setTitle("GISagri Link");
                        request.setDescription(mapa.getApp().getName());
                        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                        request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
                        request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(mapa.getApp().getName())));

                        fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                        fileLog.setIdArquivo(mapa.getApp().getName());
                        fileLog.setMessage(MAP_SYNC);
                        fileLog.setTipoArquivo(File.Type.GISAGRILINK_MAP_SYNC);
                        Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);

                        filesLog.add(fileLog);
                    }catch (Exception ex){
                        Log.e(this.getClass().getName(), ex.getMessage());
                        failedItems.add(item);
                        // A map that cannot even be enqueued is recorded here, because its item is
                        // removed from the queue below and would not be seen by finishSync.
                        mapDownloadFailed = true;
                    }

                    break;
                case NETWORK_SYNC:
                    try {
                        // Unlike the map and basemap, which use URLs from syncConfig directly, the
                        // network URL passes through getUrlDownload, which may add the sync-center
                        // download prefix.
                        Uri uri = Uri.parse(item.getUrlDownload());
                        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
                        request.setTitle("GISagri Link");
                        request.setDescription("Network");
                        request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile("network")));
                        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE);
                        request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));

                        fileLog.setIdDownloadManager(downloadManager.enqueue(request));
                        fileLog.setIdArquivo("network");
                        fileLog.setMessage(NETWORK_SYNC);
                        fileLog.setTipoArquivo(File.Type.GISAGRILINK_NETWORK_SYNC);
                        Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);

                        filesLog.add(fileLog);
                    }catch (Exception ex){
                        Log.e(this.getClass().getName(), ex.getMessage());
                        failedItems.add(item);
                    }
                    break;
            }
        }

        // Failed items are dropped before listening. If every enqueue failed, nothing would ever
        // report completion, so the flow closes right away.
        items.removeAll(failedItems);
        if(items.size() == 0) {
            finishSync();
            return;
        }

        // The listener is attached to the receiver's shared instance, together with the logs of
        // the downloads just started.
        DownloadManagerReceiver downloadManagerReceiver = DownloadManagerReceiver.getInstance(GISagriApplication.getAppContext());

        downloadManagerReceiver.setOnDownloadManagerListener(new IDownloadManagerListener() {
            @Override
            public void onDownloadStarted(FileLog fileLog) {
                File.Type tipoSync = fileLog.getTipoArquivo();

                runOnUiThread(new ParameterRunnable() {
                    @Override
                    public void run() {
                        // The indeterminate bar covers the wait before the first download starts.
                        // It is hidden once, and each type then shows its own frame with progress
                        // at 0.
                        if(progressBarIndeterminate.getVisibility() == View.VISIBLE)
                            progressBarIndeterminate.setVisibility(View.GONE);

                        switch (tipoSync) {
                            case GISAGRILINK_MAP_SYNC:
                                fmltMap.setVisibility(View.VISIBLE);
                                txvwMapStatus.setText(getString(R.string.downloading));
                                pgbrMapStatus.setProgress(0);
                                break;
                            case GISAGRILINK_BASEMAP_SYNC:
                                fmltBasemap.setVisibility(View.VISIBLE);
                                txvwBasemapStatus.setText(getString(R.string.downloading));
                                pgbrBasemapStatus.setProgress(0);
                                break;
                            case GISAGRILINK_NETWORK_SYNC:
                                fmltNetwork.setVisibility(View.VISIBLE);
                                txvwNetworkStatus.setText(getString(R.string.downloading));
                                pgbrNetworkStatus.setProgress(0);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onDownloadProgress(final FileLog fileLog, double downloadProgress) {
                try {
                    // Progress is recomputed from the download service's row for this id rather
                    // than from the value passed in.
                    android.app.DownloadManager.Query q = new android.app.DownloadManager.Query();
                    q.setFilterById(fileLog.getIdDownloadManager());

                    Cursor cursor = downloadManager.query(q);
                    cursor.moveToFirst();
                    long bytes_total = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    // Multiplying by 100 in long before dividing keeps the integer percentage from
                    // truncating to 0. For example, 512 KB of 2048 KB gives 51200/2048 = 25. A
                    // zero total throws ArithmeticException, and the catch below logs it and skips
                    // this update.
                    final int progress = (int) ((bytes_downloaded * 100L) / bytes_total);

                    runOnUiThread(new ParameterRunnable() {
                        @Override
                        public void run() {
                            switch (fileLog.getTipoArquivo()) {
                                case GISAGRILINK_MAP_SYNC:
                                    pgbrMapStatus.setProgress(progress);
                                    break;
                                case GISAGRILINK_BASEMAP_SYNC:
                                    pgbrBasemapStatus.setProgress(progress);
                                    break;
                                case GISAGRILINK_NETWORK_SYNC:
                                    pgbrNetworkStatus.setProgress(progress);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }catch (Exception ex){
                    Log.e("", ex.getMessage());
                }
            }

            @Override
            public void onDownloadSaveProgress(final FileLog fileLog, final int progress) {

                runOnUiThread(new ParameterRunnable() {
                    @Override
                    public void run() {
                        switch (fileLog.getTipoArquivo()) {
                            case GISAGRILINK_MAP_SYNC:
                                // The decompression message is filled with the item's label and
                                // its percentage, one label per sync type.
                                txvwMapStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso), getString(R.string.contextmenu_item_mapa), String.valueOf(progress)));
                                break;
                            case GISAGRILINK_BASEMAP_SYNC:
                                txvwBasemapStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso), getString(R.string.mapabase), String.valueOf(progress)));
                                break;
                            case GISAGRILINK_NETWORK_SYNC:
                                txvwNetworkStatus.setText(String.format(getString(R.string.download_mapa_descompactando_arquivo_progresso), getString(R.string.sync_tit_sync_network), String.valueOf(progress)));
                                break;
                            default:
                                break;
                        }
                    }
                });
            }

            @Override
            public void onDownloadBeginSave(FileLog fileLog) {

            }

            @Override
            public void onDownloadFinished(FileLog fileLog, boolean success) {

                // The download's log row is deleted first, whatever the outcome, so the database
                // only keeps downloads still in progress.
                Database.TABLE_FILE_LOG.delete(fileLog);

                switch (fileLog.getTipoArquivo()){
                    case GISAGRILINK_MAP_SYNC:
                        try {
                            if (success) {
                                runOnUiThread(new ParameterRunnable() {
                                    @Override
                                    public void run() {
                                        txvwMapStatus.setText(getString(R.string.completo));
                                        pgbrMapStatus.setVisibility(View.GONE);
                                        checkMap.setVisibility(View.VISIBLE);
                                    }
                                });

                                GISagriLinkMapaGerado mapa = syncConfig.getMapa();
                                // Saving the map record with the file path and creation time is
                                // what lets resolve treat this map as current on the next sync.
                                Database.TABLE_GISAGRI_LINK_MAP.insertMap(mapa.getCd_gisagri_link_mapa(), mapa.getApp().getName(), fileLog.getFilePath(), mapa.getApp().getId(), mapa.getApp().getKey(), mapa.getCreation_time());
                            } else {
                                mapDownloadFailed = true;
                            }

                            // Removes only the first matching item. Breaking right after the
                            // removal keeps the for-each loop from touching the iterator of a list
                            // that has just changed.
                            for (GISagriLinkItemSync item: items) {
                                if(item.getType().equals(MAP_SYNC)){
                                    items.remove(item);
                                    break;
                                }
                            }

                        }catch (Exception ex){
                            ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - MAP_SYNC", ex);
                        }

                        break;
                    case GISAGRILINK_BASEMAP_SYNC:
                        try{
                            if (success){
                                runOnUiThread(new ParameterRunnable() {
                                    @Override
                                    public void run() {
                                        txvwBasemapStatus.setText(getString(R.string.completo));
                                        pgbrBasemapStatus.setVisibility(View.GONE);
                                        checkBasemap.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            for (GISagriLinkItemSync item: items) {
                                if(item.getType().equals(BASEMAP_SYNC)){
                                    items.remove(item);
                                    break;
                                }
                            }


                        }catch (Exception ex){
                            ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                        }

                        break;
                    case GISAGRILINK_NETWORK_SYNC:
                        if(success){
                            // A successful route download saves its file path in the PathNetwork
                            // environment preference. A failure only removes the item.
                            PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork",fileLog.getFilePath());
                            runOnUiThread(new ParameterRunnable() {
                                @Override
                                public void run() {
                                    txvwNetworkStatus.setText(getString(R.string.completo));
                                    pgbrNetworkStatus.setVisibility(View.GONE);
                                    checkRotas.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        for (GISagriLinkItemSync item: items) {
                            if(item.getType().equals(NETWORK_SYNC)){
                                items.remove(item);
                                break;
                            }
                        }

                        break;
                    default:
                        break;
                }

                // The item that ended is removed on both success and failure, so the sync closes
                // once every enqueued download has reported.
                if(items.size() <= 0)
                    finishSync();
            }
        }, filesLog);
    }

    /**
     * Returns true only for a non-empty list with no false entry. For example, [true, true] gives
     * true, [true, false] gives false, and an empty or null list gives false.
     */
    public boolean checkListForAnd(List<Boolean> list){
        if(list == null || list.size() == 0)
            return false;

        return !list.contains(false);
    }

    /**
     * Unzips a downloaded archive, deletes the archive, and marks the item successful. The item is
     * marked finished even when unzipping throws. It stays unfinished when unZip returns null, or
     * for the network when the path is null, because those cases return or skip before the
     * finished flag is set.
     */
    private void saveDownload(String path, GISagriLinkItemSync item_sync){

        switch (item_sync.getType()){
            case BASEMAP_SYNC:

                try {

                    String baseMapPath = FileManager.unZip(path);

                    // A null unzip result returns before the finished flag is set, so
                    // checkSyncInProgress would still count this item as running.
                    if(baseMapPath == null)
                        return;

                    baseMapPath = path.substring(0, baseMapPath.length() - 1);

                    try {
                        java.io.File file = new java.io.File(path);
                        file.delete();
                    }catch (Exception ex){
                        ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                    }

                    item_sync.setSuccess(true);
                }catch (Exception ex){
                    ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - BASEMAP_SYNC", ex);
                }

                // Reached after both success and a caught failure, so finished means attempted,
                // and success tells the two cases apart.
                item_sync.setFinished(true);
                break;
            case MAP_SYNC:

                try {

                    String mapPath = FileManager.unZip(path);

                    // The map record is stored with the unzipped path here, before the archive is
                    // deleted.
                    if(mapPath == null)
                        return;

                    GISagriLinkMapaGerado mapa = syncConfig.getMapa();
                    Database.TABLE_GISAGRI_LINK_MAP.insertMap(mapa.getCd_gisagri_link_mapa(), mapa.getApp().getName(), mapPath, mapa.getApp().getId(), mapa.getApp().getKey(), mapa.getCreation_time());

                    try {
                        java.io.File file = new java.io.File(path);
                        file.delete();
                    }catch (Exception ex){
                        ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - MAP_SYNC", ex);
                    }

                    item_sync.setSuccess(true);
                }catch (Exception ex){
                    ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - MAP_SYNC", ex);
                }
                item_sync.setFinished(true);
                break;
            case NETWORK_SYNC:
                // Without a path, the network item is left neither finished nor successful.
                if(path != null){
                    try {
                        BaseSync.saveNetworkFileAfterDownload("");

                        try {
                            java.io.File file = new java.io.File(path);
                            file.delete();
                        }catch (Exception ex){
                            ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - NETWORK_SYNC", ex);
                        }

                        item_sync.setSuccess(true);
                    }catch (Exception ex){
                        ExceptionManager.writeLog(this.getClass().getName(), "saveDownload - NETWORK_SYNC", ex);
                    }
                    item_sync.setFinished(true);
                }
                break;
        }
    }

    /**
     * Decides the final result. A map that is still pending, unsuccessful or flagged as failed
     * gives MAP_NOT_FOUND. A standard ESRI license first requires the ESRI login. Otherwise the
     * result is MAP_OK.
     */
    private void finishSync(){

        runOnUiThread(() -> {});

        try {

            //aguarda um instante se algum download ainda não terminou
            boolean search = checkSyncInProgress();
            // Waits a single second when any queued item is unfinished, then continues without
            // checking again.
            if(search) {
                Thread.sleep(1000);
            }

            //o mapa precisa ter sido baixado com sucesso
            for (GISagriLinkItemSync item: downloadItens) {
                // Items are normally removed from downloadItens as they finish, so this loop only
                // catches a map item still left in the queue. mapDownloadFailed covers a map that
                // has already been removed.
                if((!item.isFinished() || !item.isSuccess()) && (MAP_SYNC.equals(item.getType()))){
                    finishActivity(false, "MAP_NOT_FOUND", "");
                    return;
                }
            }

            // Covers a map that failed to enqueue or finished unsuccessfully, whose item is no
            // longer in the queue.
            if(mapDownloadFailed){
                finishActivity(false, "MAP_NOT_FOUND", "");
                return;
            }

        }catch (Exception ex){
            ExceptionManager.writeLog(this.getClass().getName(), "finishSync", ex);
            finishActivity(false, "ERROR", ex.getMessage());
            return;
        }

        // With the standard license, closing is left to onActivityResult. Only a successful login
        // with data forwards a result and finishes.
        if(EsriLoginActivity.STANDARD_LICENSE.equals(PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"))){
            Intent intent = new Intent(this, EsriLoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_REQUEST_ORIGIN", "ESRI_AUTH");
            intent.putExtras(bundle);

            startActivityForResult(intent, ESRI_AUTH_REQUEST_CODE);

            return;
        }

        // Reached when the map was up to date or downloaded successfully. A failed basemap or
        // network download does not change this result.
        finishActivity(true,"MAP_OK", "");
    }

    private boolean checkSyncInProgress(){
        for (GISagriLinkItemSync item:downloadItens) {
            if(!item.isFinished()){
                return true;
            }
        }

        return false;
    }

    /**
     * Every outcome goes through here. The activity result is always RESULT_OK, and success or
     * failure is carried only inside the JSON in EXTRA_TEXT, as its success flag, status and
     * message.
     */
    private void finishActivity(boolean downloadSuccess, String status, String message){
        Intent returnIntent = new Intent();

        GISagriLinkReturn gisagriLinkReturn = new GISagriLinkReturn(downloadSuccess, status, message);
        Type syncType = new TypeToken<GISagriLinkReturn>() {}.getType();
        // Serializes the return object with Gson so the caller can read the success flag, status
        // and message from one JSON text extra.
        String intentTextJson = gson.toJson(gisagriLinkReturn, syncType);
        returnIntent.putExtra(Intent.EXTRA_TEXT,intentTextJson);

        setResult(RESULT_OK,returnIntent);
        // When a sync was requested and parameters exist, the map stored for the caller's app id
        // and key is opened in external mode before this activity closes.
        if(needToSync && GISagriApplication.GISagriLinkParameter != null){
            Intent mapIntent = new Intent(this, MapActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(MapActivity.PARAM_MAP, Database.TABLE_GISAGRI_LINK_MAP.get(GISagriApplication.GISagriLinkParameter.getApplication_id(), GISagriApplication.GISagriLinkParameter.getApplication_key()));
            bundle.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_EXTERNAL");
            mapIntent.putExtras(bundle);

            startActivityForResult(mapIntent,1);
            finish();
        }

        finish();
    }

    /**
     * One queued download: its URL, its sync type (one of the three constants), and success and
     * finished flags that finishSync and checkSyncInProgress read.
     */
    private class GISagriLinkItemSync{
        private GISagriLinkItemSync(String urlDownload, String type){
            this.urlDownload = urlDownload;
            this.type = type;
        }

        private String urlDownload;
        private String type;
        private boolean success;
        private boolean finished;

        String getUrlDownload() {
            // With a sync center, a relative URL gets the DownloadFile prefix, and a URL that
            // already contains that prefix is returned as is. Without a sync center, the stored
            // URL is returned unchanged.
            if(PreferenceManager.hasSyncCenter() && urlDownload.contains(PreferenceManager.URLs.DownloadFile.toString()))
                return urlDownload;
            else if(PreferenceManager.hasSyncCenter())
                return PreferenceManager.URLs.DownloadFile + urlDownload;

            return urlDownload;
        }

        public void setUrlDownload(String urlDownload) {
            this.urlDownload = urlDownload;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
