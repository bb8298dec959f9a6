/*
 * Opens or creates the workflow.db SQLite file at version 1 through the application context, with
 * empty onCreate and onUpgrade, so no tables are created or migrated here. It also holds static
 * FileDAO and FileLogDAO instances, created when the class loads.
 */
package br.evvotec.gisagri.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.evvotec.gisagri.utils.GISagriApplication;

/**
 * Banco de dados do GisAgri
 * 
 */
public class DatabaseWorkflow extends SQLiteOpenHelper {
    /**
     * Not final, so a changed value affects only helpers constructed afterwards.
     */
    public static String DATABASE_NAME = "workflow";    
    /**
     * Raising this calls onUpgrade, which does nothing.
     */
    public static final int DATABASE_VERSION = 1;   
    public static final String TAG = "Database";
    
    //Atributos das tabelas
    public static FileDAO TABLE_FILE = new FileDAO();
    public static FileLogDAO TABLE_FILE_LOG = new FileLogDAO();         
    
    public DatabaseWorkflow() {
        super(GISagriApplication.getAppContext(), DATABASE_NAME + ".db", null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }    
}
