package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DAO - Classe Pai
 *
 */
public class DAOWorkflow {
    protected SQLiteDatabase databaseWorkflow;
    protected DatabaseWorkflow dbHelper;

    public DAOWorkflow() {
        this.databaseWorkflow = null;
        this.dbHelper = null;

        dbHelper = getDbHelper();
        Log.i("New DB", dbHelper.getDatabaseName());
    }

    public DatabaseWorkflow getDbHelper() {

        // Every call replaces the field with a new helper, so the constructor and each reopen in
        // open(boolean) get their own instance.
        dbHelper = new DatabaseWorkflow();
        Log.i("Get DB", dbHelper.getDatabaseName());

        return dbHelper;
    }

    public void open(boolean activeFk) throws SQLException {
        // An open connection is kept; only a null or closed one is fetched again, and that fetch
        // builds a new helper.
        if (databaseWorkflow == null || !databaseWorkflow.isOpen())
            databaseWorkflow = getDbHelper().getWritableDatabase();

        Log.i("Open DB", dbHelper.getDatabaseName());

        if (!databaseWorkflow.isReadOnly()) {
            setPragmaForeignKey(activeFk);
        }
    }

    public void setPragmaForeignKey (boolean activeFk) {
        if (databaseWorkflow != null && databaseWorkflow.isOpen()) {
            String pragma = activeFk ? "ON" : "OFF";
            // Foreign-key enforcement is per connection in SQLite, so it is set again on each
            // fresh open.
            databaseWorkflow.execSQL("PRAGMA foreign_keys=" + pragma + ";");
        }
    }

    /**
     * References are kept, so the next open finds the connection closed and reopens it.
     */
    public void close() {
        if (databaseWorkflow != null) databaseWorkflow.close();
        if (dbHelper != null) dbHelper.close();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    protected String getDateTime(Date data) {
        // A fresh formatter per call avoids sharing the non-thread-safe SimpleDateFormat.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(data);
    }

    private void attachDb(String dbPath, String name, boolean onlyOnTransaction) {
        try {
            // In transaction mode off default storage, a copy in meta_gisagri_temp is attached
            // instead of the file at dbPath.
            if (onlyOnTransaction && !FileManager.usingDefaultStorage()) {
                File _file_db = new File(dbPath);

                File _dir_temp = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), "meta_gisagri_temp");
                _dir_temp.mkdirs();

                File _file_temp = new File(_dir_temp, _file_db.getName() );

                FileManager.copy(_file_db, _file_temp);

                // Only the path is bound; the alias has to be concatenated into the statement.
                databaseWorkflow.execSQL("ATTACH DATABASE ? AS " + name, new String[]{_file_temp.getAbsolutePath()});
            } else {
                databaseWorkflow.execSQL("ATTACH DATABASE ? AS " + name, new String[]{dbPath});
            }
        } catch (Exception ex) {
            // Errors are logged under the "DAO" tag and not rethrown.
            ExceptionManager.writeLog("DAO", "attachDb", ex);
        }
    }

    public void attachDbToTransaction(String dbPath, String name) {
        attachDb(dbPath, name, true);
    }

    /**
     * False only for a null or empty path; any other path yields true whether or not the attach
     * worked.
     */
    public boolean attachDbToReadyOnly(String dbPath, String name) {
        if (TextUtils.isEmpty(dbPath)) return false;

        attachDb(dbPath, name, false);
        return true;
    }

    public void detachDb(String name) {
        try {
            databaseWorkflow.execSQL("DETACH DATABASE " + name);
        }
        catch (Exception ex) {
            ExceptionManager.writeLog("DAO", "detachDb", ex);
            // A failed detach returns before the temp directory is touched.
            return;
        }

        try {
            File _arq_temp = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), "meta_gisagri_temp");
            // Failures while removing the temp directory are ignored.
            _arq_temp.delete();
        } catch (Exception ex) {

        }
    }

    /**
     * Nulls both fields, so nothing stale is left for the next open.
     */
    public void disconnectDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        if (databaseWorkflow != null) {
            databaseWorkflow.close();
            databaseWorkflow = null;
        }

        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
