package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DAO - Classe Pai
 *
 */
public class DAO {
    protected SQLiteDatabase database;
    protected Database dbHelper;

    public DAO() {
        this.database = null;
        this.dbHelper = null;

        // dbHelper is null at this point, so getDbHelper always builds a fresh Database here.
        dbHelper = getDbHelper();
        Log.i("New DB", dbHelper.getDatabaseName());
    }

    public Database getDbHelper() {
        String currentEnvironmentForDB = PreferenceManager.getCurrentEnvironmentForDB();

        // A helper is reused only while its database name contains the current environment string;
        // an empty environment string matches any name.
        if (dbHelper==null || !dbHelper.getDatabaseName().contains(currentEnvironmentForDB)) {
            dbHelper = new Database();
        }

        Log.i("Get DB", dbHelper.getDatabaseName());

        return dbHelper;
    }

    public void open(boolean activeFk) throws SQLException {
        // An already open connection is reused as is; only a null or closed one is fetched again
        // through getDbHelper.
        if (database == null || !database.isOpen())
            database = getDbHelper().getWritableDatabase();

        Log.i("Open DB", dbHelper.getDatabaseName());

        if (!database.isReadOnly()) {
            setPragmaForeignKey(activeFk);
        }
    }

    /**
     * Unlike open(boolean), this leaves the connection's foreign-key setting untouched.
     */
    public void open() throws SQLException {
        if (database == null || !database.isOpen())
            database = getDbHelper().getWritableDatabase();
    }

    public void setPragmaForeignKey (boolean activeFk) {
        if (database != null && database.isOpen()) {
            String pragma = activeFk ? "ON" : "OFF";
            // SQLite applies foreign_keys to a single connection, so this must run after each
            // reopen.
            database.execSQL("PRAGMA foreign_keys=" + pragma + ";");
        }
    }

    /**
     * The fields keep their references, so the next open sees a closed connection and reopens it.
     */
    public void close() {
        if (database != null) database.close();
        if (dbHelper != null) dbHelper.close();
    }

    public void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    protected String getDateTime(Date data) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // output looks like "yyyy-MM-dd HH:mm:ss" with default-locale digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(data);
    }

    private void attachDb(String dbPath, String name, boolean onlyOnTransaction) {
        try {
            // For transaction attaches off default storage, the file is copied into
            // meta_gisagri_temp under the external files dir and the copy is attached, so writes
            // through the alias land in the copy.
            if (onlyOnTransaction && !FileManager.usingDefaultStorage()) {
                File _file_db = new File(dbPath);

                File _dir_temp = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), "meta_gisagri_temp");
                _dir_temp.mkdirs();

                File _file_temp = new File(_dir_temp, _file_db.getName() );

                FileManager.copy(_file_db, _file_temp);

                // The path is bound as an argument, but the alias is concatenated because SQL
                // identifiers cannot be bound.
                database.execSQL("ATTACH DATABASE ? AS " + name, new String[]{_file_temp.getAbsolutePath()});
            } else {
                database.execSQL("ATTACH DATABASE ? AS " + name, new String[]{dbPath});
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers get no signal that the alias is
            // missing.
            ExceptionManager.writeLog("DAO", "attachDb", ex);
        }
    }

    public void attachDbToTransaction(String dbPath, String name) {
        attachDb(dbPath, name, true);
    }

    /**
     * Returns false only for a null or empty path; it returns true even when the attach itself
     * failed.
     */
    public boolean attachDbToReadyOnly(String dbPath, String name) {
        if (TextUtils.isEmpty(dbPath)) return false;

        attachDb(dbPath, name, false);
        return true;
    }

    public void detachDb(String name) {
        try {
            database.execSQL("DETACH DATABASE " + name);
        }
        catch (Exception ex) {
            ExceptionManager.writeLog("DAO", "detachDb", ex);
            // On a failed detach the temp cleanup below is skipped.
            return;
        }

        try {
            File _arq_temp = new File(GISagriApplication.getAppContext().getExternalFilesDir(null), "meta_gisagri_temp");
            // Any failure while removing the temp directory is ignored.
            _arq_temp.delete();
        } catch (Exception ex) {

        }
    }

    /**
     * Unlike close, this clears both fields, so a later open builds a new helper through
     * getDbHelper.
     */
    public void disconnectDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        if (database != null) {
            database.close();
            database = null;
        }

        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
