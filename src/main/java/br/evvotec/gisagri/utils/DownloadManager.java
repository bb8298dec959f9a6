/*
 * Downloads files in two ways. The first is an AsyncTask that streams each given URL over
 * HttpURLConnection into the current work folder and reports percentage and status through an
 * optional Handler. The second is a queue that hands files one at a time to the Android system
 * download service and records each step as a FileLog row. The queue keeps three pieces of shared
 * state, each entry holding an adapter, a group and a file model: filesToDownload for waiting
 * entries, currentDownload for the one the poller started, and filesDownloaingAsync for system
 * downloads found already running. registerListener must run before checkRunningDownload because
 * only it sets the context. It starts a polling thread that queries the system service each
 * second, starts the next queued file through request, and routes completions through
 * onDownloadEnded. A static helper enqueues a single system download and blocks until the receiver
 * reports it finished.
 */
package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.DTO.Triplet;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.SyncCenterAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.main.menus.SyncCenterFragment;
import br.evvotec.gisagri.interfaces.OnFailDownloadWorkflowListener;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.SyncCenter.Grupo;
import br.evvotec.gisagri.services.DownloadManagerReceiver;
import br.evvotec.gisagri.services.IDownloadManagerListener;
import br.evvotec.gisagri.sync.BaseSync;
import br.evvotec.gisagri.sync.WorkflowSync;
import br.evvotec.gisagri.utils.HandlerMessages.ChangeMessage;
import br.evvotec.gisagri.utils.HandlerMessages.ChangeProgressMessage;
import br.evvotec.gisagri.utils.HandlerMessages.HideMessage;
import br.evvotec.gisagri.utils.HandlerMessages.ShowMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AsyncTask type parameters are the URLs to fetch, the integer percentage published while a
 * file is read, and the list of local files handed to onPostExecute.
 */
public class DownloadManager extends AsyncTask<String, Integer, List<File>> {
    /**
     * Set only by registerListener; the polling thread, checkRunningDownload and the subtitle
     * messages read it.
     */
    private Context context;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute to choose between
     * the fail and success callbacks.
     */
    private Boolean isSuccess = false;
    /**
     * Both callbacks receive their arguments through setValores before run is called.
     */
    private ParameterRunnable successCallback;
    private ParameterRunnable failCallback;

    /**
     * Gains one entry per finished URL; onProgressUpdate uses its size to tell which file number
     * is being read.
     */
    List<File> rowItems;
    /**
     * Total URL count of the current execute call, used as the denominator of the "n of total"
     * status text.
     */
    int noOfURLs;
    /**
     * The polling loop in registerListener keeps running while this is true.
     */
    private boolean isListeneing;
    /**
     * Each registerListener call increments this shared counter, and its thread keeps the value it
     * got. A newer registration on any instance therefore makes every older polling thread exit at
     * its next loop check.
     */
    private static volatile int listenerGeneration;

    //Fila de downloads
    private Queue<Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File>> filesToDownload = new LinkedList<>();
    /**
     * System downloads that checkRunningDownload found already running; the poller reports their
     * progress, and onDownloadEnded removes each one when it finishes.
     */
    private ArrayList<Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File>> filesDownloaingAsync = new ArrayList<>();
    /**
     * While non-null, the poller starts no other queued file; onDownloadEnded and cancelDownload
     * clear it, and the poller clears it at once for editable and up-to-date workflow entries.
     */
    private Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> currentDownload;
    /**
     * Told when the workflow metadata fetch in the polling thread returns an exception.
     */
    private OnFailDownloadWorkflowListener onFailDownloadWorkflowListener;

    /**
     * The listener is invoked from the polling thread, not from the main thread.
     */
    public void setOnFailDownloadWorkflowListener(OnFailDownloadWorkflowListener onFailDownloadWorkflowListener) {
        this.onFailDownloadWorkflowListener = onFailDownloadWorkflowListener;
    }

    /**
     * Interface para controlar o progresso do download de arquivos
     */
    public interface DownloadProgressListener {
        /**
         * Called from the polling thread once per tick with the byte counts reported by the system
         * service; for fragmented files it receives the parent file with the current fragment's
         * counts.
         */
        void onBytesReceived(RecyclerView.Adapter adapter, Grupo grupo, br.evvotec.gisagri.models.File file, long partialLoaded, long totalLength);

        /**
         * Called by onDownloadEnded when a whole file ends, and with the Boolean result of the
         * editable geodatabase download.
         */
        void onCompleteDownload(RecyclerView.Adapter adapter, Grupo grupo, br.evvotec.gisagri.models.File file, boolean success);

        /**
         * Called just before request for WORKFLOW files whose group has a workflow.
         */
        void onSingleWorkflowFileDownloadStarted(RecyclerView.Adapter adapter, Grupo grupo, br.evvotec.gisagri.models.File file);

        /**
         * Called after a non-fragmented completion once both the waiting queue and the running
         * list are empty.
         */
        void onAllDownloadsCompleted();

        void onSyncEditDownloadFailed(Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet);
    }

    /**
     * Optional; when it is null the AsyncTask path sends no UI messages. Each message carries a
     * Show, ChangeProgress, Change or Hide message object in obj.
     */
    private Handler handler;

    //region construct
    public DownloadManager() {
        super();
    }

