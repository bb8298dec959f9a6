/*
 * Keeps the GIS_REL_LOCALIDADE_USOSOLO table, which pairs cd_localidade and cd_uso_solo codes with
 * a cd_oficial text. It creates and drops the table through a database handle the caller passes
 * in. It can also clear the table, replace all of it from another SQLite file, and look up one
 * integer column by another. Each data method opens the inherited connection, does its work, and
 * closes the connection in finally. Errors are logged, not thrown, and show up only as a false, -1
 * or missing result.
 */
package br.evvotec.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;

public class RelLocalidadeUsoSoloDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_REL_LOCALIDADE_USOSOLO";
    public String COLUMN_CD_REL_LOCALIDADE_USOSOLO = "cd_rel_localidade_usosolo";
    public String COLUMN_CD_LOCALIDADE = "cd_localidade";
    public String COLUMN_CD_OFICIAL = "cd_oficial";
    public String COLUMN_CD_USO_SOLO = "cd_uso_solo";

    /**
     * "if not exists" lets create run again without error; cd_oficial is the only text column.
     */
    private String CREATE_TABLE = " create table " +
            " if not exists " +
            TABLE_NAME +
            " (" + COLUMN_CD_REL_LOCALIDADE_USOSOLO + " integer primary key,  " +
            COLUMN_CD_USO_SOLO + " integer,  " +
            COLUMN_CD_LOCALIDADE + " integer,  " +
            COLUMN_CD_OFICIAL + " text);";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    /**
     * Uses the handle passed in rather than the inherited connection; a failure is only logged, so
     * the caller cannot detect it.
     */
    @Override
    public void create(SQLiteDatabase db) {

        try {
            db.execSQL(CREATE_TABLE);

        } catch (Exception ex) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "create", ex);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);

        } catch (Exception e) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "drop", e);
        }
    }

    /**
     * Returns true whenever the delete call returns, even if no rows existed; false only after an
     * exception has been logged.
     */
    public Boolean deleteAllRelLocalidadeUsoSolo(){
        try{
            open(true);
            database.delete(TABLE_NAME, null, null);
            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "deleteAllRelLocalidadeUsoSolo", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "deleteAllRelLocalidadeUsoSolo", e);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Replaces the table with the copy found in the SQLite file at dbpath, then deletes that file;
     * returns false on any failure.
     */
    public Boolean insertAllRel(final String dbpath) {

        try{
            open(true);

            // The drop runs before the transaction starts, so a failed copy below leaves main
            // without this table.
            database.execSQL("DROP TABLE IF EXISTS main." + TABLE_NAME);

            attachDbToTransaction(dbpath, "toMerge");

            database.beginTransaction();

            // CREATE TABLE AS SELECT in SQLite copies column names and rows but not the PRIMARY
            // KEY declared in CREATE_TABLE.
            database.execSQL("create table main.GIS_REL_LOCALIDADE_USOSOLO as select * from toMerge.GIS_REL_LOCALIDADE_USOSOLO");

            database.setTransactionSuccessful();
            database.endTransaction();

            // The source file is removed only after the commit, so it stays on disk whenever the
            // copy fails.
            FileManager.removeFile(dbpath);

            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "insertAllRel", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "insertAllRel", e);
        } finally {
            // Detaching in finally releases the toMerge alias on both the success and failure
            // paths.
            detachDb("toMerge");
            close();
        }

        return false;
    }

    /**
     * Only value is bound; both column names are concatenated into the SQL. For example,
     * ("cd_uso_solo", "7", "cd_localidade") returns cd_localidade from the first row whose
     * cd_uso_solo is 7. It returns -1 for a null value, for no match, or for an error.
     */
    public int getCdLocalidadeFromCdUsoSolo(String columnWhere, String value, String columnSelect){
        Cursor c  = null;

        if(value == null)
            return -1;

        try{
            open(true);
            String args[] = {value};

            c = database.rawQuery("select " + columnSelect + " from " + TABLE_NAME + " where " + columnWhere + " = ? ", args);

            c.moveToFirst();

            // moveToFirst has no effect on an empty cursor, so this count check must come before
            // getInt reads the row.
            if (c.getCount() <= 0)
                return -1;

            return c.getInt(c.getColumnIndex(columnSelect));

        } catch (Exception e){

            ExceptionManager.writeLog("RelLocalidadeUsoSoloDAO", "getCdLocalidadeFromCdUsoSolo", e);

            return -1;

        } finally {
            if (c != null)
                c.close();
            close();
        }
    }

    /**
     * Unlike deleteAllRelLocalidadeUsoSolo, this calls open(false), returns nothing, and logs
     * under the runtime class name.
     */
    public void deleteAll() {
        try {

            open(false);

            database.delete(TABLE_NAME,null,null);

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "deleteAll", e);
        } finally {
            close();
        }

    }
}
