/*
 * Checks the server for updated files in the background and either downloads them or marks them
 * outdated, skipping everything on the user's first access. onHandleIntent reads an optional
 * FireBaseData extra and the auto-update preference. With auto-update on, it first renews tokens
 * and syncs metadata, then registers listeners on a GisagriMobile and calls checkForUpdates. The
 * success listener compares the received list with the local database through getFilesToUpdate. It
 * either enqueues DownloadManager downloads, logged by saveId and followed by a notification
 * polled once per second, or sets each file's log to OUTDATED; the static notification builder is
 * shared with cancelAutoUpdate.
 */
package br.evvotec.gisagri.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import br.evvotec.gisagri.DTO.FireBaseData;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.SyncCenterDAO;
import br.evvotec.gisagri.models.File;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.sync.WorkflowSync;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.sync.auth.LoginGisRest;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class UpdateCheckService extends IntentService {

    /**
     * Tag for Logcat output and for the log entries written through ExceptionManager.
     */
    private final String TAG = "UpdateCheckService";
    /**
     * Gates the notification and the progress polling after downloads are enqueued; it is not
     * reassigned anywhere in this class, so it stays true.
     */
    private boolean NOTIFY_AUTO_UPDATE = true;
    private static int NOTIFICATION_AUTO_UPDATE = 1;
    /**
     * Static, so the notification can be cancelled through cancelAutoUpdate without an instance;
     * null means no auto-update notification is currently shown.
     */
    private static NotificationCompat.Builder autoUpdateBuilder;
    private static final String AUTO_UPDATE_CHANNEL_ID = "auto_update";
    /**
     * Polling interval in milliseconds for the progress checker: 1000, so one check per second.
     */
    private static int CHECK_TIME = 1000;
    /**
     * Created in scheduleProgressListerner on the main looper; the checker reposts itself through
     * it until all downloads end.
     */
    private Handler handler;
    private Runnable chekStatusRunnable;
    /**
     * Taken from the intent extras and persisted by allDownloadFinished; it stays null if the
     * intent carries no extras.
     */
    private FireBaseData fireBaseData;
    /**
     * Captured in onHandleIntent and read later by the success listener to choose between
     * downloading and marking files outdated.
     */
    private boolean autoUpdate = false;

    public UpdateCheckService() {
        super("UpdateCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // On first access the service returns before any network call, so nothing is synced,
        // checked or downloaded.
        if (PreferenceManager.getInstance().isUserFirstAccess()) {
            return;
        }

        if (intent.getExtras() != null) {
            fireBaseData = (FireBaseData) intent.getExtras().get("FireBaseData");
        }

        // Read once per intent; the success callback uses this stored value rather than reading
        // the preference again.
        autoUpdate = PreferenceManager.getInstance().isAutoUpdate();

        // Tokens are renewed before the metadata sync and the workflow fetches, so those requests
        // run with the renewed tokens.
        if (autoUpdate) {
            LoginGisRest loginGisRest = new LoginGisRest();
            loginGisRest.renewTokens();
            new SyncCenterDAO().syncMetadados(getApplicationContext());

            WorkflowSync workflowSync = new WorkflowSync(GISagriApplication.getAppContext(), null);

            try {
                // getMetadata returns its failure instead of throwing; rethrowing it stops the
                // loop, so companies after the first failing one are skipped.
                for (Integer idEmpresa : PreferenceManager.getInstance().getOfflineCompanies()) {

                    Exception exception = workflowSync.getMetadata(idEmpresa);

                    if (exception != null) {
                        throw exception;
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
                ExceptionManager.writeLog(TAG, "onHandleIntent", e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                ExceptionManager.writeLog(TAG, "onHandleIntent", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Listeners must be attached before checkForUpdates so the response reaches the callbacks
        // below.
        GisagriMobile gisagriMobile = new GisagriMobile();
        setListener(gisagriMobile);
        gisagriMobile.checkForUpdates();
    }

    private void setListener(AbstractGisRestSecurity gisagriMobile) {
        gisagriMobile.setOnSuccessListener(getOnSuccessListener());
        gisagriMobile.setOnFailListener(getOnFailListener());
    }

    private AbstractGisRestSecurity.SuccessListener getOnSuccessListener() {
        return new AbstractGisRestSecurity.SuccessListener() {
            @Override
            public void onSuccess(Object object, int status) {

                if (autoUpdate) {
                    // Becomes true only when at least one file is enqueued, so no notification or
                    // polling starts when nothing needs downloading.
                    boolean willUpdate = false;

                    // enfileira o download de cada arquivo que precisa ser atualizado
                    for (File file : getFilesToUpdate(object)) {
                        willUpdate = true;
                        DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(file.getUrl());

                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // Downloads run hidden, Wi-Fi only, into a file named after the remote
                        // file, with the stored refresh token sent as the Token header.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                        request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(file.getFileName())));
                        request.addRequestHeader("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
                        request.setVisibleInDownloadsUi(false);
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                        long downloadId = downloadManager.enqueue(request);
                        // Records an ENQUEUED log holding the DownloadManager id, which is how the
                        // progress checker later finds this download.
                        saveId(downloadId, file);
                    }

                    if (NOTIFY_AUTO_UPDATE && willUpdate) {
                        notifyAutoUpdate();
                        scheduleProgressListerner();
                    }
                } else {

                    // Without auto-update, files are only flagged; an OUTDATED log makes
                    // getFilesToUpdate list the file again on the next check.
                    for (File file : getFilesToUpdate(object)) {
                        Database.TABLE_FILE_LOG.updateFileLogStatus(file, FileLog.LogStatus.OUTDATED.toString());
                    }
                }
            }
        };
    }

    private void scheduleProgressListerner() {
        // The handler uses the main looper because this IntentService's worker thread ends when
        // onHandleIntent returns.
        handler = new Handler(getMainLooper());
        chekStatusRunnable = getProgressChecker;
        handler.postDelayed(chekStatusRunnable, CHECK_TIME);
    }

    /**
     * Sums bytes over every download whose log is still enqueued or downloading, updates the
     * percentage and reposts itself until the total reaches 100% or nothing is left to track.
     */
    Runnable getProgressChecker = new Runnable() {
        @Override
        public void run() {

            final DownloadManager.Query query = new DownloadManager.Query();
            List<FileLog> logs = Database.TABLE_FILE_LOG.getEnqueuedAndDownloading();

            // With no pending logs there is nothing to track, so the notification is cleared at
            // once.
            if (logs == null || logs.size() == 0) {
                allDownloadFinished();
                return;
            }

            long[] enqueuedAndDownloadingLogs = new long[logs.size()];
            for (int i = 0; i < logs.size(); i++) {
                enqueuedAndDownloadingLogs[i] = (logs.get(i)).getIdDownloadManager();
            }

            query.setFilterById(enqueuedAndDownloadingLogs);

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            try {
                long totalBytes = 0;
                long byteCount = 0;
                boolean unknownSize = false;
                // The do-while runs at least once even on an empty cursor; the getCount check
                // inside keeps that pass from reading a missing row.
                cursor.moveToFirst();

                do {
                    // soma o progresso de todos os downloads
                    if (cursor.getCount() > 0) {
                        byteCount += cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // DownloadManager reports a negative total while a size is unknown; the
                        // notification is then left unchanged and the check simply repeats.
                        if (size < 0) {
                            unknownSize = true;
                        } else {
                            totalBytes += size;
                        }
                    }
                } while (cursor.moveToNext());

                if (unknownSize) {
                    handler.postDelayed(chekStatusRunnable, CHECK_TIME);
                } else if (totalBytes > 0) {
                    // Integer percentage, for example 300 of 1200 bytes gives 30000 / 1200 = 25;
                    // Math.round converts the long to the int the notification takes.
                    long progress = byteCount * 100 / totalBytes;

                    // At 100% the downloads are treated as finished and polling stops; below that
                    // the notification is updated and the check is rescheduled.
                    if (Math.round(progress) == 100) {
                        allDownloadFinished();
                    } else {
                        updateAutoUpdateProgress(Math.round(progress));
                        handler.postDelayed(chekStatusRunnable, CHECK_TIME);
                    }
                } else {
                    // All sizes are known but add up to zero, so polling ends here too.
                    allDownloadFinished();
                }
            } finally {
                cursor.close();
            }
        }
    };

    /**
     * Parses the received object's text as a JSON array of File, with dates read by
     * DateDeserializer, and returns the remote files needing a download after the per-type filters
     * below.
     */
    public ArrayList<File> getFilesToUpdate(Object object) {

        ArrayList<File> filesToUpdate = new ArrayList<>();

        //lista de arquivos no banco de dados
        ArrayList<File> fileListDataBase = Database.TABLE_FILE.getFileList();

        //lista de arquivos recebida
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        Type listType = new TypeToken<ArrayList<File>>() {
        }.getType();
        ArrayList<File> fileListFireBase = gson.fromJson(object.toString(), listType);

        // ordena a lista
        Collections.sort(fileListDataBase);
        // Sorting the remote list sets the order in which files are later enqueued; lookups below
        // use indexOf, which depends on File equality, not on the sort.
        Collections.sort(fileListFireBase);


        // faz o filtro para client ativo/inativo
        boolean multicliente = CheckTools.isMulticlient();
        File fDB;


        // checa a lista de arquivos que precisam de download
        for (File fFireBase : fileListFireBase) {

            // checa se o log do arquivo é valido
            boolean logValido = false;

            // pesquisa pelo equivalente do banco de dados
            int posicao = fileListDataBase.indexOf(fFireBase);

            // se encontrou, compara a hash
            if (posicao != -1) {
                // A local match with the same hash is still downloaded again if its log is missing
                // or is ERROR or OUTDATED.
                fDB = fileListDataBase.get(posicao);
                if (fFireBase.getInfo().getHash().equals(fDB.getInfo().getHash())) {
                    FileLog fileLog = Database.TABLE_FILE_LOG.getFileLog(fFireBase);
                    if (null != fileLog && (fileLog.getStatus() != FileLog.LogStatus.ERROR && fileLog.getStatus() != FileLog.LogStatus.OUTDATED)) {
                        logValido = true;
                    }
                }
            }

            // se o arquivo está desatualizado ou não tem download ainda, adiciona na lista para update
            if (!logValido) {
                switch (fFireBase.getType()) {
                    case BASEMAP:
                        // Basemaps are kept only when related to the map and the current user; the
                        // id is converted to Long for that lookup.
                        if (Database.TABLE_GIS_REL_RUNTIME_BASEMAP.existsRelationshipWithMapAndCurrentUser(Long.valueOf(fFireBase.getId()))) {
                            filesToUpdate.add(fFireBase);
                        }
                        break;
                    case MAPA:
                        // Maps absent from the local table are never added, so only maps already
                        // stored can be updated here.
                        if (posicao > -1) {
                            if (Database.TABLE_GIS_REL_RUNTIME_USUARIO.checkRelExists(fFireBase.getId())) {
                                filesToUpdate.add(fFireBase);
                            }
                        }
                        break;
                    case METADADO_DB:
                    case WORKFLOW:
                    case PANORAMA:
                        // Kept when the device is not multiclient, the file has no filter, or the
                        // filter's client id is among the offline preferences.
                        if (!multicliente || fFireBase.getFilter() == null || this.isOffline(fFireBase.getFilter())) {
                            filesToUpdate.add(fFireBase);
                        }
                        break;
                    case CUBO:
                        try {
                            // A cube needs metadata JSON with info.cdRelatorio; missing metadata
                            // skips the file, and a parse or lookup error is logged and also skips
                            // it.
                            if (fFireBase.getMetadata() == null) {
                                break;
                            }
                            JSONObject json = new JSONObject(fFireBase.getMetadata());
                            int idRelatorio = json.getJSONObject("info").getInt("cdRelatorio");
                            if (Database.TABLE_GIS_REL_CUBO_MAPA.hasRelMapaCubo(idRelatorio)) {
                                filesToUpdate.add(fFireBase);
                            }
                        } catch (Exception e) {
                            ExceptionManager.writeLog(getClass().getName(), "getFilesToUpdate", e);
                        }
                        break;
                    default:
                        // Types without a rule are always added.
                        filesToUpdate.add(fFireBase);
                }
            }
        }

        return filesToUpdate;
    }


    private AbstractGisRestSecurity.FailListener getOnFailListener() {
        return new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(String message, int status) {
                // Failures are only logged at debug level; no retry is scheduled.
                Log.d(TAG, "Fail: " + message);
            }
        };
    }

    /**
     * Stores an ENQUEUED log and then the new file record before the download completes; the next
     * check then sees a matching hash with a valid log and does not enqueue the file again.
     */
    public void saveId(long taskId, File file) {

        // cria o log
        FileLog fileLog = new FileLog();
        fileLog.setIdArquivo(file.getId());
        fileLog.setFiltro(file.getFilter());
        fileLog.setTipoArquivo(file.getType());
        fileLog.setIdDownloadManager(taskId);
        fileLog.setStatus(FileLog.LogStatus.ENQUEUED);
        fileLog.setUpdateDate(new Date(System.currentTimeMillis()));

        // loga
        Log.d(TAG, fileLog.toString());
        // salva o log de download
        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
        //salva o modelo de arquivo atualizado sem baixar
        Database.TABLE_FILE.insertOrUpdate(file);
        // loga que salvou
        Log.d(TAG, "ID " + taskId + " enqueued");
    }

    public boolean isOffline(int idCliente) {
        // The offline preferences hold client ids as strings, so the int id is converted before
        // the lookup.
        return PreferenceManager.getInstance().getOfflinePreferences().contains(String.valueOf(idCliente));
    }

    //notifica
    private static NotificationManager getManager() {
        return (NotificationManager) GISagriApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);
    }

    public void notifyAutoUpdate() {
        // Starts the notification at 0% right after the downloads are enqueued.
        notifyAutoUpdate(0);
    }

    private void notifyAutoUpdate(int progress) {

        Intent intentOpenMap = new Intent(this, GISagriMobileActivity.class);
        intentOpenMap.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD);
        intentOpenMap.addCategory(Intent.CATEGORY_LAUNCHER);

        // Up to Android 11 FLAG_UPDATE_CURRENT is used; newer versions get FLAG_IMMUTABLE, since
        // Android 12 requires a mutability flag.
        PendingIntent pendingIntentOpenMap = PendingIntent.getActivity(this, GISagriMobileActivity.NOTIFICATION_ACTION_SHOW_DOWNLOAD, intentOpenMap,
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_IMMUTABLE);

        Intent intentCancelDownload = new Intent(this, GISagriMobileActivity.class);
        intentCancelDownload.putExtra(GISagriMobileActivity.NOTIFICATION_ACTION, GISagriMobileActivity.NOTIFICATION_ACTION_CANCEL_DOWNLOAD);
        PendingIntent pendingIntentCancelDownload = PendingIntent.getActivity(this, GISagriMobileActivity.NOTIFICATION_ACTION_CANCEL_DOWNLOAD, intentCancelDownload,
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_IMMUTABLE);

        // Notification channels exist only from Android 8; creating one that already exists
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager().createNotificationChannel(new NotificationChannel(AUTO_UPDATE_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        autoUpdateBuilder = new NotificationCompat.Builder(this, AUTO_UPDATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.gisagri_notify_icon_64)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setOngoing(true)
                .setContentIntent(pendingIntentOpenMap);

        // From Android 7 the percentage goes in the content text; older versions show it in the
        // content info field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            autoUpdateBuilder
                    .setContentTitle(getString(R.string.notification_auto_update_running))
                    .setContentText(progress + "%");
        } else {
            autoUpdateBuilder
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_auto_update_running))
                    .setContentInfo(progress + "%");
        }

        this.notify(NOTIFICATION_AUTO_UPDATE, autoUpdateBuilder);
    }

    public void updateAutoUpdateProgress(int progress) {

        // If the builder was cleared, for example by cancelAutoUpdate, the full notification is
        // rebuilt with the current percentage.
        if (autoUpdateBuilder == null) {
            notifyAutoUpdate(progress);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                autoUpdateBuilder.setContentText(progress + "%");
            } else {
                autoUpdateBuilder.setContentInfo(progress + "%");
            }

            getManager().notify(NOTIFICATION_AUTO_UPDATE, autoUpdateBuilder.build());
        }
    }

    private void allDownloadFinished() {
        cancelAutoUpdate();
        // Saves the FireBaseData received with the intent once all downloads end; this may be
        // null.
        PreferenceManager.getInstance().saveLogAutoUpdate(fireBaseData);
    }

    public static void cancelAutoUpdate() {
        // Only cancels when a notification was built; resetting the builder makes a later progress
        // update recreate it.
        if (autoUpdateBuilder != null) {
            getManager().cancel(NOTIFICATION_AUTO_UPDATE);
            autoUpdateBuilder = null;
        }
    }

    public void notify(int id, NotificationCompat.Builder notification){
        // Builds the notification from the builder and posts it under the given id, so it replaces
        // any notification with that id.
        getManager().notify(id, notification.build());
    }

}
