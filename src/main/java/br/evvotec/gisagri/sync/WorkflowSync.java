/*
 * Downloads the workflow database for the logged user, writes it into the work folder and stores
 * its path in preferences. It then reconciles workflow map records with a server list and
 * downloads changed maps through the system DownloadManager. The chain runs in this order:
 * startWorkflowSync, syncWorkflowMaps, syncMaps, followDownloadingStatus, finishWorkflowMapsSync.
 * The constructor must register the completion receiver before downloads start, and the finish
 * step unregisters it. Downloads are tied back to items because each request title is the item's
 * index in itemsToSync, which the receiver parses for saveDownload. The class also converts
 * answered form data into the JSON payloads used to start or complete workflow tasks.
 */
package br.evvotec.gisagri.sync;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.evvotec.gisagri.Exceptions.EvvotecHubException;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowProcesso;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.EvvotecHub.EvvotecHub;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;
import br.evvotec.gisagri.utils.questionBuilder.enums.TypeQuestion;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowSync {

    /**
     * Run on the UI thread once map sync ends, through a cast of context to Activity, so it only
     * runs when context is an Activity.
     */
    public ParameterRunnable actionOnFinish;
    /**
     * Used for dialogs, receiver registration and the DownloadManager service;
     * finishWorkflowMapsSync casts it to Activity.
     */
    public Context context;

    private ProgressDialog progressDlg;
    /**
     * Assigned only in syncMaps; the receiver, the polling thread and checkDownloadComplete query
     * through it, so they depend on syncMaps having run first.
     */
    private DownloadManager downloadManager;
    /**
     * Ids returned by enqueue, appended in the same order as itemsToSync.
     */
    private List<Long> downloadIds = new ArrayList<Long>();
    /**
     * Registered in the constructor and unregistered in finishWorkflowMapsSync.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Maps that need a download, built by syncWorkflowMaps; a map's position in this list is the
     * number used as its download title.
     */
    private List<WorkflowMapItemSync> itemsToSync;
    private ProgressDialog syncMapProgress;


    /**
     * Registration happens here, before any download is enqueued, so no completion broadcast from
     * syncMaps can be missed. The flags overload of registerReceiver exists from API 26 on.
     * RECEIVER_EXPORTED lets broadcasts sent from outside the app, such as DownloadManager's
     * completion, reach the receiver.
     */
    public WorkflowSync(Context context, ParameterRunnable actionOnFinish) {
        this.actionOnFinish = actionOnFinish;

        this.context = context;
        this.broadcastReceiver = createBroadcastReceiverToDownload();
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.registerReceiver(this.broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(this.broadcastReceiver, intentFilter);
        }
    }

    /**
     * Starts the whole sync chain. On success the chain continues into syncWorkflowMaps, and a
     * failure ends it with a toast.
     */
    public void startWorkflowSync(){

        String urlEvvotecHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_EVVOTEC_HUB");
        String cdEmpresa = PreferenceManager.getInstance().getEnvironmentPreference("EVVOTEC_HUB_CD_EMPRESA");

        // Without a hub URL or company code the method returns before any dialog or task, so
        // actionOnFinish is not run on this path.
        if (urlEvvotecHub == null || urlEvvotecHub.isEmpty() || cdEmpresa == null || cdEmpresa.isEmpty())
            return;

        String msg_sync_workflow = GISagriApplication.getAppContext().getResources().getString(R.string.label_workflow);
        String msg_sync_database_workflow = GISagriApplication.getAppContext().getResources().getString(R.string.msg_sync_check_database_workflow);
        String msg_sync_save_database_workflow = GISagriApplication.getAppContext().getResources().getString(R.string.msg_sync_save_database_workflow);

        final ProgressDialog dialog = ProgressUtil.downloadProgressDialog(context, msg_sync_database_workflow, msg_sync_workflow);
        final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(context, msg_sync_workflow, msg_sync_save_database_workflow);
        ProgressHandler toolHandler = new ProgressHandler(dialog);

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String mensagem = (String) msg.obj;
                Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
            }
        };

        // The task returns the exception instead of throwing it, so onPostExecute can report it on
        // the UI thread.
        AsyncTask<Void,Void,Exception> task = new AsyncTask<Void,Void,Exception>(){

            protected void onPreExecute(){
                unzipProgress.show();
            }
            @Override
            protected Exception doInBackground(Void... params) {

                try {
                    // The parsed value is not passed on, but a non-numeric company code makes this
                    // throw NumberFormatException, which ends the task and is shown as a toast
                    // with that class name.
                    int cd_empresa = Integer.parseInt(cdEmpresa);

                    EvvotecHub evvotecHub = new EvvotecHub();
                    byte[] content = evvotecHub.getWorkflowDatabase(context, GISagriApplication.getLoggedUser().getCdUsuario());

                    // A null download writes nothing and counts as success, so map sync still
                    // follows.
                    if(content != null) {
                        String workflowDirectoryPath = FileManager.getCurrentWorkFolderOnlyToRead() + "/workflow.db";
                        File workflowFile = new File(workflowDirectoryPath);
                        // Any previous workflow.db is removed first so the new file holds only the
                        // bytes just downloaded.
                        workflowFile.delete();
                        workflowFile.createNewFile();

                        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(workflowFile));
                        out.write(content, 0, content.length);
                        out.flush();
                        out.close();

                        // Runs before the database path preference is updated on the next line.
                        updateWorkflowProcessDefinitionStatus();

                        PreferenceManager.setWorkflowDbPath(workflowFile.getPath());
                    }

                } catch (Exception e) {
                    return e;
                }
                return null;
            }

            // Only the null-exception case reaches syncWorkflowMaps; on failure the maps are not
            // synced and actionOnFinish is not called.
            protected void onPostExecute(Exception e){
                unzipProgress.dismiss();
                if (e == null)
                    syncWorkflowMaps();
                else
                    Toast.makeText(context, e.getClass().getName(), Toast.LENGTH_SHORT).show();
            }
        };

        task.execute((Void)null);
    }

    /**
     * Blocks the calling thread through get() until the background download finishes. It returns
     * null on success and the caught exception otherwise, including when content was null and
     * nothing was written.
     */
    public Exception getMetadata(final int idGrupoUnidadeGestao) throws ExecutionException, InterruptedException {
        String WorkflowApiUrl = PreferenceManager.getInstance().getApiPreferences("SyncWorkflow");

        // A missing SyncWorkflow API address is reported as a returned EvvotecHubException, not
        // thrown.
        if (WorkflowApiUrl == null || WorkflowApiUrl.isEmpty() )
            return new EvvotecHubException();

        Exception result = new AsyncTask<Void,Void,Exception>(){
            @Override
            protected Exception doInBackground(Void... params) {

                try {
                    // When the group has unit codes the file is named per group; for example group
                    // 7 gives "7_workflow.db", otherwise "workflow.db".
                    int [] cds = Database.TABLE_CFG_UNIDADE_GESTAO.getCds(idGrupoUnidadeGestao);
                    EvvotecHub evvotecHub = new EvvotecHub();
                    byte[] content = evvotecHub.getWorkflowDatabase(context, GISagriApplication.getLoggedUser().getCdUsuario(),cds);

                    if(content != null) {
                        String fileName = (cds != null && cds.length > 0)
                                ? String.format("%d_workflow.db", idGrupoUnidadeGestao)
                                : "workflow.db";
                        String workflowFileName = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + fileName;
                        // Written through the DocumentFile tree rather than java.io.File. The
                        // stored path is still built from the read-only folder path plus the same
                        // file name.
                        DocumentFile workflowDirectory = FileManager.getCurrentWorkFolder();
                        DocumentFile workflowFile = workflowDirectory.findFile(fileName);
                        // An existing file with this name is deleted first so createFile can use
                        // the exact name instead of a suffixed variant.
                        if (workflowFile != null)
                            workflowFile.delete();
                        workflowFile = workflowDirectory.createFile(null, fileName);

                        OutputStream outputStream = GISagriApplication.getAppContext().getContentResolver().openOutputStream(workflowFile.getUri());
                        BufferedOutputStream out = new BufferedOutputStream(outputStream);

                        out.write(content);
                        out.flush();
                        out.close();

                        // The path is stored under the group id, and the edit status check runs
                        // after it here.
                        PreferenceManager.setWorkflowDbPath(idGrupoUnidadeGestao, workflowFileName);

                        updateWorkflowProcessDefinitionStatus();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                return null;
            }
        }.execute((Void)null).get();

        return result;
    }

    /**
     * Collects the ids of all process definitions, then loads the logged user's edits in the
     * "NOT_SUSPENDED" state. Each edit whose process id is no longer among those definitions is
     * passed to updateWorkflowEdicao with null. Errors are only logged, so callers see success
     * even if this step fails.
     */
    private void updateWorkflowProcessDefinitionStatus() {
        try {

            List<WorkflowProcessDefinition> listaProcessos = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList();
            List<String> keys = new ArrayList<>();

            for (WorkflowProcessDefinition processo: listaProcessos
            ) {
                keys.add(processo.getId());
            }

            List<WorkflowEdicao> processosEdicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(
                    GISagriApplication.getLoggedUser().getCdUsuario(),
                    "NOT_SUSPENDED",
                    false);

            for (WorkflowEdicao pe: processosEdicao
            ) {
                if (!keys.contains(pe.getProcessId())){

                    Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(pe, null);
                }
            }
        }catch (Exception e){
            ExceptionManager.writeLog("WorkflowSync", "updateWorkflowProcessDefinitionStatus",  e);
        }
    }

    /**
     * Runs on the UI thread to show the dialog, then fetches the server's map list in the
     * background. Before handing off to syncMaps it reconciles local map rows and fills
     * itemsToSync.
     */
    public void syncWorkflowMaps() {
        syncMapProgress = ProgressUtil.indeterminateUnzipProgressDialog(context,
                GISagriApplication.getAppContext().getString(R.string.workflow_sync_maps_tool_title),
                GISagriApplication.getAppContext().getString(R.string.workflow_sync_maps_tool_message));

        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

            private Exception exception;

            @Override
            protected void onPreExecute() {
                syncMapProgress.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = PreferenceManager.getInstance().getApiPreferences("UrlGISagriWorkflowMaps");
                    JSONObject jParamsObject = null;
                    // The request body carries cd_unidade_gestao only when the user has a positive
                    // management unit; otherwise null is posted.
                    if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                        jParamsObject = new JSONObject();
                        jParamsObject.accumulate("cd_unidade_gestao", GISagriApplication.getLoggedUser().getCdUnidadeGestao());
                    }

                    String content = RestConnectionManager.POST(url, jParamsObject);
                    // A null response changes nothing and leaves itemsToSync as it was. If it was
                    // never set, syncMaps finishes at once.
                    if (content != null) {
                        JSONObject jContent = new JSONObject(content);
                        // A response with success false becomes an exception carrying the server's
                        // message and takes the catch path below.
                        boolean success = jContent.getBoolean("success");
                        if (!success)
                            throw new Exception(jContent.getString("message"));

                        JSONArray jListaWorkflowMapJson = jContent.getJSONArray("obj");
                        itemsToSync = new LinkedList<>();
                        List<Long> cdWorkflowMapaSynchronized = new LinkedList<>();

                        for (int aInt = 0; aInt < jListaWorkflowMapJson.length(); aInt++) {

                            JSONObject jWorkflowMapItemJson = jListaWorkflowMapJson.getJSONObject(aInt);
                            WorkflowMapItemSync item = new WorkflowMapItemSync();

                            String idWorkflowMapa = jWorkflowMapItemJson.getString("ID_WORKFLOW_MAPA");
                            // The ISO "T" separator between date and time is replaced by a space
                            // before the string is parsed.
                            Date dataGeracao = UtilsDAO.parseDBStringToDate(jWorkflowMapItemJson.getString("DATA_GERACAO").replace("T", " "));

                            item.setIdWorkflowMapa(idWorkflowMapa);
                            item.setUrlDownload(jWorkflowMapItemJson.getString("DCR_URL_DOWNLOAD"));
                            item.setDataCriacao(dataGeracao);
                            item.setDcrLayer(jWorkflowMapItemJson.getString("DCR_LAYER"));
                            item.setDcrCampoPrincipal(jWorkflowMapItemJson.getString("DCR_CAMPO_PRINCIPAL"));

                            // Each entry of PROCESSES is a process key string and becomes a
                            // WorkflowProcesso with that key and a null filter.
                            JSONArray jWorkflowMapProcessesJsonArray = jWorkflowMapItemJson.getJSONArray("PROCESSES");
                            item.setProcessos(new LinkedList<WorkflowProcesso>());

                            for (int i = 0; i < jWorkflowMapProcessesJsonArray.length(); i++) {
                                WorkflowProcesso processo = new WorkflowProcesso();
                                processo.setProcessKey(jWorkflowMapProcessesJsonArray.getString(i));
                                processo.setFilter(null);

                                item.getProcessos().add(processo);
                            }

                            // A map with no local row is always queued. For an existing row, layer
                            // and main field are refreshed, its cd is kept from deletion, and
                            // process links are updated now. The row is queued only when its
                            // stored download date is before the server's generation date.
                            WorkflowMapa workflowMap = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa(idWorkflowMapa);
                            if (workflowMap == null) {
                                itemsToSync.add(item);
                            } else {
                                workflowMap.setDcrCampoPrincipal(item.getDcrCampoPrincipal());
                                workflowMap.setDcrLayer(item.getDcrLayer());

                                Database.TABLE_WORKFLOW_MAPA.updateWorkflowMapa(workflowMap);
                                cdWorkflowMapaSynchronized.add(workflowMap.getCdWorkflowMapa());

                                if (workflowMap.getDataDownload().before(dataGeracao))
                                    itemsToSync.add(item);

                                Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa(String.valueOf(workflowMap.getIdWorkflowMapa()), item.getProcessos());
                            }
                        }

                        // Every local map whose cd was not collected above is deleted, so local
                        // maps missing from the server list are removed. This step is skipped when
                        // the response was null or an exception occurred.
                        Database.TABLE_WORKFLOW_MAPA.deleteWorkflowMapasNotIn(cdWorkflowMapaSynchronized);
                    }
                } catch (Exception e) {
                    // The dialog is dismissed here because syncMaps, which normally dismisses it,
                    // is not reached on the failure path.
                    syncMapProgress.dismiss();
                    ExceptionManager.writeLog(getClass().getName(), "syncWorkflowMaps", e);
                    this.exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On failure the chain jumps to finishWorkflowMapsSync so the receiver is still
                // unregistered and actionOnFinish can run.
                if (this.exception != null) {
                    ExceptionManager.writeLog(getClass().getName(), "syncWorkflowMaps", exception);
                    finishWorkflowMapsSync();
                } else {
                    syncMaps();
                }
            }
        };
        task.execute((Void) null);
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread. It enqueues one download per item
     * and hands the ids to the polling thread.
     */
    private void syncMaps() {
        try {
            // With nothing to download this goes straight to finishWorkflowMapsSync, so
            // actionOnFinish still runs on this path.
            if (itemsToSync == null || itemsToSync.size() == 0) {
                finishWorkflowMapsSync();
                return;
            }

            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String fileName;
            String url;

            int downloadIndex = 0;
            for (WorkflowMapItemSync item: itemsToSync
                 ) {
                url = item.getUrlDownload();

                // Keeps the text after the last slash; for example "a/b/map.zip" gives "map.zip".
                // A URL without a slash gives lastIndexOf -1, so the whole URL is used.
                fileName = url.substring(url.lastIndexOf('/') + 1);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(fileName)));
                // The title is the item's index as text; for example the third item gets "2",
                // which the receiver parses back to read itemsToSync.get(2).
                request.setTitle(String.valueOf(downloadIndex++));
                downloadIds.add(downloadManager.enqueue(request));
            }

            followDownloadingStatus(downloadIds);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "downloadMaps", e);
        } finally {
            // Runs on both success and failure; the download progress dialog shown by
            // followDownloadingStatus is a separate dialog.
            if(syncMapProgress != null)
                syncMapProgress.dismiss();
        }
    }

    /**
     * Sum of the reported sizes of all tracked downloads. The worker thread adds to it and it is
     * not reset in this class.
     */
    long total_bytes = 0;
    /**
     * Overall percentage sent to the progress dialog, recomputed on each polling pass.
     */
    int sum_percent = 0;
    /**
     * Shows a determinate dialog, then on a worker thread first collects each download's total
     * size and then polls byte counts until every download ends. After that it calls
     * finishWorkflowMapsSync from that worker thread.
     */
    private void followDownloadingStatus(final List<Long> downloadId){

        progressDlg = new ProgressDialog(context);

        progressDlg.setMessage( context.getString(R.string.download_workflow_maps) );
        progressDlg.setIndeterminate(false);
        progressDlg.setMax(100);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setCancelable(false);
        progressDlg.show();

        // Created on the calling UI thread, so progress updates sent from the worker thread are
        // applied to the dialog on the UI thread.
        final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int percentage = (int)msg.obj;
                progressDlg.setProgress(percentage);
            }
        };

        new Thread(new Runnable(){
            @Override
            public void run() {
                DownloadManager.Query q;
                // One flag per download id, in the same order, set to true once that download
                // succeeds or fails.
                List<Boolean> finish = new ArrayList<>();
                for (int a = 0; a < downloadId.size(); a++){
                    finish.add(false);
                    q = new DownloadManager.Query();
                    q.setFilterById(downloadId.get(a));

                    Cursor cursor = null;
                    long total = -1;
                    // The total size reads -1 until the server has reported a length, so this
                    // spins until it is known; if the row is gone or the download failed the loop
                    // breaks and -1 is added to total_bytes.
                    while (total == -1){
                        if (cursor != null)
                            cursor.close();
                        cursor = downloadManager.query(q);
                        if(cursor.moveToFirst()) {
                            total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED)
                                break;
                        }
                        else
                            break;
                    }

                    // A failed or vanished download adds -1 here, since its size never became
                    // known.
                    total_bytes += total;
                    cursor.close();
                }



                // Polls with no pause until every download reports STATUS_SUCCESSFUL or
                // STATUS_FAILED; an empty
                // list counts as not complete.
                while ( !checkDownloadListComplete(finish) ) {

                    // Reset on every pass, so the value sent is the current overall percentage,
                    // not a running sum.
                    sum_percent = 0;
                    q = new DownloadManager.Query();
                    long bytes_downloaded = 0;
                    for (int a = 0; a < downloadId.size(); a++){
                        // The same Query object is reused, with its id filter replaced for each
                        // download.
                        q.setFilterById(downloadId.get(a));

                        Cursor cursor = downloadManager.query(q);
                        if(cursor.moveToFirst()) {
                            long downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            bytes_downloaded += downloaded;
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED){
                                finish.set(a, true);
                            }
                        }
                        cursor.close();
                    }

                    final long dl_progress = bytes_downloaded;
                    // Percentage of all bytes: with sizes 200 and 300 (total 500) and 100 and 150
                    // bytes done, this gives 250 * 100 / 500 = 50.
                    sum_percent += (int) ((dl_progress * 100 / total_bytes));

                    Message msg = new Message();
                    msg.obj = sum_percent;
                    mHandler.sendMessage(msg);
                }

                // Reached only after every flag is true, and runs on this worker thread.
                finishWorkflowMapsSync();
            }
        }).start();
    }

    /**
     * True only for a non-empty list with every flag true; for example [true, false] gives false
     * and an empty list gives false.
     */
    public boolean checkDownloadListComplete(List<Boolean> finish){
        if (finish == null || finish.size() == 0)
            return false;

        if (finish.contains(false))
            return false;

        return true;
    }

    /**
     * True when at least one item is not yet finished; false when itemsToSync is null.
     */
    private boolean checkSyncInProgress(){
        boolean syncInProgress = false;
        if (itemsToSync == null)
            return false;
        for (WorkflowMapItemSync item: itemsToSync
        ) {
            // Finished items are skipped only until the first unfinished one; from then on the
            // flag stays true.
            if( syncInProgress == false && item.isFinished() == true ){
                continue;
            }else {
                syncInProgress = true;
            }
        }
        return syncInProgress;
    }

    /**
     * Ends the map sync on any path. It broadcasts "updateSync" locally, dismisses the download
     * dialog, unregisters the receiver and runs actionOnFinish on the UI thread. An exception at
     * any step, including unregisterReceiver, is logged and skips the steps after it.
     */
    private void finishWorkflowMapsSync(){
        try {

            if(checkSyncInProgress()){
                // Waits one second only once when any item is unfinished, giving the receiver time
                // to save, then continues either way. This sleeps whichever thread called it: the
                // polling thread or the UI thread.
                Thread.currentThread().sleep(1000);
            }

            Intent updateWorkflowUIIntent = new Intent("updateSync");
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateWorkflowUIIntent);

            if( progressDlg != null )
                progressDlg.dismiss();
            if(broadcastReceiver != null)
                context.unregisterReceiver(broadcastReceiver);
            // The cast requires context to be an Activity; otherwise the ClassCastException is
            // caught and logged and the action is not run.
            if (actionOnFinish != null)
                ((Activity) context).runOnUiThread(actionOnFinish);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "finishWorkflowMapsSync", e);
        }
    }

    /**
     * Returns true while any tracked download is pending or running, and also when the query
     * throws. It returns false when none is in either state.
     */
    private boolean checkDownloadComplete() {

        try {

            // Using the download manager to query download status
            DownloadManager.Query query = new DownloadManager.Query();
            long[] ids = new long[downloadIds.size()];
            for (int a = 0; a < ids.length; a++){
                ids[a] = downloadIds.get(a);
            }

            query.setFilterById(ids);

            // DownloadManager status values are bit flags, so OR-ing them matches downloads in
            // either state.
            query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(query);

            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "checkDownloadComplete",  e);
            return true;
        }
        return false;
    }

    /**
     * The receiver ignores the intent's own id and rescans every tracked download on each
     * completion broadcast. Every download found successful, including one already saved on an
     * earlier broadcast, is handed to saveDownload again.
     */
    private BroadcastReceiver createBroadcastReceiverToDownload(){

        return new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DownloadManager.Query q;
                    Cursor cursor = null;
                    String destinationUri;
                    try {
                        int downloadIndex = -1;
                        for (int a = 0; a < downloadIds.size(); a++){
                            q = new DownloadManager.Query();
                            q.setFilterById(downloadIds.get(a));
                            cursor = downloadManager.query(q);
                            if(cursor.moveToFirst()) {

                                int downloadedColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int destinationColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                int titleColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);

                                if (cursor.getInt(downloadedColumnIndex) == DownloadManager.STATUS_SUCCESSFUL)
                                {
                                    //Monta o caminho do arquivo baixado.
                                    downloadIndex = Integer.parseInt(cursor.getString(titleColumnIndex));
                                    // The local URI is turned into a file path through
                                    // DocumentFile; when the column is null, a null path is passed
                                    // to saveDownload.
                                    if(cursor.getString(destinationColumnIndex) != null)
                                        destinationUri = FileManager.getFileFromDocumentFile(DocumentFile.fromSingleUri(context, Uri.parse(cursor.getString(destinationColumnIndex)))).getPath();
                                    else
                                        destinationUri = null;
                                    saveDownload(destinationUri, downloadIndex);
                                }
                            }
                        }
                        if (cursor != null)
                            cursor.close();
                    } catch (Exception ex) {
                        ExceptionManager.writeLog(getClass().getName(), "onCreate > onReceive",  ex);
                    }
                }
            };
    }

    /**
     * Unzips the downloaded file and records the map's folder and download date. It then links the
     * map's processes and deletes the zip. The item is marked finished in every case, even when
     * unzip returns null or an exception is logged, so the finish step does not wait on it.
     */
    private void saveDownload(String workflowMapFilePath, int indexDownload){

        WorkflowMapItemSync item = itemsToSync.get(indexDownload);
        try {
            String destinationFolder = FileManager.unZip(workflowMapFilePath);

            if (destinationFolder != null){
                WorkflowMapa workflowMap = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa(item.getIdWorkflowMapa());

                // Only a map with no local row gets the new destination folder; an existing row
                // keeps the folder it already stores.
                if (workflowMap == null)
                    workflowMap = new WorkflowMapa(item.getIdWorkflowMapa(), destinationFolder, item.getDcrLayer(), item.getDcrCampoPrincipal());

                // This download date is what syncWorkflowMaps compares with the server's
                // generation date to decide whether to download again.
                workflowMap.setDataDownload(Calendar.getInstance().getTime());
                // A positive cd means the row exists and is updated; otherwise the row is inserted
                // and the returned id is stored on the object.
                if (workflowMap.getCdWorkflowMapa() > 0) {
                    Database.TABLE_WORKFLOW_MAPA.updateWorkflowMapa(workflowMap);
                } else {
                    long id = Database.TABLE_WORKFLOW_MAPA.insertWorkflowMapa(workflowMap);
                    workflowMap.setCdWorkflowMapa(id);
                }

                // Maps first seen on this sync get their process links here, since
                // syncWorkflowMaps only links maps that already had a row.
                Database.TABLE_WORKFLOW_PROC_MAPA.associateWorkflowProcessosMapa(workflowMap.getIdWorkflowMapa(), item.getProcessos());

                try {
                    // Delete downloaded map file.
                    (new File(workflowMapFilePath)).delete();
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "saveDownload", e);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "saveDownload", e);
        }finally {
            item.setFinished(true);
        }
    }

    /**
     * Returns the "workflow" folder under the read-only work folder path, creating it if needed. A
     * creation error is logged and the File is still returned; if the folder lookup itself throws,
     * null is returned.
     */
    private File getWorkflowDirectoryPath(){
        File wfDirectory = null;
        try {
            wfDirectory = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/workflow");
            FileManager.createDirectoryFromPath(wfDirectory);
        } catch (Exception e){
            ExceptionManager.writeLog(getClass().getName(), "getWorkflowDirectoryPath",  e);
        }
        return wfDirectory;
    }

    /**
     * Throws with an empty message when the hub URL is missing and with a localized message when
     * the company code is missing. A non-numeric code throws NumberFormatException from parseInt.
     */
    public int getCdEmpresa() throws Exception {

        String urlEvvotecHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_EVVOTEC_HUB");

        if (urlEvvotecHub == null || urlEvvotecHub.isEmpty() )
            throw new Exception("");

        String cdEmpresa = PreferenceManager.getInstance().getEnvironmentPreference("EVVOTEC_HUB_CD_EMPRESA");

        if (cdEmpresa == null || cdEmpresa.isEmpty())
            throw new Exception(GISagriApplication.getAppContext().getString(R.string.msg_error_evvotec_hub_cd_empresa_not_found) );

        return Integer.parseInt(cdEmpresa);
    }

    /**
     * Builds one of two payloads from the edit's form fields. With forTask it returns an object
     * with processInstanceId, taskKey and a variables map of field to value; otherwise it returns
     * a Gson array of scope items holding id, type, value and properties. The edit row and form
     * data are loaded before the empty-answer check, so those lookups run even when null is
     * returned.
     */
    public String convertToJsonScopes(WorkflowItemEdicao wfEdicao, boolean forTask) throws JSONException {

        List<WorkflowResposta> wfRespostaList = wfEdicao.getWorkflowFormRespostasList();

        WorkflowEdicao workflowEdicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(wfEdicao.getCdWorkflowEdicao());

        // The values come from each field's own answer list here; wfRespostaList only decides
        // whether anything is produced.
        List<WorkflowFormData> formData = Database.TABLE_FORM_DATA.getFormData(workflowEdicao.getProcessId(), wfEdicao.getCdWorkflowItemEdicao(), wfEdicao.getTaskKey());

        if (wfRespostaList == null || wfRespostaList.size() == 0)
            return null;

        Gson gson= new Gson();

        List<WorkflowScopeItem> scopeItemList = new LinkedList<>();

        JSONObject variables = new JSONObject();
        JSONObject requestContent = new JSONObject();

        if(forTask) {
            requestContent.put("processInstanceId", wfEdicao.getWorkflowId());
            requestContent.put("taskKey", wfEdicao.getTaskKey());

        }

        // Fields with no answers add nothing to either the scope list or the variables.
        for (WorkflowFormData wfrDTO : formData) {

            WorkflowScopeItem scopeItem = new WorkflowScopeItem();
            scopeItem.type = wfrDTO.getType();

            if (wfrDTO != null && wfrDTO.getListaResposta() != null && wfrDTO.getListaResposta().size() != 0) {

                WorkflowResposta wfResposta = wfrDTO.getListaResposta().get(0);

                scopeItem.id = wfResposta.getIdQuestao();

                // Fields carrying the subform property are skipped after id and type are set, so
                // they are not added to the scope list.
                if(wfrDTO.hasPropety("subform")) //-- Pule o subform, a resposta virá como JSON dos campos do item do subform selecionado
                    continue;

                switch (TypeQuestion.Companion.getType(wfrDTO.getType())) {
                    // Every answer is read from disk and base64-encoded into value. The variables
                    // map gets only the first answer's raw text, and a "jpg" property is attached.
                    case ANEXO:

                        List<String> content = new LinkedList<>();

                        for (WorkflowResposta anexo : wfrDTO.getListaResposta()) {
                            content.add(encodeFileToBase64Binary(anexo.getResposta()));
                        }
                        scopeItem.value = content;

                        variables.put(wfrDTO.getField(), wfResposta.getResposta());
                        scopeItem.properties.add(new WorkflowScopeItemPropery("jpg"));
                        break;
                    // The answer is parsed as a JSON array of row objects. Each key matching a
                    // subform field is rewritten to that field's type, while string, map and
                    // attachment values stay as they are. For example, a "number" value "3.5"
                    // becomes 3.5 and a value "12" under an unlisted type becomes the int 12.
                    case SUBFORM:

                        JSONArray jSubformValue = null;
                        try {
                            jSubformValue = new JSONArray(wfrDTO.getListaResposta().get(0).getResposta());

                            for (int a = 0; a < jSubformValue.length(); a++) {
                                JSONObject itemSubformJSON = (JSONObject) jSubformValue.get(a);

                                Iterator<String> jSubformKeys = itemSubformJSON.keys();

                                while (jSubformKeys.hasNext()) {
                                    String key = jSubformKeys.next();

                                    WorkflowFormData wFormData = null;
                                    for (WorkflowFormData fData : wfrDTO.getSubform()) {
                                        if (key.equals(fData.getField())) {
                                            wFormData = fData;
                                            break;
                                        }
                                    }
                                    // Keys without a matching subform field are left untouched
                                    if (wFormData == null)
                                        continue;
                                    switch (wFormData.getType()) {
                                        case "map":
                                        case "attachment":
                                        case "string": break; //-- Nop!
                                        case "boolean":
                                            try{
                                                boolean value = itemSubformJSON.getBoolean(key);
                                                itemSubformJSON.put(key, value);
                                            }catch (Exception e){
                                                ExceptionManager.writeLog("WorkflowSync", "convertToJsonScopes > subform / boolean", e);
                                            }
                                            break;
                                        case "date":

                                            try {

                                                if (itemSubformJSON.get(key) != null && !"".equals(itemSubformJSON.get(key).toString())) {

                                                    // For tasks the value becomes the task date string;
                                                    // otherwise it is replaced by a parsed Date, or left
                                                    // as it is when parsing fails and the error is
                                                    // logged.
                                                    if (forTask)
                                                        itemSubformJSON.put(key, parseDateForTask(itemSubformJSON.get(key).toString()));
                                                    else {
                                                        Date parsedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).parse(itemSubformJSON.get(key).toString());
                                                        if (parsedDate != null)
                                                            itemSubformJSON.put(key, parsedDate);
                                                    }
                                                }
                                            } catch (Exception e){
                                                ExceptionManager.writeLog("WorkflowSync", "convertToJsonScopes > subform / date", e);
                                            }
                                            break;
                                        case "number":
                                            try{
                                                double value = itemSubformJSON.getDouble(key);
                                                itemSubformJSON.put(key, value);
                                            }catch (Exception e){
                                                ExceptionManager.writeLog("WorkflowSync", "convertToJsonScopes > subform / number", e);
                                            }
                                            break;
                                        default:
                                            try{
                                                int value = itemSubformJSON.getInt(key);
                                                itemSubformJSON.put(key, value);
                                            }catch (Exception e){
                                                ExceptionManager.writeLog("WorkflowSync", "convertToJsonScopes > subform / default-int", e);
                                            }
                                            break;
                                    }
                                }

                                jSubformValue.put(a, itemSubformJSON);
                            }
                            if(forTask)
                                variables.put(wfrDTO.getField(), jSubformValue.toString());
                            else
                                scopeItem.value = jSubformValue.toString();

                            // This break leaves the switch on success, skipping the catch. On a
                            // parse failure the raw answer becomes value, and for tasks no
                            // variable is set for this field.
                            break;
                        } catch (Exception e) {

                            scopeItem.value = wfResposta.getResposta();
                            ExceptionManager.writeLog("WorkflowSync", "convertToJsonScopes > exception", e);
                        }
                        break;
                    // Without forTask there is no break here, so a date falls through to default
                    // and is stored as the raw answer in both value and variables.
                    case DATE:

                        if (forTask) {
                            String taskDateValue = parseDateForTask(wfResposta.getResposta());
                            variables.put(wfrDTO.getField(), taskDateValue);

                            break;
                        }
                    default:

                        scopeItem.value = wfResposta.getResposta();

                        try {
                            variables.put(wfrDTO.getField(), wfResposta.getResposta());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                // Items are added in both modes, though only the non-task result serializes this
                // list.
                scopeItemList.add(scopeItem);

                try {
                    // The same variables object is put on each pass, so the final payload holds
                    // every field added. When no field has answers, "variables" is absent.
                    requestContent.put("variables", variables);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if(forTask)
            return requestContent.toString();

        return gson.toJson(scopeItemList);
    }

    /**
     * Reformats "dd/MM/yyyy HH:mm" into "yyyy-MM-dd" + "T" + "HH:mm:00", with seconds always 00.
     * Both formats use the default time zone, so the clock time is kept. Text that does not parse
     * is returned unchanged.
     */
    private String parseDateForTask(String taskDateValue) {
        try {
            Date from = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(taskDateValue);
            String taskDate = new SimpleDateFormat("yyyy-MM-dd").format(from) + "T" + new SimpleDateFormat("HH:mm:00").format(from);

            taskDateValue = taskDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return taskDateValue;
    }

    /**
     * Holds a process definition id with its scopes and geometries strings. guidId is set only by
     * the four-argument constructor and has no getter.
     */
    public static class WorkflowStartItem {

        public WorkflowStartItem(String processDefinitionId, String scopes, String geometries) {
            this.processDefinitionId = processDefinitionId;
            this.scopes = scopes;
            this.geometries = geometries;
        }

        public WorkflowStartItem(String processDefinitionId, String scopes, String geometries, String guidId) {
            this.processDefinitionId = processDefinitionId;
            this.scopes = scopes;
            this.geometries = geometries;
            this.guidId = guidId;
        }

        String processDefinitionId,scopes,geometries,guidId;

        public String getProcessDefinitionId() {
            return processDefinitionId;
        }

        public void setProcessDefinitionId(String processDefinitionId) {
            this.processDefinitionId = processDefinitionId;
        }

        public String getScopes() {
            return scopes;
        }

        public void setScopes(String scopes) {
            this.scopes = scopes;
        }

        public String getGeometries() {
            return geometries;
        }

        public void setGeometries(String geometries) {
            this.geometries = geometries;
        }
    }

    /**
     * One entry per map the server lists; finished is set by saveDownload and read by
     * checkSyncInProgress.
     */
    public class WorkflowMapItemSync {

        private long cdWorkflowMapa;
        private String idWorkflowMapa;
        private String urlDownload;
        private Date dataCriacao;
        private List<WorkflowProcesso> processos;
        private boolean finished;
        private String dcrLayer;
        private String dcrCampoPrincipal;

        public long getCdWorkflowMapa() {
            return cdWorkflowMapa;
        }

        public void setCdWorkflowMapa(long cdWorkflowMapa) {
            this.cdWorkflowMapa = cdWorkflowMapa;
        }

        public String getIdWorkflowMapa() {
            return idWorkflowMapa;
        }

        public void setIdWorkflowMapa(String idWorkflowMapa) {
            this.idWorkflowMapa = idWorkflowMapa;
        }

        public String getUrlDownload() {
            return urlDownload;
        }

        public void setUrlDownload(String urlDownload) {
            this.urlDownload = urlDownload;
        }

        public Date getDataCriacao() {
            return dataCriacao;
        }

        public void setDataCriacao(Date dataCriacao) {
            this.dataCriacao = dataCriacao;
        }

        public String getDcrLayer() {
            return dcrLayer;
        }

        public void setDcrLayer(String dcrLayer) {
            this.dcrLayer = dcrLayer;
        }

        public String getDcrCampoPrincipal() {
            return dcrCampoPrincipal;
        }

        public void setDcrCampoPrincipal(String dcrCampoPrincipal) {
            this.dcrCampoPrincipal = dcrCampoPrincipal;
        }

        public List<WorkflowProcesso> getProcessos() {
            return processos;
        }

        public void setProcessos(List<WorkflowProcesso> processos) {
            this.processos = processos;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }

    /**
     * Gson serializes the four private fields by name into each element of the non-task payload.
     * The no-argument constructor creates an empty properties list, so properties.add works
     * without a null check.
     */
    private class WorkflowScopeItem{

        public WorkflowScopeItem(){
            this.properties = new LinkedList<>();
        }

        public WorkflowScopeItem(String id, String type, Object value, List<Object> properties){
            this.id = id;
            this.type = type;
            this.value = value;
            this.properties = properties;
        }

        private String id;
        private String type;
        private Object value;
        private List<Object> properties;
    }

    /**
     * Serialized by Gson as an object with a single value field, such as the "jpg" marker for
     * attachments.
     */
    private class WorkflowScopeItemPropery{

        public WorkflowScopeItemPropery(String value){
            this.value = value;
        }

        private String value;
    }

    /**
     * Base64.DEFAULT inserts line breaks into the output. Any exception, including one from a null
     * path, yields an empty string instead of failing the payload.
     */
    private static String encodeFileToBase64Binary(String fileResult){
        try{
            byte[] encoded = Base64.encode(readBytesFromFile(fileResult), Base64.DEFAULT);
            StringBuilder encodedStrBuilder = new StringBuilder();
            encodedStrBuilder.append(new String(encoded));
            return encodedStrBuilder.toString();
        } catch(Exception e){
            return "";
        }
    }

    /**
     * Allocates an array of the file's length and fills it with a single read. A missing file
     * makes FileInputStream throw FileNotFoundException, which is caught, so a zero-length array
     * is returned.
     */
    private static byte[] readBytesFromFile(String filePath) {

        FileInputStream inputStream = null;
        byte[] bytesArray = null;

        try {

            File file = new File(filePath);
            bytesArray = new byte[(int) file.length()];

            inputStream = new FileInputStream(file);
            //read file into bytes[]
            inputStream.read(bytesArray);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return bytesArray;
    }
}
