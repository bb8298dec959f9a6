/*
 * Runs the app's full data synchronization against server REST endpoints and downloadable
 * archives. sync asks the user first, and startSync then starts a worker thread that calls the
 * steps in a fixed order: baseSync reconciles local tables from one batch of requests, then
 * syncLog, syncBaseCadastro, syncUserPreferences, and the archive downloads for the support map,
 * network, locality and insights. The worker and a UI-thread handler share three progress dialogs.
 * Each download step polls until two of them are hidden before reusing them, and posts messages
 * that show or hide them. Failures collect in the static erros list, and showDialogSyncDone
 * presents that list once the optional workflow sync and the editable geodatabase sync have
 * finished.
 */
package br.evvotec.gisagri.sync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GrupoEdtDAO;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Cubo;
import br.evvotec.gisagri.models.ErroHandler;
import br.evvotec.gisagri.models.FeatureEdicao;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so every caller shares one error list, one confirmation dialog and one
 * called flag.
 */
public class BaseSync {

    /**
     * Cleared at the start of startSync and filled by the failure branches of the steps and by the
     * edit-sync fail callback. showDialogSyncDone chooses between the error list and the success
     * dialog by whether this list is empty, and it does not clear it.
     */
    private static List<ErroHandler> erros = new ArrayList<>();
    /**
     * Set to true by sync before its dialog is shown. Nothing in this class sets it back to false,
     * so it stays true for the rest of the process after the first call.
     */
    private static boolean wasSyncCalled = false;
    /**
     * Holds the last confirmation dialog so that a repeated call to sync can check whether it is
     * still on screen.
     */
    private static AlertDialog syncDialog;

    /**
     * Reports whether sync has got past its two guards at least once in this process.
     */
    public static boolean wasSyncCalled() {
        return wasSyncCalled;
    }

    /**
     * Entry point that only asks the user. No data is fetched until the positive button of the
     * confirmation dialog is pressed.
     */
    public static void sync(Context context) {
        // Stops a second confirmation from stacking on top of the first: a call made while the
        // previous dialog is still visible returns at once.
        if (syncDialog != null && syncDialog.isShowing() && wasSyncCalled) return;

        // Any non-null shared parameter on the application suppresses the sync. The flag and the
        // dialog are left untouched in that case.
        if (GISagriApplication.GISagriShareParameter != null) return;

        wasSyncCalled = true;
        // One listener serves both buttons, and which tells them apart. The negative button only
        // lets the dialog close.
        DialogInterface.OnClickListener onClickYesOrNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Stores the user's management unit code as text under
                        // lastCdUnidadeGestaoSync, so unit 12 is stored as "12". This happens only
                        // when a user is logged in and the code is positive, and always before the
                        // sync starts.
                        if (GISagriApplication.getLoggedUser() != null && GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                            PreferenceManager.getInstance().setGeneralPreferences("lastCdUnidadeGestaoSync", GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "");
                        }
                        // This runs inside the click callback on the UI thread, which is why
                        // startSync can create dialogs and Handlers here before it moves the long
                        // work to a new thread.
                        startSync(context);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        String msgSyncQuestion = GISagriApplication.getAppContext().getResources().getString(R.string.label_deseja_sincronizar);
        // The returned dialog is kept in the static field so that the guard at the top of sync can
        // test isShowing on the next call.
        syncDialog = br.evvotec.gisagri.utils.DialogUtils.showConfirmDialog(context, GISagriApplication.getAppContext().getResources().getString(R.string.ini_tit_sync), msgSyncQuestion, GISagriApplication.getAppContext().getResources().getString(R.string.label_sim), onClickYesOrNo, GISagriApplication.getAppContext().getResources().getString(R.string.label_nao), onClickYesOrNo);
    }


    /**
     * Creates three dialogs: dlg is the indeterminate unzip and save dialog, imagemDlg shows
     * download progress, and dlgShow is the general sync indicator displayed first. The long work
     * then runs on a new thread and reports back through finalSyncDone.
     */
    public static void startSync(Context context) {
        // Clearing here keeps errors from an earlier run out of this run's summary. Errors added
        // later by the edit phase of the same run are kept.
        erros.clear();
        ProgressDialog dlg = ProgressUtil.indeterminateUnzipProgressDialog(context);
        ProgressDialog imagemDlg = ProgressUtil.downloadProgressDialog(context);
        ProgressDialog dlgShow = ProgressUtil.indeterminateSyncProgressDialog(context);

        // Passed to each DownloadManager as its progress handler, so download progress is reported
        // against imagemDlg.
        Handler messages = new ProgressHandler(imagemDlg);
        // Created with the no-argument constructor on the calling UI thread, so handleMessage runs
        // there. That is how the worker thread gets dialogs shown and dismissed without touching
        // them directly.
        Handler finalSyncDone = new Handler() {
            public void handleMessage(final Message message) {

                // Each message first hides at most one visible dialog, checked in the order
                // imagemDlg, dlg, dlgShow. An empty message therefore means "hide the current
                // dialog". Example: while imagemDlg is up, a message carrying dlg hides imagemDlg
                // and then shows dlg.
                if (imagemDlg.isShowing()) {
                    imagemDlg.dismiss();
                } else if (dlg.isShowing()) {
                    dlg.dismiss();
                } else if (dlgShow.isShowing()) {
                    dlgShow.dismiss();
                }

                if (message.obj != null) {
                    // A ProgressDialog payload is shown after the hide above, so sending a dialog
                    // swaps the visible one for it.
                    if (message.obj instanceof ProgressDialog) {
                        ((ProgressDialog) message.obj).show();
                    } else if (message.obj instanceof String) {
                        // The worker sends "DONE" once, as its last message, so the edit phase
                        // starts on the UI thread after every earlier step has returned.
                        if (message.obj.equals("DONE")) {
                            //Se tiver uma ferramenta de fluxo, Sincroniza o banco de fluxo
                            //Após o termino do sync do banco de fluxo, ele faz o sync das edições
                            if (CheckTools.hasWorkflowTool()) {
                                // The workflow sync receives a callback that runs
                                // syncGeodatabaseEdits when it finishes, so the edits are still
                                // synced after the workflow database.
                                downloadWorkflowDatabase(context);
                            }
                            // caso contrário, ele já realiza o sync das edições.
                            else {
                                // With no workflow tool, the edit sync starts directly, using the
                                // overload without a group filter or finish callback.
                                syncGeodatabaseEdits(context);
                            }
                        }
                    }
                }
            }
        };

        // The steps run synchronously and in this order on the worker thread. baseSync has to run
        // first because it removes inactive runtime maps, and the edit phase later checks which
        // runtime maps are downloaded.
        new Thread(() -> {
            Message msgSyncManufactura = new Message();
            msgSyncManufactura.obj = dlgShow;
            // Sends dlgShow as the message payload so the UI thread shows it, because dialogs are
            // not shown from this worker.
            finalSyncDone.sendMessage(msgSyncManufactura);

            baseSync(context);
            syncLog();
            syncBaseCadastro(context, dlg, imagemDlg, messages, finalSyncDone);
            syncUserPreferences();
            // Hides whichever dialog is still visible, checked in the handler's order, before the
            // archive downloads. Those downloads wait until dlg and imagemDlg are both hidden.
            finalSyncDone.sendEmptyMessage(0);

            // Each of these four calls starts by polling the two dialogs. Hide messages are only
            // queued to the UI thread, so without that wait a step could retitle and reuse a
            // dialog that has not yet been dismissed.
            syncMapaApoio(context, dlg, imagemDlg, messages, finalSyncDone);
            syncNetwork(context, dlg, imagemDlg, messages, finalSyncDone);
            syncLocalidadeDb(context, dlg, imagemDlg, messages, finalSyncDone);
            syncInsights(context, dlg, imagemDlg, messages, finalSyncDone);

            Message msgFinalSync = new Message();
            msgFinalSync.obj = "DONE";
            // Queued after every hide message sent by the steps, so the handler processes "DONE"
            // last.
            finalSyncDone.sendMessage(msgFinalSync);
        }).start();
    }

