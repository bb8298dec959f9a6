/*
 * Downloads an offline editable geodatabase for each edit group and later syncs those geodatabases
 * in both directions with their feature services, one group at a time. Both passes start with
 * createSyncTask, which probes the group's service URL, may fetch a credential from an auth
 * endpoint, builds and loads a GeodatabaseSyncTask and then runs a step-specific runnable. Each
 * group's completion callback calls the entry method again with the next index, and the chain ends
 * when the index passes the end of the list. The sync task, the static progress dialog and the
 * fetched token or basic key are shared fields reused from group to group. Per-group outcomes are
 * appended to the finish runnable's value list before it runs.
 */
package br.evvotec.gisagri.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.SyncCenterAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;
import br.evvotec.gisagri.utils.SharedPrefsEditaveisUtil;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureServiceInfo;
import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask;
import com.esri.arcgisruntime.tasks.geodatabase.SyncGeodatabaseJob;
import com.esri.arcgisruntime.tasks.geodatabase.SyncGeodatabaseParameters;
import com.esri.arcgisruntime.tasks.geodatabase.SyncLayerOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class EditSync {

    /**
     * Token read from the auth endpoint when it answers in TOKEN mode; it stays set for later
     * groups and is used only when no environment user and password exist.
     */
    private String AGSToken;
    private boolean showDialog = true;
    private ParameterRunnable actionOnFinish;
    private Context context;
    /**
     * Static, so every instance shows and dismisses the same progress dialog; a new one replaces
     * the previous reference.
     */
    static ProgressDialog dialog;
    private String mode;
    /**
     * Encoded user:password key read from the auth endpoint in BASIC mode, decoded in
     * onPostExecute when neither environment credentials nor a token exist.
     */
    private String basicAuthKey;
    /**
     * Rebuilt by createSyncTask for each group, so the listeners and jobs of the current step must
     * use it before the next group replaces it.
     */
    private GeodatabaseSyncTask gdbSyncTask;
    protected static String OFFLINE_FILE_EXTENSION = ".geodatabase";

    public EditSync(Context context, ParameterRunnable actionOnFinish, boolean showDialog) {
        this.context = context;
        this.actionOnFinish = actionOnFinish;
        this.showDialog = showDialog;
    }

    /**
     * Created without an explicit Looper, so it posts to the thread that constructed this object;
     * callbacks on other threads can toast through it.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String aResponse = (String) msg.obj;
            Toast.makeText(context, aResponse, Toast.LENGTH_LONG).show();
        }
    };

    /** With the dialog shown, closes it and toasts the message. */
    private void dismissWithMessage(int messageId) {
        // When the dialog is off, no toast is shown either, so failures go silent in that mode.
        if (showDialog) {
            dialog.dismiss();
            Message msg = new Message();
            msg.obj = GISagriApplication.getAppContext().getResources().getString(messageId);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Entry point that walks the groups one at a time: each group, once its generation succeeds or
     * fails or no map is found, calls this again with position + 1, so the chain ends through the
     * guard below.
     */
    public void doCreateGeodatabases(final int positionToSync, final List<GrupoEdicao> grupoEdicoes) {
        // Stops once the index passes the last element: with 3 groups, position 3 is greater than
        // 2 and ends the chain, as does a null entry at that index.
        if (grupoEdicoes == null || grupoEdicoes.size() == 0 ||
                positionToSync > (grupoEdicoes.size() - 1) || grupoEdicoes.get(positionToSync) == null)
        {
            // The dialog is dismissed only when a finish action exists; the finish action then
            // reads the accumulated results.
            if (actionOnFinish != null) {
                if (dialog != null)
                    dialog.dismiss();
                actionOnFinish.run();
            }
            return;
        }

        int size = grupoEdicoes.size();
        final GrupoEdicao grp = grupoEdicoes.get(positionToSync);

        downloadData(grp, positionToSync, size, grupoEdicoes);
    }

    /**
     * Called from the background probe in createSyncTask when the service GET throws, on that
     * worker thread.
     */
    private EditSyncFailListener onEditSyncFailListener;

    public void setOnEditSyncFailListener(EditSyncFailListener onEditSyncFailListener) {
        this.onEditSyncFailListener = onEditSyncFailListener;
    }

    public interface EditSyncFailListener {
        void onFail();
    }

    private void downloadData(final GrupoEdicao grp, final int position, final int totalItems, final List<GrupoEdicao> grupoEdicoes) {
        // Position is zero-based, so the first of 3 groups shows "1" and "3".
        String msg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_msg_download_geodatabase), "" + (position + 1), "" + totalItems);

        // Any earlier dialog is dismissed first so that only one stays on screen between groups.
        if (showDialog) {
            if (dialog != null)
                dialog.dismiss();
            dialog = ProgressDialog.show(context, GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_tit_download_geodatabase), msg);
            dialog.show();
        }

        Runnable doSyncTask = new Runnable() {
            @Override
            public void run() {
                // Runs after createSyncTask has loaded the task; a second done-loading listener is
                // added and loadAsync called again, and the feature service info is read inside
                // it.
                gdbSyncTask.addDoneLoadingListener(() -> {
                    ArcGISFeatureServiceInfo aGSFeatureServiceInfo = gdbSyncTask.getFeatureServiceInfo();
                    // checking if one-way or two-way feature service
                    if (aGSFeatureServiceInfo == null || !aGSFeatureServiceInfo.isSyncEnabled()) {
                        // A service that cannot be read or does not allow sync records false and
                        // moves straight on to the next group.
                        dismissWithMessage(R.string.edit_sync_error_get_infos);

                        // Adiciona o resultado nos resultados do sync
                        addResults(false);
                        doCreateGeodatabases(position + 1, grupoEdicoes);
                    } else {
                        try {
                            // Obtem os mapas baixados do tipo MAPA.
                            List<GISagriMap> maps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);

                            // Montando um envelope com o resultado da união dos mapas
                            if (maps != null && maps.size() > 0) {

                                Envelope extent = null;

                                List<Geometry> geometryList = new ArrayList<>();
                                for (GISagriMap m : maps) {
                                    // Collects the envelope of every downloaded map of type MAPA
                                    // so one extent can cover them all.
                                    geometryList.add(m.getExtent().getEnvelope());
                                }

                                // The union's extent is the bounding box of all maps; extents
                                // (0,0)-(10,10) and (5,5)-(20,15) give (0,0)-(20,15).
                                extent = GeometryEngine.union(geometryList).getExtent();

                                // Success is recorded before generation starts; a later generation
                                // failure adds no other result.
                                addResults(true);
                                createGeodatabase(grp, position, grupoEdicoes, extent, SpatialReference.create(102100));
                            } else {
                                // No downloaded maps means there is no extent to request, so the
                                // group fails and the chain continues.
                                dismissWithMessage(R.string.edit_sync_error_get_infos);
                                addResults(false);
                                doCreateGeodatabases(position + 1, grupoEdicoes);
                            }
                        } catch (Exception e) {

                            // An exception here records false and logs it, but does not call
                            // doCreateGeodatabases.
                            dismissWithMessage(R.string.edit_sync_error_get_infos);

                            addResults(false);
                            ExceptionManager.writeLog(getClass().getName(), "downloadData", e);
                        }
                    }
                });

                // Loading Geodatabase Task Async
                gdbSyncTask.loadAsync();
            }
        };

        GrupoEdicao grupoEdicao = grp;
        // The runnable above runs only once the sync task for this group's service URL has
        // finished loading.
        createSyncTask(grupoEdicao.getUrlFService(), doSyncTask);
    }

    /**
     * Appends one outcome per handled group to the finish runnable's value list, creating the list
     * on first use; with no finish runnable nothing is kept.
     */
    private void addResults(boolean result) {
        if (actionOnFinish != null) {

            if (actionOnFinish.getValores() == null)
                actionOnFinish.setValores(new ArrayList<>());

            // Order follows the groups: if the first succeeds and the second has no maps, the list
            // starts [true, false].
            actionOnFinish.getValores().add(result);
        }
    }

    /**
     * Probes and authenticates on a pool thread, then builds the sync task in onPostExecute on the
     * UI thread and runs the given runnable when loading finishes.
     */
    private void createSyncTask(final String url, final Runnable actionOnFinish) {
        AsyncTask<Void, Integer, Void> aProgress = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... unused) {

                // Requests the service description as JSON to check that the URL answers.
                String qryTest = url + "?f=pjson";
                try {
                    String retGet = RestConnectionManager.AGSGetRequest(qryTest, null, false);
                    // A non-null answer ends the background step at once, so the auth endpoint is
                    // consulted only when the probe returns null.
                    if (retGet != null) {
                        return null;
                    }
                } catch (Exception ex) {
                    ExceptionManager.writeLog("EditSync", "createSyncTask > doInBackground", ex);
                    // On an exception the fail listener is told, yet onPostExecute still runs and
                    // builds the task.
                    if (onEditSyncFailListener != null)
                        onEditSyncFailListener.onFail();

                    return null;
                }

                // The auth endpoint URL comes from API preferences; empty or missing skips token
                // and key retrieval.
                String urlAuth = PreferenceManager.getInstance().getApiPreferences("UrlAGSAuthentication");

                if (urlAuth != null && !urlAuth.equals("")) {

                    try {
                        // The device's Wi-Fi IP is sent as the "ip" field of the POST body.
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                        JSONObject jsonParam = new JSONObject();
                        jsonParam.accumulate("ip", ip);

                        String retPost = RestConnectionManager.POST(urlAuth, jsonParam);

                        JSONObject jsonObj = new JSONObject(retPost);
                        // Only a successful reply with a non-empty "obj" is read; its mode selects
                        // whether a basic key or a token is stored.
                        if (jsonObj.getBoolean("success") && jsonObj.getString("obj") != null && !jsonObj.getString("obj").equals("")) {
                            if ("BASIC".equals(jsonObj.getJSONObject("obj").getString("mode")))
                                basicAuthKey = jsonObj.getJSONObject("obj").getJSONObject("credential").getString("key");
                            else if ("TOKEN".equals(jsonObj.getJSONObject("obj").getString("mode"))) {
                                AGSToken = jsonObj.getJSONObject("obj").getJSONObject("credential").getString("token");
                            }
                        }
                    } catch (Exception ex) {
                        ExceptionManager.writeLog("EditSync", "createSyncTask", ex);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                try {
                    // Creating Geodatabase Synchronization Task
                    gdbSyncTask = new GeodatabaseSyncTask(url);

                    Credential credential = null;
                    String user = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_USER");
                    String pass = PreferenceManager.getInstance().getEnvironmentPreference("EDIT_PWD");

                    // Environment user and password take precedence; a stored credential JSON is
                    // used as an OAuth credential only when it is non-empty and internal auth is
                    // off.
                    if (user != null && !user.isEmpty() && pass != null && !pass.isEmpty()) {
                        String credentialJsonString = SharedPrefsEditaveisUtil.getCredentialJson();
                        if (credentialJsonString.isEmpty() || SharedPrefsEditaveisUtil.isInternalAuth()) {
                            credential = new UserCredential(user, pass);
                        } else {
                            credential = OAuthTokenCredential.fromJson(credentialJsonString);
                        }
                    } else if (AGSToken != null) {
                        credential = UserCredential.createFromToken(AGSToken, "requestip");
                    } else if (basicAuthKey != null) {
                        byte[] asBytes = Base64.decode(basicAuthKey, Base64.DEFAULT);
                        String outcome = new String(asBytes, "UTF-8");
                        String[] usePass = outcome.split(":");
                        // Remove o dominio (DOMINIO\\usuario) do nome de usuario
                        String usf = usePass[0].contains("\\") ? usePass[0].split("\\\\")[1] : usePass[0];
                        credential = new UserCredential(usf, usePass[1]);
                    }

                    // If no branch matched, the credential stays null and is set as such.
                    gdbSyncTask.setCredential(credential);
                    // Adding a finishing listener to the loadTask
                    gdbSyncTask.addDoneLoadingListener(actionOnFinish);
                    // Loading Geodatabase Synchronization Task
                    gdbSyncTask.loadAsync();
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "doSyncBase", e);
                    // When building or loading setup throws, the runnable still runs so the
                    // caller's callback decides what happens next.
                    if (actionOnFinish != null)
                        actionOnFinish.run();
                }
            }
        };

        // Runs on the shared pool executor rather than the default serial one.
        aProgress.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Requests default generation parameters for the envelope, then starts a job writing the
     * geodatabase to a per-group file; the job's outcome advances the chain.
     */
    private void createGeodatabase(final GrupoEdicao grp, final int position, final List<GrupoEdicao> grupoEdicoes, Envelope envelope, SpatialReference sr) {
        try {
            // Stores the group's extent before generating; a failure here is only logged and
            // generation continues.
            Database.TABLE_GIS_GRP_EDIT_RUNTIME.updateGrupoEdtExtent(grp.getCdGrpEdit(), envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
        } catch (Exception e) {
            ExceptionManager.writeLog("EditSync", "createGeodatabase", e);
        }

        final ListenableFuture<GenerateGeodatabaseParameters> generateGeodatabaseParametersFuture = gdbSyncTask
                .createDefaultGenerateGeodatabaseParametersAsync(envelope);

        generateGeodatabaseParametersFuture.addDoneListener(() -> {
            try {
                GenerateGeodatabaseParameters generateGeodatabaseParameters = generateGeodatabaseParametersFuture.get();
                // Define the extent
                generateGeodatabaseParameters.setExtent(envelope);
                generateGeodatabaseParameters.setOutSpatialReference(SpatialReference.create(102100));
                generateGeodatabaseParameters.setReturnAttachments(true);

                // The file name is the group's name, so groups with the same name share one path.
                String geodatabaseFilePath = createGeodatabaseFilePath(grp.getNmGrpEdit());

                // create a job to generate a geodatabase
                final GenerateGeodatabaseJob geodatabaseJob = gdbSyncTask.generateGeodatabase(generateGeodatabaseParameters, geodatabaseFilePath);

                geodatabaseJob.addJobDoneListener(() -> {
                    if (geodatabaseJob.getStatus() == Job.Status.SUCCEEDED) {
                        // The saved path is keyed by group name and read back by doSyncAllInOne
                        // during sync.
                        PreferenceManager.getInstance().saveEditableGeodatabasePath(grp.getNmGrpEdit(), geodatabaseJob.getResult().getPath());
                        ((Activity) context).runOnUiThread(() -> {
                            doCreateGeodatabases(position + 1, grupoEdicoes);
                        });
                    } else {
                        // A failed generation is shown and the chain moves on to the next group;
                        // no further result is added.
                        Log.e("geodatabaseJob", geodatabaseJob.getError().getMessage());
                        // Failure is shown and the chain still moves to the next group on the UI
                        // thread.
                        dismissWithMessage(R.string.edit_sync_msg_error_dwl_geodb);
                        ((Activity) context).runOnUiThread(() -> {
                            doCreateGeodatabases(position + 1, grupoEdicoes);
                        });
                    }
                });

                // Only logs the job status name on each progress change.
                geodatabaseJob.addProgressChangedListener(() -> {
                    Log.d("SyncEdit", geodatabaseJob.getStatus().name());
                });

                geodatabaseJob.start();

            } catch (ExecutionException e) {
                // A failed parameter request also advances to the next group; an interrupt only
                // prints the trace.
                e.printStackTrace();
                dismissWithMessage(R.string.edit_sync_msg_error_dwl_geodb);
                doCreateGeodatabases(position + 1, grupoEdicoes);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Definir um caminho para o geodatabase criado
     *
     * @return geodatabaseFilePath
     */
    private String createGeodatabaseFilePath(String fileName) {
        // Builds <work folder>/Geodatabases/<name>.geodatabase, creating the Geodatabases folder
        // when it is missing.
        String currentWorkFolder = FileManager.getCurrentWorkFolderOnlyToRead();
        File geodatabaseFile = new File(currentWorkFolder, "Geodatabases");
        geodatabaseFile.mkdirs();
        return geodatabaseFile.getAbsolutePath() + File.separator + fileName + OFFLINE_FILE_EXTENSION;
    }

    /**
     * Second pass over the groups: syncs each saved geodatabase in turn, calling itself with
     * position + 1 after a successful sync.
     */
    public void doSyncGeodatabases(final int position, final List<GrupoEdicao> grupoEdicoes) {
        // Same end guard as doCreateGeodatabases, but the dialog is not dismissed here.
        if (grupoEdicoes == null || grupoEdicoes.size() == 0 ||
                position > (grupoEdicoes.size() - 1) || grupoEdicoes.get(position) == null) {
            if (actionOnFinish != null) {
                actionOnFinish.run();
            }
            return;
        }

        int totalItems = grupoEdicoes.size();
        GrupoEdicao grupoEdicao = grupoEdicoes.get(position);
        synchronize(grupoEdicao, position, totalItems, grupoEdicoes);
    }

    /**
     * Shows progress for this group, then loads a fresh sync task and runs the sync only if
     * loading succeeded.
     */
    private void synchronize(final GrupoEdicao grupoEdicao, final int position, final int totalItems,
                             final List<GrupoEdicao> grupoEdicoes) {
        String msg = String.format(GISagriApplication.getAppContext().getResources().getString(
                R.string.edit_sync_msg_sync_geodatabase),
                "" + (position + 1),
                "" + totalItems);
        // Unlike downloadData, an existing dialog is not dismissed before the new one is shown.
        if (showDialog) {
            dialog = ProgressDialog.show(context, GISagriApplication.getAppContext().getResources().
                    getString(R.string.edit_sync_tit_download_geodatabase), msg);
            dialog.show();
        }
        Runnable action = () -> {
            // A loaded task leads to the sync; any other state records false.
            if (gdbSyncTask.getLoadStatus() == LoadStatus.LOADED) {
                doSyncAllInOne(grupoEdicao, position, grupoEdicoes);
            } else if(gdbSyncTask.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                try {
                    addResults(false);
                    if (showDialog)
                        dialog.dismiss();
                    SyncCenterAdapter.hideLastHolderProgress();
                    ((Activity) context).runOnUiThread(() -> {
                        Toast.makeText(context, R.string.edit_sync_msg, Toast.LENGTH_LONG).show();
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                dismissWithMessage(R.string.edit_sync_msg_error_sync_geodb);
                addResults(false);
            }
        };
        createSyncTask(grupoEdicao.getUrlFService(), action);
    }

    /**
     * Opens the saved geodatabase, builds bidirectional sync parameters covering each of its
     * feature tables and runs the sync job.
     */
    private void doSyncAllInOne(final GrupoEdicao grupoEdicao, final int position, final List<GrupoEdicao> grupoEdicoes) {
        try {
            // Path written by createGeodatabase on successful generation, looked up by group name.
            String offlineFilePath = PreferenceManager.getInstance().getEditableGeodatabasePath(grupoEdicao.getNmGrpEdit());

            Geodatabase geodatabase = new Geodatabase(offlineFilePath);

            // Parameters are built only after the local geodatabase has loaded, since its tables
            // are needed.
            geodatabase.addDoneLoadingListener(() -> {
                SyncGeodatabaseParameters syncGdbParams = new SyncGeodatabaseParameters();
                syncGdbParams.setSyncDirection(SyncGeodatabaseParameters.SyncDirection.BIDIRECTIONAL);

                // get all geodatabase tables and layer ids to sync
                for (GeodatabaseFeatureTable geodatabaseFeatureTable : geodatabase.getGeodatabaseFeatureTables()) {
                    // Each table is matched to its service layer by id so that every table takes
                    // part in the sync.
                    long serviceLayerId = geodatabaseFeatureTable.getServiceLayerId();
                    SyncLayerOption syncLayerOption = new SyncLayerOption(serviceLayerId);
                    syncGdbParams.getLayerOptions().add(syncLayerOption);
                }

                // create job to sync the geodatabase
                final SyncGeodatabaseJob syncGdbJob = gdbSyncTask.syncGeodatabase(syncGdbParams, geodatabase);
                // The done listener is added right after start; the job's status decides success
                // or failure.
                syncGdbJob.start();

                syncGdbJob.addJobDoneListener(() -> {
                    // Success records true and moves to the next group on the UI thread.
                    if (syncGdbJob.getStatus() == Job.Status.SUCCEEDED) {
                        if (showDialog)
                            dialog.dismiss();

                        ((Activity) context).runOnUiThread(() -> {
                            addResults(true);
                            doSyncGeodatabases(position + 1, grupoEdicoes);
                        });
                    } else {
                        if (showDialog)
                            dialog.dismiss();
                        // Failure toasts through the handler and hides the last row's progress
                        // without moving to the next group.
                        Message msg1 = new Message();
                        msg1.obj = GISagriApplication.getAppContext().getResources().
                                getString(R.string.edit_sync_msg_error_dwl_geodb);
                        mHandler.sendMessage(msg1);
                        SyncCenterAdapter.hideLastHolderProgress();
                    }
                });
            });
            geodatabase.loadAsync();
        } catch (Exception ex) {
            // Errors opening or loading the geodatabase are logged and only close the dialog.
            ex.printStackTrace();
            if (showDialog)
                dialog.dismiss();
            ExceptionManager.writeLog(getClass().getName(), "doSyncAllInOne", ex);
        }
    }
}