    /**
     * Returns this so that configuration calls can be chained before execute.
     */
    public DownloadManager setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }
    //endregion

    //region callbacks
    public DownloadManager failCallback(ParameterRunnable failRunnable) {
        // Chainable; a failure value is only attached if this is set before doInBackground throws.
        this.failCallback = failRunnable;
        return this;
    }

    /**
     * Chainable; on success the runnable gets the list of downloaded files as its single value.
     */
    public DownloadManager successCallback(ParameterRunnable successRunnable) {
        this.successCallback = successRunnable;
        return this;
    }
    //endregion

    //region public

    @Override
    protected List<File> doInBackground(String... urls) {
        // Holds the file of the most recent URL.
        File result = null;
        // Both fields are set before the first download so onProgressUpdate can build the "n of
        // total" text from the start.
        noOfURLs = urls.length;
        rowItems = new ArrayList<>();
        try {
            // URLs are fetched one after another, and the first exception stops the loop. Files
            // already finished stay in rowItems so onPostExecute can delete them.
            for (String url : urls) {
                result = downloadFile(url);
                this.rowItems.add(result);
            }
            isSuccess = true;
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "doInBackground", e);
            if (failCallback != null) {
                // The exception becomes the only value of the fail callback, which onPostExecute
                // runs later.
                List valores = new ArrayList<>();
                valores.add(e);
                failCallback.setValores(valores);
            }
            isSuccess = false;
        }
        // Returned on failure too, so the files fetched before the error reach onPostExecute.
        return rowItems;
    }

    /**
     * Convenience overload with no callback; it resolves the path the same way as the
     * three-argument version.
     */
    public File downloadFile(String fileUrl, String downloadPath) throws Exception {
        return downloadFile(fileUrl, downloadPath, null);
    }

    public File downloadFile(String fileUrl, String downloadPath, ParameterRunnable callback) throws Exception {
        // A plain path is wrapped as a DocumentFile so the same content-resolver code writes both
        // folders and document trees.
        File file = new File(downloadPath);
        DocumentFile targetFile = DocumentFile.fromFile(file);
        return downloadFile(fileUrl, targetFile, callback);
    }

    /**
     * Writes the response into a child of documentFile named after the last URL path segment and
     * returns it as a java.io.File through FileManager. It returns null when the task is cancelled
     * during the read, and it throws on connection or stream errors.
     */
    public File downloadFile(String fileUrl, DocumentFile documentFile, ParameterRunnable callback) throws Exception {
        HttpURLConnection c = null;
        InputStream input = null;
        OutputStream output = null;
        DocumentFile file = null;

        try {
            URL url = new URL(fileUrl);
            c = (HttpURLConnection) url.openConnection();
            // The timeout comes from the general preference "downloadTimeout" parsed as an int and
            // defaults to 36000 ms. A non-numeric value throws NumberFormatException, which
            // neither catch below handles, so it reaches the caller.
            String durationTimeoutStr = PreferenceManager.getInstance().getGeneralPreferences("downloadTimeout");
            int timeoutValue = 36000;
            if (durationTimeoutStr != null)
                timeoutValue = Integer.parseInt(durationTimeoutStr);
            // The same value is used as the connect timeout and, after the token header, as the
            // read timeout.
            c.setConnectTimeout(timeoutValue);

            // The refresh token is sent as a "Token" header only when the sync center is enabled.
            if (PreferenceManager.hasSyncCenter()) {
                c.setRequestProperty("Token", PreferenceManager.getInstance().getUserPreferences("RefreshToken"));
            }

            c.setReadTimeout(timeoutValue);
            c.connect();

            String fileName = fileUrl.replace("\\", "/");
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            // An existing child with the same name is reused and overwritten; otherwise a new one
            // is created with a null MIME type.
            file = documentFile.findFile(fileName);

            if (file == null)
                file = documentFile.createFile(null, fileName);

            // getContentLength returns -1 when the server sends no length, and progress is then
            // not published.
            int totalFileSize = c.getContentLength();
            long totalIndex = 0;
            input = c.getInputStream();

            output = GISagriApplication.getAppContext().getContentResolver().openOutputStream(file.getUri());
            byte data[] = new byte[4096];
            int count;
            // Reads in 4096-byte chunks until the stream returns -1.
            while ((count = input.read(data)) != -1) {
                totalIndex = totalIndex + count;
                // On cancellation the method returns null before writing the chunk; the finally
                // block still closes both streams and disconnects.
                if (isCancelled()) {// Catch cancel
                    return null;
                }
                // Publish the progress
                if (totalFileSize > 0) {
                    // totalIndex is a long, so the product cannot overflow an int; 1,048,576 of
                    // 4,194,304 bytes gives 104,857,600 / 4,194,304 = 25.
                    Integer percentageLoaded = (int) (totalIndex * 100 / totalFileSize);
                    publishProgress(percentageLoaded);
                }
                output.write(data, 0, count);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it must be caught first to be
            // rethrown unchanged, without deleting anything or replacing its message.
            throw e;
        } catch (IOException e) {
            // Other I/O errors are logged, the target file is deleted if it was created, and a new
            // IOException with a localized message is thrown in place of the original.
            ExceptionManager.writeLog(getClass().getName(), "downloadFile", e);
            if (file != null)
                file.delete();
            throw new IOException(GISagriApplication.getAppContext().getResources().getString(R.string.msg_error_dwn_cox_perdida));
        } finally {
            // Output is closed before input; a close error is only logged so it cannot hide the
            // result or the exception in flight.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ex) {
                ExceptionManager.writeLog(getClass().getName(), "downloadFile", ex);
            }

            if (c != null) c.disconnect();
        }
        // The DocumentFile is turned back into a java.io.File for the caller.
        return FileManager.getFileFromDocumentFile(file);
    }

    private File downloadFile(String fileUrl) throws Exception {
        // The AsyncTask path always writes into the current work folder.
        return downloadFile(fileUrl, FileManager.getCurrentWorkFolder(), null);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Without a handler nothing is shown, including the file count text.
        if (handler == null) return;

        // The first message carries the percentage of the file being read.
        Message message = new Message();
        message.obj = new ChangeProgressMessage(progress[0]);
        handler.sendMessage(message);

        if (rowItems != null) {
            // With noOfURLs = 3 and one finished file the text reads "2 of 3"; the guard skips the
            // text once the next number would exceed the total.
            if (rowItems.size() + 1 > noOfURLs) return;
            message = new Message();
            String msg = String.format(GISagriApplication.getAppContext().getResources().getString(R.string.sync_download_update), rowItems.size() + 1, noOfURLs);
            message.obj = new ChangeMessage(msg);
            handler.sendMessage(message);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // ShowMessage(true) is sent on the main thread before doInBackground starts.
        if (handler == null) return;
        Message message = new Message();
        message.obj = new ShowMessage(true);
        handler.sendMessage(message);
    }

    @Override
    protected void onPostExecute(List<File> result) {
        try {
            // The fail callback runs with the exception set in doInBackground, and then the files
            // fetched before the error are deleted.
            if (!isSuccess) {
                failCallback.run();
                for (File file : result)
                    file.delete();
            } else {
                // Without a success callback a successful run only hides the progress UI.
                if (successCallback != null) {
                    List valores = new ArrayList<>();
                    valores.add(result);
                    successCallback.setValores(valores);
                    successCallback.run();
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by either callback are logged and not rethrown.
            ExceptionManager.writeLog("DownloadManager", "onPostExecute", e);
        } finally {
            // HideMessage is sent even when a callback throws, so the progress UI started in
            // onPreExecute is always closed when a handler exists.
            if (handler != null) {
                Message message = new Message();
                message.obj = new HideMessage(true);
                handler.sendMessage(message);
            }
        }
    }
    //endregion

    //region exists
    public boolean exists(String URLName) {
        // Sends a HEAD request on a separate AsyncTask and blocks the caller with get() until it
        // returns; any error, on either thread, gives false.
        try {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // setFollowRedirects is static, so it turns off redirect following for
                        // every HttpURLConnection created later in the process, and a redirect
                        // here then counts as not existing.
                        HttpURLConnection.setFollowRedirects(false);
                        HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
                        con.setRequestMethod("HEAD");
                        // Only status 200 counts; 204, 3xx and 4xx all give false.
                        return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
                    } catch (Exception e) {
                        return false;
                    }
                }
            };
            return task.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands one file or fragment to the system download service and records a FileLog. The log is
     * DOWNLOADING with the system id when the enqueue succeeds, or ERROR with the exception
     * message when it fails, and it is written in the finally block either way.
     */
    public void request(br.evvotec.gisagri.models.File file) {
        FileLog fileLog = new FileLog();
        fileLog.setIdArquivo(file.getId());
        fileLog.setFiltro(file.getFilter());
        fileLog.setTipoArquivo(file.getType());
        fileLog.setUpdateDate(Calendar.getInstance().getTime());

        try {

            // The destination is the FileManager download location for the file's own name.
            String destinationReal = file.getFileName();

            android.app.DownloadManager downloadManager = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(file.getUrl()));
            request.setTitle(file.getType().getValue());
            request.setDescription(file.getName());
            request.setDestinationUri(Uri.fromFile(FileManager.getDownloadManagerFile(destinationReal)));

            // Notifications stay hidden on the user's first access and are visible otherwise.
            request.setNotificationVisibility(PreferenceManager.getInstance().isUserFirstAccess() ? android.app.DownloadManager.Request.VISIBILITY_HIDDEN : android.app.DownloadManager.Request.VISIBILITY_VISIBLE);

            String refreshToken = PreferenceManager.getInstance().getUserPreferences("RefreshToken");
            // Unlike downloadFile, this path always adds the Token header, whether or not the sync
            // center is enabled.
            request.addRequestHeader("Token", refreshToken);

            // The system id stored on the file model is what the poller, getTriplet and
            // onDownloadEnded use to match system rows back to queue entries.
            file.setIdDownloadManager(downloadManager.enqueue(request));
            fileLog.setStatus(FileLog.LogStatus.DOWNLOADING);
            fileLog.setIdDownloadManager(file.getIdDownloadManager());

        } catch (Exception ex) {
            fileLog.setStatus(FileLog.LogStatus.ERROR);
            fileLog.setMessage(ex.getMessage());
            Log.e(getClass().getName(), ex.getMessage());
        } finally {
            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
        }
    }

    /**
     * Queues a file for the poller after writing ENQUEUED logs and file rows for it and its
     * fragments. Outside always-sync groups, files already up to date or queued are ignored, as is
     * the file currently downloading.
     */
    public synchronized void enqueue(RecyclerView.Adapter adapter, Grupo grupo, br.evvotec.gisagri.models.File file) {
        if (!grupo.isAlwaysSync() && (file.isUptodate() || file.isQueued())) return;

        if (currentDownload != null && currentDownload.getThird().equals(file)) return;
        // A waiting entry equal to this file stops the add only when that entry is up to date.
        for (Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> arquivo : filesToDownload) {
            if (arquivo.getThird().equals(file)) {
                if (arquivo.getThird().isUptodate())
                    return;
            }
        }

        // A file can reach this point up to date only in an always-sync group, because the first
        // check returns for all others; it is marked queued here.
        if (file.isUptodate()) file.isQueued(true);

        // Each fragment gets its own ENQUEUED log and file row before the parent is recorded.
        if (file.hasFragments()) {
            for (br.evvotec.gisagri.models.File fileFragment : file.getFragments()) {
                final br.evvotec.gisagri.models.File fileFragment2 = fileFragment;
                // Double-brace initialization: an anonymous FileLog subclass whose initializer
                // copies the fragment's id, filter, type and system id.
                FileLog fileLog2 = new FileLog() {{
                    setIdDownloadManager(fileFragment2.getIdDownloadManager());
                    setIdArquivo(fileFragment2.getId());
                    setFiltro(fileFragment2.getFilter());
                    setTipoArquivo(fileFragment2.getType());
                    setStatus(FileLog.LogStatus.ENQUEUED);
                    setUpdateDate(Calendar.getInstance().getTime());
                }};

                Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog2);
                Database.TABLE_FILE.insertOrUpdate(fileFragment);
            }
        }

        FileLog fileLog = new FileLog() {{
            setIdDownloadManager(file.getIdDownloadManager());
            setIdArquivo(file.getId());
            setFiltro(file.getFilter());
            setTipoArquivo(file.getType());
            setStatus(FileLog.LogStatus.ENQUEUED);
            setUpdateDate(Calendar.getInstance().getTime());
        }};

        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
        Database.TABLE_FILE.insertOrUpdate(file);
        // The entry is added to the waiting queue only after its database rows are written.
        this.filesToDownload.add(new Triplet<>(adapter, grupo, file));
    }

    /**
     * Reconciles FileLog rows with the system download service. Running system downloads go to
     * filesDownloaingAsync; successful or unknown ids become UPDATED and failed ones ERROR. Logs
     * that are ENQUEUED, or DOWNLOADING without a system id, are put back on the waiting queue.
     * Logs with any other status are left alone.
     */
    public synchronized void checkRunningDownload(RecyclerView.Adapter adapter, Grupo grupo, ArrayList<br.evvotec.gisagri.models.File> files) {
        // Uses the context field, so registerListener must have run first.
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();

        for (br.evvotec.gisagri.models.File f : files) {

            FileLog fileLog = Database.TABLE_FILE_LOG.getFileLog(f);

            if (fileLog.getStatus() == FileLog.LogStatus.DOWNLOADING && fileLog.getIdDownloadManager() > 0) {
                //verifica se esta na fila de downloads
                query.setFilterById(fileLog.getIdDownloadManager());
                Cursor cursor = downloadManager.query(query);

                // A missing row means the system service no longer holds that id, and the file is
                // recorded as UPDATED.
                if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                    fileLog.setStatus(FileLog.LogStatus.UPDATED);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    continue;
                }

                int statusInt = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));

                // A running system download is not requested again; listing it in
                // filesDownloaingAsync lets the poller report its progress and completion.
                if (statusInt == android.app.DownloadManager.STATUS_RUNNING) {
                    f.isQueued(true);
                    f.setIdDownloadManager(fileLog.getIdDownloadManager());
                    this.filesDownloaingAsync.add(new Triplet<>(adapter, grupo, f));
                    cursor.close();
                    continue;
                } else if (statusInt == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                    fileLog.setStatus(FileLog.LogStatus.UPDATED);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                    cursor.close();
                    continue;
                } else if (statusInt == android.app.DownloadManager.STATUS_FAILED) {
                    fileLog.setStatus(FileLog.LogStatus.ERROR);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                    cursor.close();
                    continue;
                } else {
                    cursor.close();
                    continue;
                }
            } else
            if (fileLog.getStatus() == FileLog.LogStatus.ENQUEUED ||
                    (fileLog.getStatus() == FileLog.LogStatus.DOWNLOADING && fileLog.getIdDownloadManager() <= 0)) {
                // DOWNLOADING without a system id means the file never reached the system service,
                // so the log goes back to ENQUEUED to match the queue.
                if (fileLog.getStatus() == FileLog.LogStatus.DOWNLOADING) {
                    fileLog.setStatus(FileLog.LogStatus.ENQUEUED);
                    Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                }
                f.isQueued(true);
                this.filesToDownload.add(new Triplet<>(adapter, grupo, f));
            }
        }
    }

    /**
     * The polling thread runs once a second while isListeneing is true and no later call, on any
     * instance, has started a newer polling thread. It reports progress,
     * finishes downloads seen as done, and starts the next queued file when nothing is active. The
     * receiver listener registered below reports completions and unzip progress.
     */
    public void registerListener(Context context, DownloadProgressListener downloadProgressListener) {
        // The flag and the context are set before the thread starts, because the thread reads the
        // context to get the system service.
        this.isListeneing = true;
        this.context = context;
        // The thread keeps this value; a later registration raises the shared counter and ends
        // this loop.
        final int generation = ++listenerGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    android.app.DownloadManager downloadManager = (android.app.DownloadManager) DownloadManager.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
                    android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();

                    // The cursor variable survives across ticks; once closed, it fails the
                    // isClosed check below, which lets a tick with nothing to query reach the
                    // branch that starts a queued file.
                    Cursor cursor = null;
                    while (DownloadManager.this.isListeneing && generation == listenerGeneration) {
                        try {
                            // The sleep comes first, so the first query happens one second after
                            // registration.
                            Thread.sleep(1000);
                            // The system service is queried only when something is being tracked;
                            // getIds supplies the ids of the current entry and the running
                            // entries.
                            if (currentDownload != null || !filesDownloaingAsync.isEmpty()) {
                                query.setFilterById(getIds());
                                cursor = downloadManager.query(query);
                            }

                            // Only the first row of the result is read each tick, so one
                            // download's figures are handled per second.
                            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                                // Held while the row updates shared state, on the same monitor as
                                // enqueue, cancelDownload and onDownloadEnded.
                                synchronized (DownloadManager.this) {
                                cursor.moveToFirst();
                                long idDownload = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
                                long totalSize = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                long bytesDownloadedSoFar = cursor.getLong(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));

                                // Finished rows are handled here only while the running list is
                                // non-empty; completion of the current download alone arrives
                                // through the receiver listener registered below.
                                if (status != android.app.DownloadManager.STATUS_RUNNING && !filesDownloaingAsync.isEmpty()) {
                                    // The log is found by the system id from the row.
                                    FileLog log = Database.TABLE_FILE_LOG.getFileLogById(idDownload);
                                    switch (status) {
                                        case android.app.DownloadManager.STATUS_SUCCESSFUL:
                                            onDownloadEnded(log, true, downloadProgressListener);
                                            break;
                                        case android.app.DownloadManager.STATUS_FAILED:
                                            onDownloadEnded(log, false, downloadProgressListener);
                                            break;

                                    }
                                }
                                if (currentDownload != null) {
                                    // For fragmented files the row's id selects the fragment, and
                                    // the listener gets the parent with that fragment's byte
                                    // counts.
                                    if (currentDownload.getThird().hasFragmentsToSync()) {
                                        br.evvotec.gisagri.models.File file = currentDownload.getThird().getFragment(idDownload);
                                        file.setBytesDownloadedSoFar(bytesDownloadedSoFar);
                                        // The stored size is replaced whenever the system service
                                        // reports a different total.
                                        if (file.getInfo().getSize() != totalSize)
                                            file.getInfo().setSize(totalSize);
                                        if (downloadProgressListener != null)
                                            downloadProgressListener.onBytesReceived(currentDownload.getFirst(), currentDownload.getSecond(), currentDownload.getThird(), bytesDownloadedSoFar, totalSize);
                                    } else {
                                        currentDownload.getThird().setBytesDownloadedSoFar(bytesDownloadedSoFar);
                                        if (currentDownload.getThird().getInfo().getSize() != totalSize)
                                            currentDownload.getThird().getInfo().setSize(totalSize);
                                        if (downloadProgressListener != null) {
                                            // The first row may belong to a running entry rather
                                            // than the current one, so the listener is called only
                                            // when the ids match.
                                            if (currentDownload.getThird().getIdDownloadManager() == idDownload)
                                                downloadProgressListener.onBytesReceived(currentDownload.getFirst(), currentDownload.getSecond(), currentDownload.getThird(), bytesDownloadedSoFar, totalSize);
                                        }
                                    }
                                } else if (downloadProgressListener != null && !filesDownloaingAsync.isEmpty()) {
                                    // With no current download, the running entry with the row's
                                    // id receives the progress.
                                    for (Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> file : filesDownloaingAsync) {
                                        if (file.getThird() != null && file.getThird().getIdDownloadManager() == idDownload) {
                                            file.getThird().setBytesDownloadedSoFar(bytesDownloadedSoFar);
                                            if (downloadProgressListener != null)
                                                downloadProgressListener.onBytesReceived(file.getFirst(), file.getSecond(), file.getThird(), bytesDownloadedSoFar, totalSize);
                                            break;
                                        }
                                    }
                                }
                                }
                            } else if (currentDownload == null && !filesToDownload.isEmpty()) {
                                // This starts the next queued file only when no cursor row was
                                // read this tick. Only the poll holds the lock: the workflow
                                // fetch below waits for a broadcast that the main thread delivers.
                                synchronized (DownloadManager.this) {
                                    // Only the poll holds the monitor, so cancelDownload can clear
                                    // currentDownload from another thread while the rest of this
                                    // branch runs.
                                    currentDownload = filesToDownload.poll();
                                }
                                // Before a workflow group's first file runs, its workflow metadata
                                // is fetched on this thread, and the group subtitle shows the
                                // search message during the fetch.
                                if ((currentDownload.getSecond().hasWorkflow() && !currentDownload.getSecond().isWorkflowSynced())) {
                                    Grupo grupo = currentDownload.getSecond();
                                    // The adapter stored in the entry is used as a
                                    // SyncCenterAdapter.GrupoAdapter.
                                    SyncCenterAdapter.GrupoAdapter adapter = (SyncCenterAdapter.GrupoAdapter) currentDownload.getFirst();
                                    adapter.updateSubtitle(currentDownload.getSecond(), DownloadManager.this.context.getString(R.string.buscando_info_workflow));
                                    WorkflowSync workflowSync = new WorkflowSync(DownloadManager.this.context, null);
                                    // A file without a filter fetches metadata with filter 0.
                                    int filter = 0;
                                    if (currentDownload.getThird().getFilter() != null)
                                        filter = currentDownload.getThird().getFilter();
                                    // The result goes into a static field of SyncCenterFragment,
                                    // where the fragment can read it.
                                    SyncCenterFragment.hubException = workflowSync.getMetadata(filter);
                                    // Re-checked because cancelDownload may have cleared
                                    // currentDownload during the fetch; the group is marked synced
                                    // even when the fetch failed, so it is not fetched again.
                                    if (currentDownload != null) {
                                        currentDownload.getSecond().isWorkflowSynced(true);
                                    }
                                    if (SyncCenterFragment.hubException != null) {
                                        ExceptionManager.writeLog(getClass().getName(), "doInBackground", SyncCenterFragment.hubException.getMessage());
                                        if (onFailDownloadWorkflowListener != null) {
                                            onFailDownloadWorkflowListener.onDatabaseFaildDownload();
                                        }
                                    }
                                    adapter.updateSubtitle(grupo, "");
                                }

                                // Editable files skip the system service: the geodatabase download
                                // is posted to the main looper. Its ParameterRunnable receives the
                                // Boolean success as its first value and forwards it as
                                // onCompleteDownload.
                                if (currentDownload.getThird().getType() == br.evvotec.gisagri.models.File.Type.EDITAVEIS) {
                                    // A final copy keeps the entry for the posted lambda, because
                                    // currentDownload is cleared right after posting so the next
                                    // queued file can start on a later tick.
                                    final Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet2 = currentDownload;
                                    new Handler(DownloadManager.this.context.getMainLooper()).post(() -> {

                                        GrupoEdicao grupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(Long.parseLong(triplet2.getThird().getId()));
                                        grupoEdicao.setTriplet(triplet2);

                                        BaseSync.downloadGeodatabaseToEdit(DownloadManager.this.context, grupoEdicao, new ParameterRunnable() {
                                            @Override
                                            public void run() {
                                                if (downloadProgressListener != null) {
                                                    downloadProgressListener.onCompleteDownload(triplet2.getFirst(), triplet2.getSecond(), triplet2.getThird(), (Boolean) getValores().get(0));
                                                }
                                            }
                                        }, false, downloadProgressListener);
                                    });
                                    currentDownload = null;
                                } else if (currentDownload.getThird().isUptodate() && currentDownload.getThird().getType().equals(br.evvotec.gisagri.models.File.Type.WORKFLOW)) {
                                    FileLog log = new FileLog();
                                    log.setIdArquivo(currentDownload.getThird().getId());
                                    log.setFiltro(currentDownload.getThird().getFilter());
                                    log.setTipoArquivo(currentDownload.getThird().getType());
                                    log.setUpdateDate(Calendar.getInstance().getTime());
                                    log.setStatus(FileLog.LogStatus.UPDATED);
                                    log.setIdDownloadManager(currentDownload.getThird().getIdDownloadManager());

                                    DownloadManager.this.onDownloadEnded(log, true, downloadProgressListener);
                                    currentDownload = null;
                                } else {
                                    if (currentDownload.getSecond().hasWorkflow()) {
                                        br.evvotec.gisagri.models.File arquivo = currentDownload.getThird();
                                        if (arquivo.getType().equals(br.evvotec.gisagri.models.File.Type.WORKFLOW)) {
                                            downloadProgressListener.onSingleWorkflowFileDownloadStarted(currentDownload.getFirst(), currentDownload.getSecond(), arquivo);
                                        }

                                    }

                                    // A fragmented file starts with its current syncing fragment;
                                    // onDownloadEnded then requests the remaining fragments one by
                                    // one.
                                    request(currentDownload.getThird().hasFragments() ? currentDownload.getThird().getCurrentSyncingFragment() : currentDownload.getThird());
                                }
                            }

                            // Closed every tick; a later tick with no new query then finds it
                            // closed.
                            if (cursor != null) {
                                cursor.close();
                            }

                        } catch (NullPointerException ex) {
                            // A NullPointerException during a tick, such as one from
                            // currentDownload being cleared by cancelDownload mid-branch, is
                            // logged as a cancellation, and the loop continues.
                            Log.e(getClass().getName(), "Canceled Download");
                        } catch (Exception ex) {
                            // Any other failure during a tick is logged, and polling continues on
                            // the next tick.
                            Log.e(getClass().getName(), ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    // Failures outside the loop, such as getting the system service, end the
                    // polling thread.
                    Log.e(getClass().getName(), ex.getMessage());
                }
            }
        }).start();

        // Sets the listener on the receiver singleton: finished downloads clear the group subtitle
        // and go through onDownloadEnded, and save progress is shown in the subtitle.
        DownloadManagerReceiver.getInstance(this.context).setOnDownloadManagerListener(null, new IDownloadManagerListener() {
            @Override
            public void onDownloadStarted(FileLog log) {

            }

            @Override
            public void onDownloadProgress(FileLog log, double percentage) {

            }

            @Override
            public void onDownloadFinished(FileLog log, boolean success) {
                // The subtitle is cleared first because onDownloadEnded can null currentDownload,
                // after which getTriplet would no longer find the entry.
                clearSubtitle(log);
                onDownloadEnded(log, success, downloadProgressListener);
            }

            @Override
            public void onDownloadBeginSave(FileLog log) {
                // Progress 0 selects the message without a percentage.
                updateSubtitle(log, 0);
            }

            @Override
            public void onDownloadSaveProgress(FileLog log, int progress) {
                updateSubtitle(log, progress);
            }
        });

    }

    /**
     * Synchronized because getTriplet reads currentDownload and the running list.
     */
    private synchronized void clearSubtitle(FileLog log) {
        Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet = getTriplet(log);
        if (triplet == null || triplet.getFirst() == null || triplet.getSecond() == null || triplet.getThird() == null)
            return;
        ((SyncCenterAdapter.GrupoAdapter) triplet.getFirst()).updateSubtitle(triplet.getSecond(), "");
    }

    /**
     * Progress 42 formats the progress message with the file name and "42"; 0 or less uses the
     * message that shows the name alone.
     */
    private synchronized void updateSubtitle(FileLog log, int progress) {
        Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet = getTriplet(log);
        if (triplet == null || triplet.getFirst() == null || triplet.getSecond() == null || triplet.getThird() == null)
            return;
        String msg = progress > 0 ? String.format(context.getString(R.string.download_mapa_descompactando_arquivo_progresso), triplet.getThird().getName(), String.valueOf(progress)) :
                String.format(context.getString(R.string.download_mapa_descompactando_arquivo), triplet.getThird().getName());
        ((SyncCenterAdapter.GrupoAdapter) triplet.getFirst()).updateSubtitle(triplet.getSecond(), msg);
    }

    /**
     * Returns currentDownload when its system id or one of its fragment ids equals the log's;
     * otherwise returns the running entry with that id, or null. It takes no lock itself; its
     * callers hold the monitor.
     */
    private Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> getTriplet(FileLog log) {
        Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet = null;

        if (currentDownload == null || (currentDownload.getThird().getIdDownloadManager() != log.getIdDownloadManager() &&
                !currentDownload.getThird().fragmentExist(log.getIdDownloadManager()))) {
            if (!filesDownloaingAsync.isEmpty()) {
                for (Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> file : filesDownloaingAsync) {
                    if (file.getThird() != null && file.getThird().getIdDownloadManager() == log.getIdDownloadManager()) {
                        triplet = file;
                        break;
                    }
                }
            }
        } else
            triplet = currentDownload;
        return triplet;
    }

    /**
     * Builds the id filter for the poller from a copy of the running list plus the current entry,
     * using the current syncing fragment's id for fragmented files. For example, a running entry
     * with id 12 and a current entry whose fragment has id 30 give {12, 30}; entries without a
     * positive id stay 0.
     */
    private synchronized long[] getIds() {

        // The list is cloned so that adding currentDownload does not change the field.
        ArrayList<Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File>> listFilesDownloading = (ArrayList<Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File>>) filesDownloaingAsync.clone();

        if (currentDownload != null)
            listFilesDownloading.add(currentDownload);

        long[] result = new long[listFilesDownloading.size()];
        for (int i = 0; i < listFilesDownloading.size(); i++) {
            br.evvotec.gisagri.models.File file = listFilesDownloading.get(i).getThird().hasFragments() ? listFilesDownloading.get(i).getThird().getCurrentSyncingFragment() : listFilesDownloading.get(i).getThird();
            if (file.getIdDownloadManager() > 0)
                result[i] = file.getIdDownloadManager();
        }
        return result;
    }

    /**
     * Finds the entry a finished download belongs to and records the outcome. A current entry with
     * fragments still to sync is chosen without comparing ids. A current entry with the matching
     * id is taken and cleared, and otherwise the running entry with that id is taken and removed.
     */
    private synchronized void onDownloadEnded(FileLog log, boolean success, DownloadProgressListener downloadProgressListener) {
        Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> triplet = null;

        if (currentDownload != null && currentDownload.getThird().hasFragmentsToSync())
            triplet = currentDownload;
        else if (currentDownload != null && currentDownload.getThird().getIdDownloadManager() == log.getIdDownloadManager()) {
            triplet = currentDownload;
            currentDownload = null;
        } else if (!filesDownloaingAsync.isEmpty()) {
            for (Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> file : filesDownloaingAsync) {
                if (file.getThird() != null && file.getThird().getIdDownloadManager() == log.getIdDownloadManager()) {
                    triplet = file;
                    // The loop breaks right after the removal, so iteration never continues over
                    // the changed list.
                    filesDownloaingAsync.remove(triplet);
                    break;
                }
            }
        }

        // An id that matches no tracked entry, such as one already handled, changes nothing.
        if (triplet == null) return;

        // A whole file finished: its log and flags are updated, and its byte count is set to its
        // size so progress shows as full.
        if (!triplet.getThird().hasFragmentsToSync()) {
            FileLog fileLog = new FileLog()
                    .setIdDownloadManager(triplet.getThird().getIdDownloadManager())
                    .setIdArquivo(triplet.getThird().getId())
                    .setFiltro(triplet.getThird().getFilter())
                    .setTipoArquivo(triplet.getThird().getType())
                    .setStatus(success ? FileLog.LogStatus.UPDATED : FileLog.LogStatus.ERROR)
                    .setUpdateDate(Calendar.getInstance().getTime());

            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
            triplet.getThird().isUptodate(success);
            triplet.getThird().isQueued(false);
            triplet.getThird().isSyncDone(true);
            triplet.getThird().setBytesDownloadedSoFar(triplet.getThird().getInfo().getSize());
            if (downloadProgressListener != null) {
                downloadProgressListener.onCompleteDownload(triplet.getFirst(), triplet.getSecond(), triplet.getThird(), success);
                // currentDownload has already been cleared on this path, so the remaining check
                // only looks at the waiting queue and the running list.
                if (filesToDownload.isEmpty() && filesDownloaingAsync.isEmpty()) {
                    downloadProgressListener.onAllDownloadsCompleted();
                }
            }
        } else {
            // A fragment finished: the current syncing fragment gets the log and flags, then the
            // current syncing fragment is requested while fragments remain to sync, or the parent
            // file once none do.
            br.evvotec.gisagri.models.File file = triplet.getThird().getCurrentSyncingFragment();
            FileLog fileLog = new FileLog()
                    .setIdDownloadManager(file.getIdDownloadManager())
                    .setIdArquivo(file.getId())
                    .setFiltro(file.getFilter())
                    .setTipoArquivo(file.getType())
                    .setStatus(success ? FileLog.LogStatus.UPDATED : FileLog.LogStatus.ERROR)
                    .setUpdateDate(Calendar.getInstance().getTime());

            Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
            file.isUptodate(success);
            file.isSyncDone(true);
            file.isQueued(false);
            file.setBytesDownloadedSoFar(file.getInfo().getSize());

            if (triplet.getThird().hasFragmentsToSync())
                request(triplet.getThird().getCurrentSyncingFragment());
            else
                request(triplet.getThird());
        }
    }

    /**
     * Clears currentDownload first, so the poller may start the next queued file on its next tick.
     * A file with a system id has its system download removed; otherwise the matching waiting
     * entry is removed and the method returns without changing isQueued.
     */
    public synchronized void cancelDownload(br.evvotec.gisagri.models.File file) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) GISagriApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        this.currentDownload = null;
        if (file.getIdDownloadManager() > 0) {
            downloadManager.remove(file.getIdDownloadManager());
        } else {
            for (Triplet<RecyclerView.Adapter, Grupo, br.evvotec.gisagri.models.File> arquivo : filesToDownload) {
                if (arquivo.getThird().equals(file)) {
                    // Returning right after the removal means the queue's iterator is never
                    // advanced after the change.
                    filesToDownload.remove(arquivo);
                    return;
                }
            }
        }
        file.isQueued(false);
    }

    /**
     * Enqueues one system download, logs it through insertFileLogForLink, and swaps in a temporary
     * receiver listener. The calling thread then spins until onDownloadFinished sets the flag, so
     * that callback must be delivered on another thread. It returns the file at the log's path
     * plus "workflow.sqlite".
     */
    public static File scheduleDownloadSync(android.app.DownloadManager.Request request, Context context, String idArquivo, String message, br.evvotec.gisagri.models.File.Type tipoArquivo) {
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadID = downloadManager.enqueue(request);
        ArrayList<FileLog> fileLogs = new ArrayList<>();
        FileLog fileLog = new FileLog();
        fileLog.setIdDownloadManager(downloadID);
        fileLog.setIdArquivo(idArquivo);
        fileLog.setMessage(message);
        fileLog.setTipoArquivo(tipoArquivo);
        Database.TABLE_FILE_LOG.insertFileLogForLink(fileLog);

        fileLogs.add(fileLog);
        // A ConcurrentHashMap because the receiver callback writes the entries and the waiting
        // thread reads them.
        final ConcurrentHashMap<String, Object> result = new ConcurrentHashMap<>();
        result.put("downloaded", false);

        // The listener active before this call is kept so the finish callback can restore it.
        final IDownloadManagerListener oldDownloadManagerListener = DownloadManagerReceiver.getInstance(GISagriApplication.getAppContext()).getOnDownloadManagerListener();

        DownloadManagerReceiver.getInstance(GISagriApplication.getAppContext()).setOnDownloadManagerListener(new IDownloadManagerListener() {
            @Override
            public void onDownloadStarted(FileLog log) {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onDownloadProgress(FileLog log, double percentage) {
                System.out.println("Download progress: " + percentage);
            }

            @Override
            public void onDownloadFinished(FileLog log, boolean success) {
                // the file first: the waiting thread reads it as soon as it sees "downloaded"
                result.put("file", log.getFilePath() + "workflow.sqlite");
                result.put("downloaded", true);
                // Restores the previous listener once this download has finished.
                DownloadManagerReceiver.getInstance(GISagriApplication.getAppContext()).setOnDownloadManagerListener(oldDownloadManagerListener);
            }

            @Override
            public void onDownloadBeginSave(FileLog log) {

            }

            @Override
            public void onDownloadSaveProgress(FileLog log, int progress) {

            }
        }, fileLogs);

        // Polls every millisecond; interruptions are ignored, so only the downloaded flag ends the
        // wait.
        while (!(Boolean) result.get("downloaded")) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
        // The path is plain concatenation, so a log path "/x/" gives "/x/workflow.sqlite", and a
        // path without a trailing separator joins the two names directly.
        if (result.containsKey("file"))
            return new File((String) result.get("file"));
        return null;
    }

    //endregion

}
