/*
 * Receives DownloadManager completion broadcasts, copies each finished download belonging to the
 * app into the current work folder, unzips it and records it in the database according to its file
 * type. A single shared instance, created by getInstance, holds one listener and the list of
 * FileLog entries being listened to. A main-looper Handler reruns the progress checker every
 * CHECK_TIME milliseconds to report bytes downloaded and to mark entries as DOWNLOADING. onReceive
 * does its work on a new thread: it copies the file, drives the listener's begin-save,
 * save-progress and finished callbacks, and stores the final FileLog status.
 */
package br.evvotec.gisagri.services;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.FileLog;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadManagerReceiver extends BroadcastReceiver {
    private final String TAG = "DownloadManagerReceiver";
    private Context context;
    /**
     * Only one listener is kept; each setOnDownloadManagerListener overload replaces it.
     */
    private IDownloadManagerListener onDownloadManagerListener;
    /**
     * Shared instance. The instance methods read and write its fields rather than their own, so
     * they act on it whichever object they are called on.
     */
    private static DownloadManagerReceiver receiver;

    /**
     * Polling period in milliseconds, used for the first delay after getInstance and for each
     * repost.
     */
    private static int CHECK_TIME = 1000;

    /**
     * FileLog entries whose progress is reported. The setters add entries, and they are removed
     * when a download finishes or is cancelled; an entry added twice appears twice.
     */
    private List<FileLog> downloadsToListen;

    private Handler handler;

    // Periodically polls the DownloadManager for the progress of the listened downloads
    Runnable getProgressChecker = new Runnable() {
        @Override
        public void run() {
            // When nothing is listened to, no query runs, but the checker still reschedules itself
            // below.
            if (receiver.downloadsToListen.size() > 0) {
                DownloadManager.Query query = new DownloadManager.Query();

                // Collects the DownloadManager ids so that one query returns a row for each
                // listened download.
                long qItems[] = new long[receiver.downloadsToListen.size()];
                for(int i = 0; i < receiver.downloadsToListen.size(); i++)
                {
                    qItems[i] = receiver.downloadsToListen.get(i).getIdDownloadManager();
                }
                query.setFilterById(qItems);
                Cursor cursor = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                try {
                    cursor.moveToFirst();
                    do {
                        // Skips the row read when the query returned no rows; moveToNext then
                        // returns false and the loop ends.
                        if (cursor.getCount() > 0) {
                            long idDM = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                            long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            receiver.onDownloadProgress(idDM, downloaded);
                        }
                    } while (cursor.moveToNext());
                }
                finally {
                    cursor.close();
                }
            }
            // Reposts itself unconditionally, so polling continues for as long as the main looper
            // runs.
            receiver.handler.postDelayed(receiver.progressChecker, CHECK_TIME);
        }
    };

    /**
     * Set to getProgressChecker in getInstance; the checker reposts this field.
     */
    private Runnable progressChecker;

    /**
     * Only the list is created here. Context, handler and checker are set in getInstance alone, so
     * an instance made directly starts no polling.
     */
    public DownloadManagerReceiver()
    {
        downloadsToListen = new ArrayList<FileLog>();
    }

    /**
     * The first call creates the shared instance with the given context and starts polling. Later
     * calls ignore their context and return the same instance.
     */
    public static DownloadManagerReceiver getInstance(Context context)
    {
        if(receiver == null)
        {
            receiver = new DownloadManagerReceiver();
            receiver.context = context;
            receiver.progressChecker = receiver.getProgressChecker;
            // Using the main looper makes the checker, and with it the onDownloadStarted and
            // onDownloadProgress callbacks, run on the main thread.
            receiver.handler = new Handler(context.getMainLooper());
            receiver.handler.postDelayed(receiver.progressChecker, CHECK_TIME);
        }
        return receiver;
    }

    /**
     * Adds a non-null entry to the listened list and replaces the listener.
     */
    public void setOnDownloadManagerListener(FileLog f, IDownloadManagerListener listener)
    {
        if(f != null) receiver.downloadsToListen.add(f);
        receiver.onDownloadManagerListener = listener;
    }

    public void setOnDownloadManagerListener(IDownloadManagerListener listener)
    {
        receiver.onDownloadManagerListener = listener;
    }

    public IDownloadManagerListener getOnDownloadManagerListener(){
        return receiver.onDownloadManagerListener;
    }

    /**
     * Adds every entry of a non-null list and replaces the listener.
     */
    public void setOnDownloadManagerListener(IDownloadManagerListener listener, ArrayList<FileLog> downloads)
    {
        if(downloads != null) receiver.downloadsToListen.addAll(downloads);
        receiver.onDownloadManagerListener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager downloadReceiverManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                    // A missing extra yields 0, which then goes through the same FileLog table
                    // check.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    Log.d(TAG, "DownloadManager ID: " + downloadId);

                    // Broadcasts for downloads not recorded in the FileLog table are ignored.
                    if (!Database.TABLE_FILE_LOG.isFromGISagri(downloadId)) {
                        return;
                    }

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    FileLog fileLog = Database.TABLE_FILE_LOG.getFileLogById(downloadId);

                    Cursor c = downloadReceiverManager.query(query);
                    // Acts only while DownloadManager still holds a row for this id.
                    if (c.moveToFirst()) {
                        String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            Log.d(TAG, "Status: SUCCESSFUL");
                            try {
                                onDownloadBeginSave(fileLog);

                                DocumentFile folder = FileManager.getCurrentWorkFolder();

                                // For example, an id of "mapa" becomes "mapa.zip", while any id
                                // already containing ".zip" is used unchanged.
                                String fileName = fileLog.getIdArquivo() + (fileLog.getIdArquivo().contains(".zip") ? "" : ".zip");

                                // An older copy with the same name is deleted before a new
                                // document is created to receive the copy.
                                DocumentFile filePath = folder.findFile(fileName);
                                if(filePath != null)
                                {
                                    filePath.delete();
                                }

                                filePath = folder.createFile(null,fileName);

                                // Copies the download into the new document, then removes it from
                                // DownloadManager.
                                moveFile2AppFolder(downloadReceiverManager, downloadId, filePath, fileName);

                                fileLog.setStatus(FileLog.LogStatus.UPDATED);
                                fileLog.setUpdateDate(new Date(System.currentTimeMillis()));
                                // Status and date are set before saveDownloadInfo, which unzips
                                // the archive and stores the resulting path on this log.
                                saveDownloadInfo(fileLog, FileManager.getFileFromDocumentFile(filePath).getAbsolutePath());
                                onDownloadFinished(fileLog, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ExceptionManager.writeLog(TAG,"onReceive", e);
                                fileLog.setStatus(FileLog.LogStatus.ERROR);
                                fileLog.setUpdateDate(new Date(System.currentTimeMillis()));
                                onDownloadFinished(fileLog, false);
                            }

                        } else {
                            // Every non-successful status, including PAUSED, PENDING and RUNNING,
                            // is treated as a failure: ERROR status and a finished callback with
                            // false.
                            String status = "Status: ";
                            switch (c.getInt(columnIndex)) {
                                case DownloadManager.STATUS_PAUSED:
                                    status += "PAUSED";
                                    break;
                                case DownloadManager.STATUS_PENDING:
                                    status += "PENDING";
                                    break;
                                case DownloadManager.STATUS_RUNNING:
                                    status += "RUNNING";
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    status += "FAILED";
                            }
                            fileLog.setStatus(FileLog.LogStatus.ERROR);
                            fileLog.setUpdateDate(new Date(System.currentTimeMillis()));
                            // The listener is called before the reason message is set below, so it
                            // sees the log without that message.
                            onDownloadFinished(fileLog, false);
                            String reason = "Reason: ";
                            // Values that match none of the ERROR_ constants fall to default; for
                            // example, 404 gives the message "HTTP erro 404".
                            int errorNumber = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            switch (errorNumber) {
                                case DownloadManager.ERROR_CANNOT_RESUME: {
                                    reason += "CANNOT RESUME";
                                    fileLog.setMessage("CANNOT RESUME");
                                    break;
                                }
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND: {
                                    reason += "DEVICE NOT FOUND";
                                    fileLog.setMessage("DEVICE NOT FOUND");
                                    break;
                                }
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS: {
                                    reason += "FILE ALREADY EXISTS";
                                    fileLog.setMessage("FILE ALREADY EXISTS");
                                    break;
                                }
                                case DownloadManager.ERROR_FILE_ERROR: {
                                    reason += "FILE ERROR";
                                    fileLog.setMessage("FILE ERROR");
                                    break;
                                }
                                case DownloadManager.ERROR_HTTP_DATA_ERROR: {
                                    reason += "HTTP DATA ERROR";
                                    fileLog.setMessage("HTTP DATA ERROR");
                                    break;
                                }
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE: {
                                    reason += "INSUFFICIENT SPACE";
                                    fileLog.setMessage("INSUFFICIENT SPACE");
                                    break;
                                }
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS: {
                                    reason += "TOO MANY REDIRECTS";
                                    fileLog.setMessage("TOO MANY REDIRECTS");
                                    break;
                                }
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: {
                                    reason += "UNHANDLED HTTP CODE";
                                    fileLog.setMessage("UNHANDLED HTTP CODE");
                                    break;
                                }
                                case DownloadManager.ERROR_UNKNOWN: {
                                    reason += "UNKNOW";
                                    fileLog.setMessage("UNKNOW");
                                    break;
                                }
                                default: {
                                    reason += "HTTP erro " + errorNumber;
                                    fileLog.setMessage("HTTP erro " + errorNumber);
                                    break;
                                }
                            }


                            ExceptionManager.logInfo("DownloadManagerReceiver" + " -  " + status+ " - "+ reason);
                            Log.d(TAG, status);
                            Log.d(TAG, reason);
                        }
                        Log.d(TAG, "URI: " + path);

                        // Both branches end here, so the log's final status and message are
                        // written to the database.
                        Database.TABLE_FILE_LOG.insertOrUpdateFileLog(fileLog);
                    }

                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                } catch (Exception ex) {
                    // getClass here is the anonymous Runnable's class, not the receiver's.
                    ExceptionManager.writeLog(getClass().getName(), "onReceive", ex);
                }
            }
        }).start();
    }

    /**
     * Streams the downloaded file through a 4096-byte buffer into the document at filePath via the
     * content resolver. If the copy completes without an exception, the download is removed from
     * DownloadManager, which also deletes its own copy of the file.
     */
    private void moveFile2AppFolder(DownloadManager downloadReceiverManager, long downloadId, DocumentFile filePath, String fileName) throws IOException {
        OutputStream out = null;
        FileInputStream in = null;

        ParcelFileDescriptor file = null;

        try {
            file = downloadReceiverManager.openDownloadedFile(downloadId);

            in = new FileInputStream(file.getFileDescriptor());

            out = GISagriApplication.getAppContext().getContentResolver().openOutputStream(filePath.getUri());

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }


        downloadReceiverManager.remove(downloadId);
    }

    /**
     * Plain-file variant of the copy. It first replaces any file at localPath and, unlike
     * moveFile2AppFolder, leaves the download registered in DownloadManager.
     */
    private void moveFileToAppFolder(DownloadManager downloadReceiverManager, long downloadId, String localPath) throws IOException {
        File f = new File(localPath);
        if (f.exists()) {
            f.delete();
            f = new File(localPath);
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            ParcelFileDescriptor file = downloadReceiverManager.openDownloadedFile(downloadId);
            in = new FileInputStream(file.getFileDescriptor());
            out = new FileOutputStream(f);

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * The listener is notified first, and only then is the entry dropped from the listened list.
     * With no listener set, the method returns early and the entry stays in the list.
     */
    private void onDownloadFinished(FileLog fl, boolean success)
    {

        if (receiver == null || receiver.downloadsToListen == null) return;
        IDownloadManagerListener listener = receiver.onDownloadManagerListener;
        if (listener == null) return;
        listener.onDownloadFinished(fl, success);
        if(fl != null) receiver.downloadsToListen.remove(fl);
    }

    /**
     * Forwards to the listener just before the copy starts; it is skipped when no listener is set.
     */
    private void onDownloadBeginSave(FileLog fl)
    {

        if (receiver == null || receiver.downloadsToListen == null) return;
        IDownloadManagerListener listener = receiver.onDownloadManagerListener;
        if (listener == null) return;
        listener.onDownloadBeginSave(fl);
    }

    /**
     * Called from the unzip progress callback in saveDownloadInfo with the unzip percentage.
     */
    private void onDownloadSaveProgress(FileLog fl, int percent)
    {

        if (receiver == null || receiver.downloadsToListen == null) return;
        IDownloadManagerListener listener = receiver.onDownloadManagerListener;
        if (listener == null) return;
        listener.onDownloadSaveProgress(fl, percent);
    }

    /**
     * The first report for an entry not yet DOWNLOADING updates its database row and in-memory
     * status and fires onDownloadStarted, so that callback fires once per entry. Every poll then
     * reports the bytes downloaded so far. Nothing is reported while no listener is set.
     */
    private void onDownloadProgress(long downloadId, long downloaded)
    {
        if(receiver != null && receiver.downloadsToListen != null) {
            if (receiver.onDownloadManagerListener != null) {
                FileLog fl = getFileLogByIdDownloadManager(downloadId);
                if (fl != null) {
                    if (fl.getStatus() != FileLog.LogStatus.DOWNLOADING) {
                        int index = receiver.downloadsToListen.indexOf(fl);
                        Database.TABLE_FILE_LOG.updateFileLogStatus(fl.getIdDownloadManager(), FileLog.LogStatus.DOWNLOADING.toString());
                        fl.setStatus(FileLog.LogStatus.DOWNLOADING);
                        receiver.downloadsToListen.set(index, fl);
                        receiver.onDownloadManagerListener.onDownloadStarted(fl);

                    }
                    receiver.onDownloadManagerListener.onDownloadProgress(fl, downloaded);
                }
            }
        }
    }

    /**
     * Stops listening and removes the download from DownloadManager without calling the listener.
     * It uses the context stored by getInstance.
     */
    public void cancelDownload(long downloadId)
    {
        FileLog log = getFileLogByIdDownloadManager(downloadId);
        if(log != null)
        {
            receiver.downloadsToListen.remove(log);
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if(dm != null)
        {
            dm.remove(downloadId);
        }
    }

    /**
     * Linear search that returns the first listened entry with the id, or null if there is none.
     */
    private FileLog getFileLogByIdDownloadManager(long downloadId) {
        for (FileLog l : receiver.downloadsToListen) {
            if (l.getIdDownloadManager() == downloadId) {
                return l;
            }
        }
        return null;
    }

    /**
     * Unzips the archive, reporting unzip progress as save progress, then records the resulting
     * path according to the file type and stores the File record. The type is read straight from
     * the result of TABLE_FILE.getFile, so a record must exist for the log.
     */
    private void saveDownloadInfo(FileLog fileLog, String path) {
        br.evvotec.gisagri.models.File file = Database.TABLE_FILE.getFile(fileLog);
        br.evvotec.gisagri.models.File.Type fileType = file.getType();

        // Falls back to the type carried by the log when the stored file has none.
        if (fileType == null) {
            fileType = fileLog.getTipoArquivo();
            file.setType(fileLog.getTipoArquivo());
        }

        Log.d(TAG, fileLog.toString());
        String appPath = FileManager.unZip(path, new FileManager.UnzipProgressListener() {
            @Override
            public void onProgress(String zipFile, String Path, int progress) {
                onDownloadSaveProgress(fileLog, progress);
            }
        });

        fileLog.setFilePath(appPath);

        // With no type from either source, the method returns before insertOrUpdate, so only the
        // log's path has been set.
        if(fileType == null)
            return;
        file.setLocalPath(appPath);
        int clientCode = PreferenceManager.getInstance().getCurrentClientCode();
        switch (fileType)
        {
            case ROTA:
                // ROTA records the unzipped path as the "PathNetwork" environment preference.
                PreferenceManager.getInstance().setEnvironmentPreference("PathNetwork", appPath);
                break;
            // There is no break here, so CERCAS_VIRTUAIS also runs the BASEMAP branch and is
            // inserted as an offline basemap.
            case CERCAS_VIRTUAIS:
                Database.TABLE_GEOFENCE.saveUpdate(file);
            case BASEMAP:
                try
                {
                    // If the first entry of the unzipped folder is a .tpk file, the basemap points
                    // at that file; otherwise it points at the folder. Any exception, such as an
                    // empty folder or a non-numeric id, is printed and no basemap is inserted.
                    File f = new File(appPath).listFiles()[0];
                    if(f.getAbsolutePath().toLowerCase().endsWith(".tpk".toLowerCase()))
                    {
                        appPath = f.getAbsolutePath();
                    }

                    Basemap b = new Basemap();
                    b.setCdBasemap(Integer.valueOf(file.getId()));
                    b.setNome(file.getName());
                    b.setDataCriacao(new Date());
                    b.setUrlZip(file.getUrl());
                    b.setPathUnZip(appPath);

                    Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(b);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case MAPA:

                Database.TABLE_GIS_MAPA_RUNTIME.saveUpdateInfo(file);

                break;
            case CUBO:

                Database.TABLE_CUBO_INFO.saveUpdateInfo(file);
                break;
            case LOCALIDADE_DB:
                // For example, appPath "/w/loc/" and file name "loc.zip" give "/w/loc/loc.db"; the
                // concatenation adds no separator. A name without a dot makes substring throw,
                // which reaches onReceive's outer catch.
                appPath = appPath + file.getFileName().substring(0, file.getFileName().lastIndexOf(".")) + ".db";
                Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.insertAllRel(appPath);
                break;
            case METADADO_DB:
                appPath = appPath + file.getFileName().substring(0, file.getFileName().lastIndexOf(".")) + ".db";
                // Saved when not in multiclient mode, or when the client code is positive and the
                // file name starts with it. For example, client 12 accepts "12_meta.zip" and also
                // "123_meta.zip".
                if(!CheckTools.isMulticlient()
                        || (CheckTools.isMulticlient() && (clientCode > 0  && file.getFileName().startsWith(String.valueOf(clientCode)))))
                {
                    Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(appPath);
                }
                break;
            case PANORAMA:
                // Appends the first .db file name found. listFiles gives no ordering guarantee, so
                // with several .db files any one may be chosen.
                File[] files = new File(appPath).listFiles();
                if(files != null)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        String name = files[i].getName();
                        if(name.endsWith(".db"))
                        {
                            appPath = appPath + name;
                            break;
                        }
                    }
                }
                break;
            case WORKFLOW:
                file.setLocalPath(appPath);
                Database.TABLE_WORKFLOW_MAPA.saveUpdateInfo(file);
                break;
        }

            // Every type that reaches here stores the final appPath, including any type-specific
            // .db or .tpk path chosen above.
            fileLog.setFilePath(appPath);
            file.setLocalPath(appPath);
        try {
            // Any exception from insertOrUpdate is caught and ignored, and onReceive still reports
            // success.
            Database.TABLE_FILE.insertOrUpdate(file);
        }
        catch (Exception e) {
        }
    }
}