    /**
     * Builds a list of endpoint URLs from the API preferences, fetches them all with one
     * MultipleGet call, and reads result i as the reply to URL i. Index 0 is the cube to map
     * relations, 1 the active runtimes, 2 the runtime to user relations, 3 the cube columns, 4 the
     * basemaps and 5 the optional basemap check.
     */
    public static void baseSync(Context context) {
        try {
            String urlRuntime = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelCubosMapa");
            String syncRuntimeAtivos = PreferenceManager.getInstance().getApiPreferences("UrlSyncRuntimeAtivos");
            String downBasemap = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
            String downCuboColumns = PreferenceManager.getInstance().getApiPreferences("UrlDownCuboColumns");
            // Appends the logged user's code as the cdUsuario query parameter. With no logged user
            // this line throws, and the outer catch records one FALHA_REALIZAR_SYNC error for the
            // whole step.
            String syncRelRuntimeUsuario = PreferenceManager.getInstance().getApiPreferences("UrlSyncRelRuntimeUsuario") + "?cdUsuario=" + GISagriApplication.getLoggedUser().getCdUsuario();

            String[] urlToGet;

            // The sixth URL is added only for a user with a positive management unit who has at
            // least one downloaded runtime map. It appends the code of the first map in that list
            // to the UrlCheckBasemapsGroup prefix.
            if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                List<Map> runtimeMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
                if (runtimeMaps != null && runtimeMaps.size() > 0) {
                	Map runtimeMap = runtimeMaps.get(0);
                    String uptodatebasemaps = PreferenceManager.getInstance().getApiPreferences("UrlCheckBasemapsGroup") + runtimeMap.getCdMapaRuntime();
                    urlToGet = new String[]{urlRuntime, syncRuntimeAtivos, syncRelRuntimeUsuario, downCuboColumns, downBasemap, uptodatebasemaps};
                } else {
                    // A positive unit with no downloaded runtime map gets the same five URLs as a
                    // user without a unit.
                    urlToGet = new String[]{urlRuntime, syncRuntimeAtivos, syncRelRuntimeUsuario, downCuboColumns, downBasemap};
                }
            } else {
                urlToGet = new String[]{urlRuntime, syncRuntimeAtivos, syncRelRuntimeUsuario, downCuboColumns, downBasemap};
            }

            List<String> allResults = RestConnectionManager.MultipleGet(urlToGet);

            String resultUrlGet = allResults.get(0);
            String resultSyncRuntimeAtivos = allResults.get(1);
            String resultRelRuntimeUsuario = allResults.get(2);
            String resultColunasCubo = allResults.get(3);
            String resultBasemap = allResults.get(4);

            // With a positive unit but no downloaded map, only five results exist, so get(5)
            // throws. The inner catch logs this and leaves the value null, which skips the
            // check-delete below.
            String resultUpToDateBasemaps = null;
            if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                try {
                    resultUpToDateBasemaps = allResults.get(5);
                } catch (Exception e) {
                    ExceptionManager.writeLog("BaseSync", "doSync", e);
                }
            }

