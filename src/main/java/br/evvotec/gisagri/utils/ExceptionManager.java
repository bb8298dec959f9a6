/*
 * Keeps a daily text log in a "logs" folder inside FileManager's current work folder and appends
 * error and info lines to it. Every public method first asks getCurrentLogFile for today's file.
 * That lookup creates the folder if needed, deletes old files and writes a device header into a
 * newly created file. Each line is then added by writeInDocumentFile, which opens the file,
 * appends to it and closes it again. Every public entry point swallows its own exceptions, so
 * logging never throws back into the caller.
 */
package br.evvotec.gisagri.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ExceptionManager {

    /**
     * Folder looked up by this exact name under the work folder, and created under it when the
     * lookup returns null.
     */
    public static final String logDirectoryName = "logs";

    /**
     * Writes one block to the log: a "#dd/MM/yyyy HH:mm:ss" timestamp, the message, the localized
     * message, the stack trace, then a "---------" separator line. Each part is a separate
     * open/append/close, and a null part is simply skipped by writeInDocumentFile.
     */
    public static void writeLog(String className, String method, Throwable exception) {

        String localizedMessageInfo = null;
        String messageInfo = null;
        String messageInfoStack;

        try {
            exception.printStackTrace();

            // Both message lines share the form "className:method:text", for example
            // "Extentions:formatTextLastSync:Unparseable date".
            if (exception.getLocalizedMessage() != null)
                localizedMessageInfo = className+":"+method+":"+exception.getLocalizedMessage();

            if (exception.getMessage() != null)
                messageInfo = className+":"+method+":"+exception.getMessage();

            if (localizedMessageInfo != null)
                Log.e("GISAgri", localizedMessageInfo);

            DocumentFile logFile = getCurrentLogFile();

            Calendar calendar = Calendar.getInstance();
            Date date = calendar.getTime();
            writeInDocumentFile(logFile, "#" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date));
            writeInDocumentFile(logFile, messageInfo);
            writeInDocumentFile(logFile, localizedMessageInfo);

            // The inner catch means a failure while rendering the stack trace still lets the
            // separator line be written.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                messageInfoStack = sw.toString(); // stack trace as a string
                writeInDocumentFile(logFile, messageInfoStack);
            } catch (Exception ignored) {

            }

            writeInDocumentFile(logFile, "---------\n");

        } catch (Exception ignored) {

        }
    }

    /**
     * The String variant writes one prefixed line with no timestamp, stack or separator, so its
     * entries are not split into blocks the way the Throwable variant's are.
     */
    public static void writeLog(String className, String method, String exception) {

        String messageInfo = null;

        try {

            if (exception != null)
                messageInfo = className+":"+method+":"+exception;

            Log.e("GISAgri", messageInfo);

            DocumentFile logFile = getCurrentLogFile();

            writeInDocumentFile(logFile, messageInfo);
        } catch (Exception ignored) {

        }
    }


    /**
     * Appends the message as it is, with no prefix or timestamp.
     */
    public static void logInfo(String message) {
        try {

            DocumentFile logFile = getCurrentLogFile();

            writeInDocumentFile(logFile, message);
        } catch (Exception ignored) {

        }
    }


    /**
     * The file name carries today's yyyyMMdd, so a new file is started each time the day changes
     * and repeated calls on the same day reuse one file.
     */
    private static DocumentFile getCurrentLogFile() {
        // Criando nome do arquivo com a data
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String logFileName = "gisagri_log_file_" + new SimpleDateFormat("yyyyMMdd").format(date) + ".gisagrilog";

        // Se diretório de logs não existir, cria um novo
        DocumentFile myLogFolder = FileManager.getCurrentWorkFolder();
        DocumentFile logFolder = myLogFolder.findFile(ExceptionManager.logDirectoryName);
        if(logFolder==null) {
            logFolder = myLogFolder.createDirectory(ExceptionManager.logDirectoryName);
        }

        // Apagar logs com data menor do que 5 dias atrás
        calendar.add(Calendar.DAY_OF_MONTH, -5);
        // The pruning runs on every call, so each log write scans the whole folder. Any file whose
        // lastModified is older than now minus five days is deleted, whatever its name.
        Date limitForDeleteLogs = calendar.getTime();
        for (DocumentFile itFile: logFolder.listFiles()){
            Calendar calendarForFileItFile = Calendar.getInstance();
            calendarForFileItFile.setTimeInMillis(itFile.lastModified());
            Date dateItFile = calendarForFileItFile.getTime();

            if(dateItFile.compareTo(limitForDeleteLogs)<0)
                itFile.delete();
        }

        // Se arquivo não existir, cria um e escreve cabeçalho.
        DocumentFile logFile = logFolder.findFile(logFileName);
        // The header goes in only when the file is first created, so it appears once at the top of
        // each day's file.
        if (logFile == null) {
            logFile = logFolder.createFile(null, logFileName);
            writeHeaderInfos(logFile);
        }

        return logFile;
    }

    private static void writeHeaderInfos(DocumentFile logFile){
        // escreve cabeçalho do arquivo de log
        PackageManager manager = GISagriApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(GISagriApplication.getAppContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String model = Build.MODEL;
        // The manufacturer is prepended unless the model already starts with it, case-sensitively.
        // For example, manufacturer "Acme" and model "X1" give "Acme X1", while model "Acme X1"
        // stays as it is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        writeInDocumentFile(logFile, "Android version: " +  Build.VERSION.SDK_INT);
        writeInDocumentFile(logFile, "Device: " + model);
        writeInDocumentFile(logFile, "App version: " + (info == null ? "(null)" : info.versionCode));

        // The last two header lines come from the "client" and "ambiente" general preferences.
        String cliente = PreferenceManager.getInstance().getGeneralPreferences("client");
        writeInDocumentFile(logFile, "Cliente: " + cliente);

        String ambiente = PreferenceManager.getInstance().getGeneralPreferences("ambiente");
        writeInDocumentFile(logFile, "Ambiente: " + ambiente);
    }

    /**
     * Returns true only when a non-null message and its newline were written. It returns false for
     * a null file, a null stream or a null message, and also when an exception occurs, which is
     * then logged to logcat under the tag "Exception".
     */
    private static boolean writeInDocumentFile(DocumentFile file, String message) {
        if(file==null)
            return false;

        try {
            // Mode "wa" opens the file for writing in append mode, so each call adds to the end of
            // the file instead of replacing its contents.
            OutputStream outputStream = GISagriApplication.getAppContext().getContentResolver().openOutputStream(file.getUri(),"wa");

            if (outputStream != null && message != null) {
                outputStream.write(message.getBytes());
                outputStream.write("\n".getBytes());
                outputStream.flush();
                outputStream.close();
                return true;
            }
        }catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }

        return false;
    }
}
