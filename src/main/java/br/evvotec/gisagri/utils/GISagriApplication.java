/*
 * Application class that stores the application context and the logged-in user in static fields
 * and resolves the storage directories. It also installs a process-wide handler for uncaught
 * exceptions. On a crash, that handler writes the error through ExceptionManager, dumps logcat
 * together with a device header to GISAgri/log.txt under the readable storage directory, and then
 * ends the process.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;
import androidx.multidex.MultiDexApplication;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GISagriLink.Parameter;
import br.evvotec.gisagri.models.GISagriShare.GISagriLinkPointParam;
import br.evvotec.gisagri.models.Usuario;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class GISagriApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so getAppContext, and every helper here that relies on it, returns or uses
     * null before the application has been created.
     */
    private static Context context;
    private static Usuario loggedUser;
    public static HashMap<String, Object> utilsAppObjects = new HashMap<>();

    public static Parameter GISagriLinkParameter = null;
    public static GISagriLinkPointParam GISagriShareParameter = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        // The handler is installed for every thread, and it replaces any earlier default handler
        // without chaining to it.
        Thread.setDefaultUncaughtExceptionHandler((paramThread, paramThrowable) -> handleUncaughtException(paramThread, paramThrowable));
    }

    public static Usuario getLoggedUser(){
        // When no user has been set, this reads the last user name from preferences and loads that
        // user from the database on every call, because the result is not stored in loggedUser.
        return loggedUser != null ? loggedUser : Database.TABLE_SEG_USUARIO.getUsuario(PreferenceManager.getInstance().getLastUser());
    }

    public static void setLoggedUser(Usuario user){
        loggedUser = user;
    }

    public static Context getAppContext() {
        return context;
    }

    public void handleUncaughtException(Thread paramThread, Throwable paramThrowable) {
        ExceptionManager.writeLog("GISagriApplication", "FATAL_ERROR", paramThrowable);

        try {
            sendLogFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exits with status 1 after the log steps, so the crash never reaches the system's own
        // handling.
        System.exit(1);
    }

    private void sendLogFile() {
        extractLogToFile();
    }

    /**
     * Returns the path of the written file, or null when logcat cannot be started or the file
     * write fails. A failure to read package info only turns the version into "(null)".
     */
    private String extractLogToFile() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
        }
        String model = Build.MODEL;
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        // FileWriter opens this file without append, so each crash replaces the previous log.txt.
        String logPath = getStorageDirectoryOnlyToRead()+"/GISAgri/log.txt";
        File file = new File(logPath);
        file.getParentFile().mkdirs();
        Process process = null;
        try {
            // "-d" makes logcat print the current buffer and exit, which is what lets the read
            // loop below reach end of stream (-1) and stop.
            process = Runtime.getRuntime().exec("logcat -d -v time");
        } catch (IOException e1) {
            return null;
        }
        InputStreamReader input = new InputStreamReader(process.getInputStream());
        FileWriter output = null;
        try {
            output = new FileWriter(file);
            output.write("Android version: " +  Build.VERSION.SDK_INT + '\n');
            output.write("Device: " + model + '\n');
            output.write("App version: " + (info == null ? "(null)" : info.versionCode) + '\n');
            // Copies the output in chunks of up to 10000 characters, writing only the n characters
            // that each read returns.
            char[] buffer = new char[10000];
            do {
                int n = input.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                output.write(buffer, 0, n);
            } while (true);
            input.close();
            output.close();
        } catch (IOException e) {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e1) {
                }
            if (input != null)
                try {
                    input.close();
                } catch (IOException e1) {
                }
            return null;
        }

        return logPath;
    }

    /**
     * Returns the app's external files directory in default-storage mode, or when no
     * "SecodaryStorageDirectory" URI is saved. A saved tree URI is used only if the folder it
     * points to exists and can be written. Otherwise the default directory is used.
     */
    public static DocumentFile getStorageDirectory(){
        DocumentFile storageDirectory = DocumentFile.fromFile(getAppContext().getExternalFilesDir(null));
        if(FileManager.usingDefaultStorage()) {
            return storageDirectory;
        }

        String directoryUri = PreferenceManager.getInstance().getGeneralPreferences("SecodaryStorageDirectory");
        if (!directoryUri.isEmpty()) {
            storageDirectory = DocumentFile.fromTreeUri(getAppContext(), Uri.parse(directoryUri));

            if (!storageDirectory.exists() || !storageDirectory.canWrite())
                storageDirectory = DocumentFile.fromFile(getAppContext().getExternalFilesDir(null));
        }

        return storageDirectory;
    }

    /**
     * A File-based counterpart of getStorageDirectory, falling back to the external files
     * directory when the derived path is missing or unreadable.
     */
    public static File getStorageDirectoryOnlyToRead(){
        if(FileManager.usingDefaultStorage()) {
            return getAppContext().getExternalFilesDir(null);
        }

        String directoryUri = PreferenceManager.getInstance().getGeneralPreferences("SecodaryStorageDirectory");
        if (!directoryUri.isEmpty()) {
            DocumentFile documentFile = DocumentFile.fromTreeUri(getAppContext(), Uri.parse(directoryUri));
            // The path is built as "/storage/" followed by the tree document's display name, and
            // it is kept only if that path exists and can be read.
            File storageDirectory = new File("/storage/"+documentFile.getName());

            if (!storageDirectory.exists() || !storageDirectory.canRead())
                storageDirectory = getAppContext().getExternalFilesDir(null);

            return storageDirectory;
        }

        return getAppContext().getExternalFilesDir(null);
    }

}