            // Each reply is parsed only when it is present and is not the literal text "null".
            // Every parser catches its own exceptions, so one bad reply does not stop the ones
            // after it.
            if (resultUrlGet != null && !"null".equals(resultUrlGet)) {
                parseInfoRelCubosMapa(resultUrlGet);
            }
            if (resultSyncRuntimeAtivos != null && !"null".equals(resultSyncRuntimeAtivos)) {
                parseInfoRuntimeAtivos(resultSyncRuntimeAtivos);
            }
            if (resultRelRuntimeUsuario != null && !"null".equals(resultRelRuntimeUsuario)) {
                parseInfoRelRuntimeUsuario(resultRelRuntimeUsuario);
            }
            if (resultColunasCubo != null && !"null".equals(resultColunasCubo)) {
                parseColunasCubos(resultColunasCubo);
            }
            if (resultBasemap != null && !"null".equals(resultBasemap)) {
                parseBasemaps(resultBasemap);
            }
            if (resultUpToDateBasemaps != null && !"null".equals(resultUpToDateBasemaps)) {
                parseBasemapsCheckDelete(resultUpToDateBasemaps);
            }
        } catch (Exception e) {
            // Only failures outside the parsers reach this catch, such as building the URLs or the
            // batch request itself. Each such failure adds one error under the base sync label.
            ExceptionManager.writeLog(BaseSync.class.getName(), "doSync", e);
            erros.add(new ErroHandler(context.getString(R.string.sync_base), ErroHandler.ErroCode.FALHA_REALIZAR_SYNC));
        }
    }

    /**
     * Uploads the locally recorded actions as one JSON object. The local table is cleared only
     * when the reply carries success set to true; a false value is logged with the server's msg
     * and the actions stay for the next sync. Failures are only logged and never added to erros.
     */
    public static void syncLog() {
        try {
            JSONObject acoesJson = Database.TABLE_GIS_ACAO.getAllAcoesToSync();
            // A null or zero-length object means nothing is pending, so no request is made.
            if (acoesJson == null || acoesJson.length() <= 0) return;
            try {
                String url = PreferenceManager.getInstance().getApiPreferences("UrlSyncAcao");
                String json = RestConnectionManager.POST(url, acoesJson);

                JSONObject jsonObject;

                // A null or empty reply keeps the local actions, because deleting them requires an
                // explicit success flag.
                if (json == null || json.isEmpty()) {
                    return;
                }

                jsonObject = new JSONObject(json);
                // A reply without a success key is ignored, and the actions stay queued.
                if (jsonObject.has("success")) {
                    if (jsonObject.getBoolean("success")) {
                        Database.TABLE_GIS_ACAO.deleteAllAcao();
                    } else {
                        ExceptionManager.writeLog("BaseSync", "syncLogAcao -> doInBackground", new Exception(jsonObject.getString("msg")));
                    }
                }
            } catch (Exception e) {
                ExceptionManager.writeLog("BaseSync", "syncLogAcao -> doInBackground", e);
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog("BaseSync", "syncLogAcao", ex);
        }
    }

    /**
     * Downloads the base register archive, unzips it, and hands the extracted .db file to
     * TABLE_CFG_BASE_CADASTRO to import. Dlg1 receives the download texts and Dlg the save texts.
     */
    public static void syncBaseCadastro(Context context, ProgressDialog Dlg, ProgressDialog Dlg1, Handler fileHandler, Handler finalSyncDone) {
        // Waits in 500 ms steps until the UI thread has hidden both dialogs. An interrupt is
        // printed and the loop continues, so it ends only when both are hidden.
        while (Dlg1.isShowing() || Dlg.isShowing()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            String title = context.getResources().getString(R.string.sync_tit_sync_base);
            String msgDownload = context.getResources().getString(R.string.sync_msg_dwn_base);
            String msgSave = context.getResources().getString(R.string.sync_msg_sv_base);

            // Titles and messages are set before the download so that each dialog shows this
            // step's text when the handler displays it.
            Dlg1.setTitle(title);
            Dlg1.setMessage(msgDownload);

            Dlg.setTitle(title);
            Dlg.setMessage(msgSave);

            String url = PreferenceManager.getInstance().getApiPreferences("UrlDownDbBase");

            // A positive management unit replaces the default URL: String.format fills the unit
            // code into the UrlDownFilterDbBase template.
            if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                url = String.format(PreferenceManager.getInstance().getApiPreferences("UrlDownFilterDbBase"), GISagriApplication.getLoggedUser().getCdUnidadeGestao());
            }

            DownloadManager downloadTask = new DownloadManager();
            // The download runs only after exists confirms the URL. Otherwise an
            // ARQUIVO_NAO_ENCONTRADO error is recorded and the finally block still hides the
            // dialog.
            if (downloadTask.exists(url)) {
                // get() blocks this worker until the download finishes. The first returned file is
                // taken as the archive.
                List<File> files = downloadTask.setHandler(fileHandler).execute(url).get();

                Message msgSaveDb = new Message();
                msgSaveDb.obj = Dlg;
                // Swaps the visible dialog for the save dialog while unzipping and importing.
                finalSyncDone.sendMessage(msgSaveDb);

                String zipBasecadastroPath = files.get(0).getAbsolutePath();
                String unzipBaseCadastroPath;
                unzipBaseCadastroPath = FileManager.unZip(zipBasecadastroPath);

                String prefix = "";

                if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
                    prefix = GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "_";
                }

                // The unzip result is joined directly to the file name, so it is used as a folder
                // prefix. Unit 7 gives "<unzip>7_basecadastro.db", and unit 0 gives
                // "<unzip>basecadastro.db".
                String basecadastroPath = unzipBaseCadastroPath + prefix + "basecadastro.db";
                Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(basecadastroPath);
            } else {
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_base), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(BaseSync.class.getName(), "doSyncBase", e);
            erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_base), ErroHandler.ErroCode.FALHA_REALIZAR_SYNC));
        } finally {
            // Runs on success, on a missing file and on failure alike, so that the polling loop of
            // the next step can end.
            finalSyncDone.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches the user's preferences from the UrlUserPreferences URL followed by "/" and the user
     * code. When the reply has success set to true, the local preference table is cleared and the
     * whole reply object is inserted. Failures are only logged.
     */
    public static void syncUserPreferences() {
        try {
            String url = PreferenceManager.getInstance().getApiPreferences("UrlUserPreferences");
            String results = RestConnectionManager.GET(url + "/" + GISagriApplication.getLoggedUser().getCdUsuario());
            if (results == null || results.isEmpty()) return;

            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.has("success")) {
                if (jsonObject.getBoolean("success")) {
                    UserPreferenceDAO userPreferenceDAO = new UserPreferenceDAO();
                    // The table is cleared before the insert, so the stored preferences are
                    // exactly what this reply provides.
                    userPreferenceDAO.clear();
                    userPreferenceDAO.insert(jsonObject);
                } else {
                    ExceptionManager.writeLog("BaseSync", "syncLogAcao -> doInBackground", new Exception(jsonObject.getString("msg")));
                }
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog("BaseSync", "syncUserPreferences", ex);
        }
    }

    /**
     * Downloads and unzips the support map archive. It stores the unzip folder under PathMapaApoio
     * and the name of the geodatabase file found inside under GDBMapaApoio.
     */
    public static void syncMapaApoio(Context context, ProgressDialog Dlg, ProgressDialog Dlg1, Handler fileHandler, Handler finalSyncDone) {
        while (Dlg1.isShowing() || Dlg.isShowing()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String title = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_title);
        String msgDownload = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_dw);
        String msgSave = GISagriApplication.getAppContext().getResources().getString(R.string.sync_map_apoio_sv);

        Dlg1.setTitle(title);
        Dlg1.setMessage(msgDownload);

        Dlg.setTitle(title);
        Dlg.setMessage(msgSave);

        DownloadManager downloadTask = new DownloadManager();
        String url = PreferenceManager.getInstance().getApiPreferences("UrlDownMapaApoio");

        if (downloadTask.exists(url)) {
            try {
                List<File> files = downloadTask.setHandler(fileHandler).execute(url).get();

                Message msgMapaApoio = new Message();
                msgMapaApoio.obj = Dlg;
                finalSyncDone.sendMessage(msgMapaApoio);

                String unzipPath = FileManager.unZip(files.get(0).getAbsolutePath());
                // Stored before the descent below, so PathMapaApoio holds the top unzip folder and
                // not the nested folder where the files sit.
                PreferenceManager.getInstance().setEnvironmentPreference("PathMapaApoio", unzipPath);

                // Descend through single nested folders until the files are reached
                File currentPath = new File(unzipPath);
                // Follows only the first entry of each level until that entry is a file. Example:
                // for unzip/a/b/x.geodatabase the loop enters a, then b, and stops because the
                // first entry of b is a file.
                while (currentPath.isDirectory() && currentPath.listFiles().length > 0 && !currentPath.listFiles()[0].isFile()) {
                    currentPath = new File(currentPath.listFiles()[0].getAbsolutePath());
                }

                File[] fileList = currentPath.listFiles();

                Log.d("Files", "Size: " + fileList.length);
                for (int i = 0; i < fileList.length; i++) {
                    Log.d("Files", "FileName:" + fileList[i].getName());
                    // Skips SQLite write-ahead and shared-memory side files. Any other name that
                    // contains ".geodatabase" overwrites the preference, so the last match in
                    // listing order is kept.
                    if (!fileList[i].getName().contains(".geodatabase-wal")) {
                        if (!fileList[i].getName().contains(".geodatabase-shm")) {
                            if (fileList[i].getName().contains(".geodatabase")) {
                                PreferenceManager.getInstance().setEnvironmentPreference("GDBMapaApoio", fileList[i].getName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Records the exception's message together with the title under the UNKNOWN code,
                // so the summary shows the failure reason.
                erros.add(new ErroHandler(context.getString(R.string.sync_map_apoio_title) + " - " + e.getMessage(), ErroHandler.ErroCode.UNKNOWN));
                ExceptionManager.writeLog("BaseSync", "downloadMapaApoio", e);
            } finally {
                // Hides the save dialog whatever happened, so the next step's polling can proceed.
                finalSyncDone.sendEmptyMessage(0);
            }
        } else {
            erros.add(new ErroHandler(context.getString(R.string.sync_map_apoio_title), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
            finalSyncDone.sendEmptyMessage(0);
        }
    }

    /**
     * Downloads and unzips the network archive once. After saveNetworkFileAfterDownload has stored
     * PathNetwork, later syncs skip this step.
     */
    public static void syncNetwork(Context context, ProgressDialog Dlg, ProgressDialog Dlg1, Handler fileHandler, Handler finalSyncDone) {
        while (Dlg1.isShowing() || Dlg.isShowing()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A non-empty PathNetwork means the network is already on the device. The step returns
        // before retitling the dialogs and before sending any message.
        if (!PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork").isEmpty()) {
            return;
        }

        String msgTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_network);
        String msgDownload = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sync_network);
        String msgSaving = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_network);

        Dlg1.setTitle(msgTitle);
        Dlg1.setMessage(msgDownload);

        Dlg.setTitle(msgTitle);
        Dlg.setMessage(msgSaving);

        String url = PreferenceManager.getInstance().getApiPreferences("UrlDownNetwork");
        DownloadManager downloadTask = new DownloadManager();
        if (downloadTask.exists(url)) {
            try {
                // Donwload network file
                List<File> files = downloadTask.setHandler(fileHandler).execute(url).get();
                Message msgPackageBaseDb = new Message();
                msgPackageBaseDb.obj = Dlg;
                finalSyncDone.sendMessage(msgPackageBaseDb);

                String zipStreetPath = files.get(0).getAbsolutePath();
                // Unzips the archive and stores its folder under PathNetwork; that path is what
                // makes later calls return early.
                saveNetworkFileAfterDownload(zipStreetPath);
            } catch (InterruptedException e) {
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            } catch (ExecutionException e) {
                e.printStackTrace();
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            } finally {
                // Hides the save dialog after a download attempt, whether or not it succeeded.
                finalSyncDone.sendEmptyMessage(0);
            }
        } else {
            erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_network), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
        }
    }


    /**
     * Downloads the locality archive, unzips it, and imports the relations from its localidade.db
     * file into TABLE_GIS_REL_LOCALIDADE_USO_SOLO.
     */
    public static void syncLocalidadeDb(Context context, ProgressDialog Dlg, ProgressDialog Dlg1, Handler fileHandler, Handler finalSyncDone) {
        while (Dlg1.isShowing() || Dlg.isShowing()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String msgTitle = GISagriApplication.getAppContext().getResources().getString(R.string.sync_tit_sync_localidade);
        String msgDownload = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_dwn_localidade);
        String msgSaving = GISagriApplication.getAppContext().getResources().getString(R.string.sync_msg_sv_localidade);

        Dlg1.setTitle(msgTitle);
        Dlg1.setMessage(msgDownload);

        Dlg.setTitle(msgTitle);
        Dlg.setMessage(msgSaving);

        String url = PreferenceManager.getInstance().getApiPreferences("UrlDownDbLocalidade");
        DownloadManager downloadTask = new DownloadManager();
        if (downloadTask.exists(url)) {
            try {
                // Donwload localidade file
                List<File> files = downloadTask.setHandler(fileHandler).execute(url).get();
                // Save file into the SQLite database
                Message msgPackageBaseDb = new Message();
                msgPackageBaseDb.obj = Dlg;
                finalSyncDone.sendMessage(msgPackageBaseDb);

                String unzipPath = FileManager.unZip(files.get(0).getAbsolutePath());

                // When unzipping returns null, nothing is imported and no error is recorded.
                if (unzipPath != null) {
                    // Joined directly to the unzip result, which is used as a folder prefix, in
                    // the same way as in syncBaseCadastro.
                    String basecadastroPath = unzipPath + "localidade.db";
                    Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.insertAllRel(basecadastroPath);
                }
            } catch (InterruptedException e) {
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            } catch (ExecutionException e) {
                e.printStackTrace();
                erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
            } finally {
                finalSyncDone.sendEmptyMessage(0);
            }
        } else {
            erros.add(new ErroHandler(context.getString(R.string.sync_tit_sync_localidade), ErroHandler.ErroCode.ARQUIVO_NAO_ENCONTRADO));
        }
    }

    /**
     * The parameter names differ from the other steps, but the call order is the same: saving
     * receives dlg and downloadDlg receives imagemDlg. Only the path of the extracted database is
     * stored under PathInsights; nothing is imported here.
     */
    public static void syncInsights(Context context, ProgressDialog saving, ProgressDialog downloadDlg, Handler fileHandler, Handler finalSyncDone) {
        while (downloadDlg.isShowing() || saving.isShowing()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String title = context.getString(R.string.sync_tit_sync_insights);
        String msgDownload = context.getString(R.string.sync_msg_sync_insights);
        String msgSaving = context.getString(R.string.sync_msg_save_insights);

        downloadDlg.setTitle(title);
        downloadDlg.setMessage(msgDownload);

        saving.setTitle(title);
        saving.setMessage(msgSaving);

        String url = PreferenceManager.getInstance().getApiPreferences("UrlDownInsights");
        String dbName = "insights.db";
        // A positive unit changes both the URL and the expected file name. Unit 7 uses the filter
        // template and expects "7_insights.db"; otherwise the name is "insights.db".
        if (GISagriApplication.getLoggedUser().getCdUnidadeGestao() > 0) {
            url = String.format(PreferenceManager.getInstance().getApiPreferences("UrlDownFilterInsights"), GISagriApplication.getLoggedUser().getCdUnidadeGestao());
            dbName = GISagriApplication.getLoggedUser().getCdUnidadeGestao() + "_" + dbName;
        }
        DownloadManager downloadTask = new DownloadManager();
        // A missing file adds no error, and a failure is only logged, so neither case affects the
        // summary dialog.
        if (downloadTask.exists(url)) {
            try {
                List<File> files = downloadTask.setHandler(fileHandler).execute(url).get();

                Message msg = new Message();
                msg.obj = saving;
                finalSyncDone.sendMessage(msg);

                // The unzip result is joined to the expected name, for example
                // "<unzip>7_insights.db". The path is stored without checking that the file
                // exists.
                String unzipPath = FileManager.unZip(files.get(0).getAbsolutePath()) + dbName;
                PreferenceManager.getInstance().setEnvironmentPreference("PathInsights", unzipPath);
            } catch (Exception e) {
                ExceptionManager.writeLog("BaseSync", "downloadGeodatabaseToEdit", e);
            } finally {
                finalSyncDone.sendEmptyMessage(0);
            }
        }
    }

    public static void syncEditaveis(Context context, ProgressDialog Dlg, Handler fileHandle, GrupoEdicao editSelected) {

    }

    /**
     * Starts the workflow sync only when both the hub URL and the company code preferences are
     * non-empty. When either is empty, this method returns without starting the edit sync.
     */
    public static void downloadWorkflowDatabase(Context context) {
        String urlEvvotecHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_EVVOTEC_HUB");
        String cdEmpresa = PreferenceManager.getInstance().getEnvironmentPreference("EVVOTEC_HUB_CD_EMPRESA");

        if (urlEvvotecHub != null && !urlEvvotecHub.isEmpty()
                && cdEmpresa != null && !cdEmpresa.isEmpty()) {
            ParameterRunnable callback = new ParameterRunnable() {
                @Override
                public void run() {
                    syncGeodatabaseEdits(context);
                }
            };
            // The callback makes WorkflowSync continue with the edit sync once it has finished.
            WorkflowSync workflowSync = new WorkflowSync(context, callback);
            workflowSync.startWorkflowSync();
        }
    }

    public static void syncWorlflow() {
    }


    /**
     * With no group filter and no finish callback, downloadGeodatabaseToEdit falls back to showing
     * the sync summary when it is done.
     */
    public static void syncGeodatabaseEdits(final Context context) {
        syncGeodatabaseEdits(context, null, null);
    }

    /**
     * Shows an indeterminate dialog that cannot be cancelled, asks the server for the user's edit
     * groups, stores each group, and asynchronously fetches the layer names of each group. It then
     * hands over to downloadGeodatabaseToEdit, which creates or syncs the editable geodatabases.
     */
    public static void syncGeodatabaseEdits(final Context context, final GrupoEdicao pGrupoEdicaoEspecifico, final ParameterRunnable callbackOnFinished) {

        final ProgressDialog pd = ProgressDialog.show(context, GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_title), GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_msg), true, false);

        // Created on the calling thread, so the summary dialog is shown there even when a request
        // callback triggers it.
        final Handler mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                BaseSync.showDialogSyncDone(context);
            }
        };


        final ParameterRunnable successCallback = new ParameterRunnable() {

            @Override
            public void run() {
                Log.d("VIVZ", "successCallback JSON");
                try {
                    // The first element of getValores holds the response body, and its "message"
                    // array lists the edit groups.
                    JSONArray jsons = new JSONArray(getValores());
                    JSONArray editsGrps = new JSONObject(String.valueOf(jsons.get(0))).getJSONArray("message");
                    List<GrupoEdicao> list = new LinkedList<>();
                    GrupoEdtDAO grupoEdtDAO = new GrupoEdtDAO();
                    for (int i = 0; i < editsGrps.length(); i++) {
                        JSONObject editJson = editsGrps.getJSONObject(i);
                        final GrupoEdicao grupoEdicao = new GrupoEdicao()
                                .setCdGrpEdit(editJson.getInt(grupoEdtDAO.JSON_CD_GRP_EDIT))
                                .setCdUsuario(editJson.getInt(grupoEdtDAO.JSON_CD_USUARIO))
                                .setNmGrpEdit(editJson.getString(grupoEdtDAO.JSON_NM_GRP_EDIT))
                                .setUrlFService(editJson.getString(grupoEdtDAO.JSON_URL_FSERVICE));
                        // A specific group filters the reply by feature service URL. If the server
                        // returns two groups and one matches, only that one is stored and queried.
                        if (pGrupoEdicaoEspecifico != null && !grupoEdicao.getUrlFService().equals(pGrupoEdicaoEspecifico.getUrlFService())) {
                            continue;
                        }
                        list.add(grupoEdicao);
                        // Stores or updates the group before its layers are requested, and the
                        // layers are stored under this group's code.
                        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                        ParameterRunnable layersCallback = new ParameterRunnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null value list means the layer request returned nothing,
                                    // so no layers are stored for this group.
                                    if (getValores() == null) {
                                        return;
                                    }
                                    JSONArray jsons = new JSONArray(getValores());
                                    // Stores each entry of "layers" by its name as a feature class
                                    // of the group.
                                    JSONArray editsLayer = new JSONObject(String.valueOf(jsons.get(0))).getJSONArray("layers");
                                    for (int i = 0; i < editsLayer.length(); i++) {
                                        JSONObject json = editsLayer.getJSONObject(i);
                                        final FeatureEdicao featureEdicao = new FeatureEdicao()
                                                .setCdGrpEdit(grupoEdicao.getCdGrpEdit())
                                                .setNmFClass(json.getString("name"));
                                        Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                                    }
                                } catch (Exception e) {
                                    ExceptionManager.writeLog(this.getClass().getName(), "syncGeodatabaseEdits", e);
                                }
                            }
                        };
                        // Asks the service for its JSON description. These requests are not
                        // awaited, so the geodatabase download below can start before the layer
                        // rows are stored.
                        RestConnectionManager.ArcGISServerGetRequestAsync(grupoEdicao.getUrlFService() + "?f=pjson", layersCallback);
                    }
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    // Passes the original filter and finish callback on, with the dialog enabled
                    // and no progress listener.
                    BaseSync.downloadGeodatabaseToEdit(context, pGrupoEdicaoEspecifico, callbackOnFinished, true, null);
                } catch (Exception e) {
                    // Any parsing or storage failure dismisses the progress dialog and shows the
                    // summary through mHandler.
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    mHandler.sendEmptyMessage(0);
                    ExceptionManager.writeLog("BaseSync", "syncGeodatabaseEdits", e);
                }
            }
        };


        final ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                // The failure callback expects the exception as the first value. It is logged and
                // recorded as a download failure under the listedits label before the summary is
                // shown.
                Exception exception = (Exception) getValores().get(0);
                ExceptionManager.writeLog(this.getClass().getName(), "syncGeodatabaseEdits", exception);
                erros.add(new ErroHandler(context.getString(R.string.listedits), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                pd.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        };

        List<Map> runtimeMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

        // The edit groups are requested only when at least one runtime map is downloaded; the user
        // code is appended directly to SyncServicesEdit. Otherwise the dialog is dismissed and the
        // summary is shown at once.
        if (runtimeMaps != null && runtimeMaps.size() > 0) {
            RestConnectionManager.GETasync(PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit") + GISagriApplication.getLoggedUser().getCdUsuario(), successCallback, failCallback);
        } else {
        	if (pd != null) {
        		pd.dismiss();
        	}
            showDialogSyncDone(context);
        }
    }

    /**
     * Same flow as syncGeodatabaseEdits. With no downloaded runtime map, however, this method
     * sends no request, dismisses pd and shows no summary.
     */
    public static void checkGeodatabaseEdits(final Context context, final GrupoEdicao pGrupoEdicaoEspecifico, final ParameterRunnable callbackOnFinished) {

        final ProgressDialog pd = ProgressDialog.show(context, GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_title), GISagriApplication.getAppContext().getResources().getString(R.string.edit_sync_dlg_msg), true, false);

        final Handler mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                BaseSync.showDialogSyncDone(context);
            }
        };


        final ParameterRunnable successCallback = new ParameterRunnable() {

            @Override
            public void run() {
                Log.d("VIVZ", "successCallback JSON");
                try {
                    JSONArray jsons = new JSONArray(getValores());
                    JSONArray editsGrps = new JSONObject(String.valueOf(jsons.get(0))).getJSONArray("message");
                    List<GrupoEdicao> list = new LinkedList<>();
                    GrupoEdtDAO grupoEdtDAO = new GrupoEdtDAO();
                    for (int i = 0; i < editsGrps.length(); i++) {
                        JSONObject editJson = editsGrps.getJSONObject(i);
                        final GrupoEdicao grupoEdicao = new GrupoEdicao()
                                .setCdGrpEdit(editJson.getInt(grupoEdtDAO.JSON_CD_GRP_EDIT))
                                .setCdUsuario(editJson.getInt(grupoEdtDAO.JSON_CD_USUARIO))
                                .setNmGrpEdit(editJson.getString(grupoEdtDAO.JSON_NM_GRP_EDIT))
                                .setUrlFService(editJson.getString(grupoEdtDAO.JSON_URL_FSERVICE));
                        // Filters by feature service URL exactly as syncGeodatabaseEdits does.
                        if (pGrupoEdicaoEspecifico != null && !grupoEdicao.getUrlFService().equals(pGrupoEdicaoEspecifico.getUrlFService())) {
                            continue;
                        }
                        list.add(grupoEdicao);
                        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(grupoEdicao);

                        ParameterRunnable layersCallback = new ParameterRunnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getValores() == null) {
                                        return;
                                    }
                                    JSONArray jsons = new JSONArray(getValores());
                                    JSONArray editsLayer = new JSONObject(String.valueOf(jsons.get(0))).getJSONArray("layers");
                                    for (int i = 0; i < editsLayer.length(); i++) {
                                        JSONObject json = editsLayer.getJSONObject(i);
                                        final FeatureEdicao featureEdicao = new FeatureEdicao()
                                                .setCdGrpEdit(grupoEdicao.getCdGrpEdit())
                                                .setNmFClass(json.getString("name"));
                                        Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(featureEdicao);
                                    }
                                } catch (Exception e) {
                                    ExceptionManager.writeLog(this.getClass().getName(), "syncGeodatabaseEdits", e);
                                }
                            }
                        };
                        // Starts the same layer requests as syncGeodatabaseEdits, without awaiting
                        // them.
                        RestConnectionManager.ArcGISServerGetRequestAsync(grupoEdicao.getUrlFService() + "?f=pjson", layersCallback);
                    }
                    if(pd!=null && pd.isShowing()){
                        pd.dismiss();
                    }
                    BaseSync.downloadGeodatabaseToEdit(context, pGrupoEdicaoEspecifico, callbackOnFinished, true, null);
                } catch (Exception e) {
                    if(pd!=null && pd.isShowing()){
                        pd.dismiss();
                    }
                    mHandler.sendEmptyMessage(0);
                    ExceptionManager.writeLog("BaseSync", "syncGeodatabaseEdits", e);
                }
            }
        };


        final ParameterRunnable failCallback = new ParameterRunnable() {
            @Override
            public void run() {
                Log.d("VIVZ", "failCallback JSON");
                Exception exception = (Exception) getValores().get(0);
                ExceptionManager.writeLog(this.getClass().getName(), "syncGeodatabaseEdits", exception);
                erros.add(new ErroHandler(context.getString(R.string.listedits), ErroHandler.ErroCode.FALHA_REALIZAR_DOWNLOAD));
                pd.dismiss();
                mHandler.sendEmptyMessage(0);
            }
        };

        List<Map> runtimeMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

        if (runtimeMaps != null && runtimeMaps.size() > 0) {
            RestConnectionManager.GETasync(PreferenceManager.getInstance().getApiPreferences("SyncServicesEdit") + GISagriApplication.getLoggedUser().getCdUsuario(), successCallback, failCallback);
        } else if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Sorts each group into create or sync. A group goes to create when it has no stored
     * geodatabase path or when its file is gone, and to sync only when the file exists. Example: A
     * has no path and goes to create; B's file exists and goes to sync; C has a path but no file
     * and goes to create.
     */
    public static void downloadGeodatabaseToEdit(final Context context, final GrupoEdicao pGrupoEdicaoEspecifico, final ParameterRunnable _callbackOnFinished, final boolean _showDialog, final DownloadManager.DownloadProgressListener downloadProgressListener) {

        final Handler mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                BaseSync.showDialogSyncDone(context);
            }
        };
        ParameterRunnable __callbackOnFinished;
        // When no callback is given, the default one posts to mHandler, which shows the summary
        // dialog.
        if (_callbackOnFinished == null) {
            __callbackOnFinished = new ParameterRunnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            };
        } else {
            __callbackOnFinished = _callbackOnFinished;
        }

        final ParameterRunnable callbackOnFinished = __callbackOnFinished;

        try {

            if (Database.TABLE_GIS_GRP_EDIT_RUNTIME.checkTableExists()) {
                List<GrupoEdicao> list = null;
                // A specific group is processed alone. Otherwise every group stored in
                // TABLE_GIS_GRP_EDIT_RUNTIME is checked.
                if (pGrupoEdicaoEspecifico != null) {
                    list = new ArrayList<>();
                    list.add(pGrupoEdicaoEspecifico);
                } else {
                    list = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getAllGrupoEdit();
                }

                if (list != null && list.size() > 0) {

                    List<GrupoEdicao> listToCreate = new LinkedList<>();
                    List<GrupoEdicao> listToSync = new LinkedList<>();

                    for (GrupoEdicao grupoEdicao : list) {
                        String geodatabasePath = PreferenceManager.getInstance().getEditableGeodatabasePath(grupoEdicao.getNmGrpEdit());

                        if (geodatabasePath == null || geodatabasePath.equals("")) {
                            listToCreate.add(grupoEdicao);
                        } else {
                            File file = new File(geodatabasePath);
                            if (file.exists()) {
                                listToSync.add(grupoEdicao);
                            } else {
                                listToCreate.add(grupoEdicao);
                            }
                        }
                    }

                    // Creation takes precedence. When any group needs creating, only listToCreate
                    // is processed in this call and listToSync is left out; with A to create and B
                    // to sync, only A is handed to doCreateGeodatabases.
                    if (listToCreate.size() > 0) {
                        EditSync editSync = new EditSync(context, callbackOnFinished, _showDialog);
                        editSync.setOnEditSyncFailListener(new EditSync.EditSyncFailListener() {

                            @Override
                            public void onFail() {
                                if (downloadProgressListener != null) {
                                    // Forwards the failure to the progress listener using the
                                    // triplet of the specific group.
                                    downloadProgressListener.onSyncEditDownloadFailed(pGrupoEdicaoEspecifico.getTriplet());
                                }
                            }
                        });
                        // Starts creating from index 0 of the list. EditSync receives the finish
                        // callback and the dialog flag.
                        editSync.doCreateGeodatabases(0, listToCreate);
                    } else if (listToSync.size() > 0) {
                        EditSync editSync = new EditSync(context, callbackOnFinished, _showDialog);
                        editSync.setOnEditSyncFailListener(new EditSync.EditSyncFailListener() {

                            @Override
                            public void onFail() {
                                if (downloadProgressListener != null) {
                                    downloadProgressListener.onSyncEditDownloadFailed(pGrupoEdicaoEspecifico.getTriplet());
                                }
                            }
                        });
                        // Starts syncing existing geodatabases from index 0, with the same
                        // callback and failure forwarding as creation.
                        editSync.doSyncGeodatabases(0, listToSync);
                    } else {
                        // Each path that has no work still runs the finish callback, so the caller
                        // learns that the step has ended.
                        callbackOnFinished.run();
                    }
                } else {
                    callbackOnFinished.run();
                }
            } else {
                callbackOnFinished.run();
            }
        } catch (Exception e) {
            // An exception shows the summary directly and does not run the finish callback.
            ExceptionManager.writeLog("BaseSync", "downloadGeodatabaseToEdit", e);
            showDialogSyncDone(context);
        }
    }

    /**
     * Parses the cube list into Cubo objects and deletes the local cubes that are not in it. Each
     * cube is inserted only if that delete succeeds, and a failed insert is logged per cube.
     */
    public static void parseInfoCubos(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);

            ArrayList<Cubo> listCubos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int cdRelatorio = jsonObject.getInt("CD_RELATORIO");
                int cdVisao = jsonObject.getInt("CD_VISAO");
                String dcrRelatorio = jsonObject.getString("DCR_RELATORIO");
                String dcrNomeFisico = jsonObject.getString("DCR_NOME_FISICO");

                Cubo cubo = new Cubo(cdRelatorio, cdVisao, dcrRelatorio, dcrNomeFisico);
                listCubos.add(cubo);
            }
            if (Database.TABLE_GIS_CUBO.deleteAllGisCuboNotIn(listCubos)) {
                for (Cubo cubo : listCubos) {
                    if (!Database.TABLE_GIS_CUBO.insertGisCubo(cubo)) {
                        ExceptionManager.writeLog("BaseSync", "parseInfoCubos", new Exception("Erro ao inserir cubo."));
                    }
                }
            }
        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoCubos", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoCubos", e);
        }
    }

    /**
     * Replaces the cube to map relation table. Malformed JSON fails before the delete and leaves
     * the table intact. A bad item fails after the delete and keeps only the rows inserted before
     * it.
     */
    public static void parseInfoRelCubosMapa(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);
            Database.TABLE_GIS_REL_CUBO_MAPA.deleteAllRelCuboMapa();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int cdRelatorio = jsonObject.getInt("CD_RELATORIO");
                String cdMapaRuntime = jsonObject.getString("CD_RUNTIME_MAPA_GERADO");

                Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(cdMapaRuntime, cdRelatorio);
            }
        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", e);
        }
    }

    /**
     * Removes each downloaded runtime map that the server no longer lists as active. Example:
     * local maps 10 and 11 with active list ["10"] removes map 11.
     */
    private static void parseInfoRuntimeAtivos(String result) {
        try {
            JSONArray jsonArray = new JSONArray(result);

            List<Map> syncedRuntimes = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
            List<String> ativosRuntimes = new ArrayList<String>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String cdMapaRuntime = jsonObject.getString("CD_MAPA_RUNTIME");
                ativosRuntimes.add(cdMapaRuntime);
            }

            for (Map map : syncedRuntimes) {
                if (!ativosRuntimes.contains(map.getCdMapaRuntime())) {

                    // The table row is removed only after the unzip folder has been deleted. A
                    // folder that cannot be removed keeps its row, and the next sync tries again.
                    if (FileManager.removeFile(map.getUnZipPath())) {
                        Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(map);
                    }
                }
            }
        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRuntimeAtivos", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRuntimeAtivos", e);
        }
    }

    /**
     * Replaces the logged user's runtime map relations. When removing the old rows reports false,
     * the method returns without parsing or inserting anything.
     */
    private static void parseInfoRelRuntimeUsuario(String result) {
        try {
            if (!Database.TABLE_GIS_REL_RUNTIME_USUARIO.removeRelRuntimeUsuarioByLoggedUser()) {
                return;
            }
            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String cdMapaRuntime = jsonObject.getString("CD_RUNTIME_MAPA_GERADO");
                Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cdMapaRuntime);
            }
        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", e);
        }
    }

    public static void parseColunasCubos(String result) {
        try {
            // The whole column table is deleted first. When the delete reports false, nothing is
            // parsed or inserted.
            if (!Database.TABLE_COLUNA_CUBO.deleteAllColunaCubo()) {
                return;
            }
            JSONArray jsonArray = new JSONArray(result);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int pkCubo = jsonObject.getInt("CUBO_PK");
                int pkColuna = jsonObject.getInt("COL_PK");
                String nmColuna = jsonObject.getString("NM_COL");
                String dscColuna = jsonObject.getString("DESC_COL");
                String type = jsonObject.getString("DATA_TYPE");
                String tipArea = jsonObject.getString("TIP_AREA_VISUALIZACAO");

                // Each item provides the six fields; a missing key ends the loop with the rows
                // inserted up to that point.
                Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(pkCubo, pkColuna, nmColuna, dscColuna, type, tipArea);
            }
        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseColunasCubos", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseColunasCubos", e);
        }
    }

    /**
     * Builds Basemap objects from the server list and deletes each local basemap that the list
     * does not contain. contains relies on Basemap.equals, and baseSync ignores the returned
     * value.
     */
    private static Boolean parseBasemaps(String resultDownloadedBasemap) {
        try {
            ArrayList<Basemap> stingyBasemaps = (ArrayList<Basemap>) Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps();
            ArrayList<Basemap> jsonBasemapList = new ArrayList<>();

            JSONArray jsons = new JSONArray(resultDownloadedBasemap);

            for (int i = 0; i < jsons.length(); i++) {
                JSONObject json = jsons.getJSONObject(i);
                Basemap basemap = new Basemap();
                basemap.setCdBasemap(json.getInt("CD_BASEMAP_OFFLINE"));
                // The creation timestamp's T separator is replaced by a space before the text is
                // passed to the database date parser.
                basemap.setDataCriacao(UtilsDAO.parseDBStringToDate(json.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));
                basemap.setNome(json.getString("DCR_NOME"));
                basemap.setUrlZip(json.getString("DCR_PATH"));
                basemap.setUrX(json.getDouble("UR_X"));
                basemap.setUrY(json.getDouble("UR_Y"));
                basemap.setLlX(json.getDouble("LL_X"));
                basemap.setLlY(json.getDouble("LL_Y"));

                jsonBasemapList.add(basemap);
            }

            for (Basemap basemap : stingyBasemaps) {
                if (!jsonBasemapList.contains(basemap)) {
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("MapUpdateCheck", "parseOutOfDateBasemaps", e);
        }

        return false;
    }

    /**
     * Keeps only the local basemaps whose code appears in the up-to-date list for the first
     * downloaded runtime map, and deletes the rest. A parse failure is logged before any delete,
     * so no basemap is removed in that case.
     */
    private static Boolean parseBasemapsCheckDelete(String resultUpToDateBasemap) {
        try {
            JSONArray jsons = new JSONArray(resultUpToDateBasemap);
            List<Long> upToDateBasemaps = new LinkedList<>();

            for (int i = 0; i < jsons.length(); i++) {
                JSONObject json = (JSONObject) jsons.get(i);
                upToDateBasemaps.add(json.getLong("CD_BASEMAP_OFFLINE"));
            }

            List<Basemap> localBasemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getAllBasemaps();

            for (Basemap basemap : localBasemaps) {
                if (!upToDateBasemaps.contains(basemap.getCdBasemap())) {
                    Database.TABLE_GIS_BASEMAP_OFFLINE.deleteBasemap(basemap);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("BaseSync", "parseBasemapsCheckDelete", e);
        }

        return true;
    }

    /**
     * With errors, shows them as a list, and tapping an entry opens its description and
     * information. Otherwise shows the success dialog. The list is not cleared here; only
     * startSync clears it.
     */
    private static void showDialogSyncDone(final Context context) {
        if (erros.size() > 0) {
            DialogUtils.showAletListDialog(context, erros, erro -> DialogUtils.showInfoDialog(context, erro.getDescription(), erro.getInformation()));
        } else {
            DialogUtils.showSuccessDialog(context, context.getString(R.string.evt_nevt_dlg_tit_success), context.getString(R.string.sync_com_sucesso));
        }
    }

    /**
     * Unzips the network archive and stores the resulting folder under PathNetwork. Once that
     * value is non-empty, later calls to syncNetwork skip the download.
     */
    public static void saveNetworkFileAfterDownload(String zipStreetPath) {
        String unzipPath = FileManager.unZip(zipStreetPath);
        PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", unzipPath);
    }


}
