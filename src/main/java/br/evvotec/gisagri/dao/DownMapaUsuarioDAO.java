/*
 * Keeps a per-user record of which runtime maps have been downloaded, in a SQLite table of map
 * code and user code. Most of its methods are scoped to the user currently logged in through
 * GISagriApplication. Each data method calls open(true) first and close() before it returns, so
 * every call stands alone. insertUpdateDownRuntimeUsuario relies on checkDownExists to choose
 * between an update and an insert. Failures inside the try blocks are written to ExceptionManager
 * and turned into a false, zero or no-op result rather than thrown.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

public class DownMapaUsuarioDAO extends DAO implements ITable {
    public static final String TABLE_NAME = "GIS_DOWN_RUNTIME_USUARIO";

    public static final String CD_DOWN_RUNTIME_USUARIO = "cd_down_runtime_usuario";
    public static final String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
    public static final String COLUMN_CD_USUARIO = "cd_usuario";

    /**
     * cd_down_runtime_usuario is an integer primary key, so SQLite fills it with a new row id when
     * an insert omits it, as insertUpdateDownRuntimeUsuario does; nothing in the DDL makes the
     * map/user pair unique.
     */
    private String CREATE_TABLE =  " create table " +
                                    " if not exists " + TABLE_NAME + " (" +
                                    CD_DOWN_RUNTIME_USUARIO + " integer primary key, " +
                                    COLUMN_CD_MAPA_RUNTIME + " text, "+
                                    COLUMN_CD_USUARIO + " integer);";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase pDatabase) {
        try{
            pDatabase.execSQL(CREATE_TABLE);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "create", e);
        }

    }

    @Override
    public void drop(SQLiteDatabase pDatabase) {
        try{
            pDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "drop", e);
        }
    }


    /**
     * Returns true when at least one row matches both the given map code and the logged user's
     * code. Because exists starts as false, any logged exception yields false, the same answer as
     * not downloaded.
     */
    public Boolean checkDownExists(String cdMapaRuntime){
        Cursor cursor = null;
        Boolean exists = false;
        try{
            open(true);

            // The user code is turned into a string because rawQuery binds only string arguments;
            // the integer affinity of cd_usuario still lets the bound value match the stored
            // number.
            String[] args = {cdMapaRuntime, String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario())};
            cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ? and " + COLUMN_CD_USUARIO + " = ?", args);

            if(cursor.getCount() > 0){
                exists = true;
            }else{
                exists = false;
            }

        }catch(Exception exp){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "checkDownExists", exp);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return exists;
    }

    /**
     * Counts the rows for a map across all users, not only the logged one: rows for users 3 and 7
     * on the same map give 2. Any logged exception leaves the result at 0.
     */
    public int checkCountExists(String cdMapaRuntime){
        Cursor cursor = null;
        int exists = 0;
        try{
            open(true);

            String[] args = {cdMapaRuntime};
            cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ?", args);

            exists = cursor.getCount();

        }catch(Exception exp){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "checkDownExists", exp);
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return exists;
    }


    /**
     * Records that the logged user has downloaded the given map. Returns true when update reports
     * at least one affected row or insert returns a positive row id, and false after any logged
     * failure.
     */
    public Boolean insertUpdateDownRuntimeUsuario(String cdMapaRuntime){

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CD_MAPA_RUNTIME, cdMapaRuntime);
        contentValues.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());

        long rowId = -1;


        open(true);
        try{
            // checkDownExists calls close() on its way out, so open(true) is called again in each
            // branch before database is used.
            if(checkDownExists(cdMapaRuntime)){

                open(true);
                // update returns the number of rows affected, not a row id; the values written
                // equal the ones matched, so an existing record stays as it was and the result is
                // how many rows matched, e.g. 1.
                rowId = database.update(
                        TABLE_NAME,
                        contentValues,
                        COLUMN_CD_MAPA_RUNTIME + " = ? and " + COLUMN_CD_USUARIO + " = ?",
                        new String[]{cdMapaRuntime, String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario())});
                close();
            }else{
                open(true);
                // insertOrThrow raises SQLException on failure instead of returning -1; the first
                // catch logs it and rowId stays at -1.
                rowId = database.insertOrThrow(TABLE_NAME, null, contentValues);
                close();
            }
        }catch (SQLException sql){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "insertUpdateRelRuntimeUsuario",sql);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "insertUpdateRelRuntimeUsuario", e);
        }

        // Runs on every path, including when an exception skipped the close() inside the branch.
        close();
        if(rowId>0){
            return true;
        }else{
            return false;
        }
    }



    /**
     * Deletes every download record of the logged user. Returns true whenever the delete runs,
     * even if no rows matched, and false only after a logged exception; the finally block still
     * closes before true is returned.
     */
    public Boolean removeDownRuntimeUsuarioByLoggedUser(){
        try{
            open(true);

            database.delete(TABLE_NAME, "cd_usuario = ?", new String[]{String.valueOf( GISagriApplication.getLoggedUser().getCdUsuario())});

            return true;

        }catch (SQLException sql){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "removeDownRuntimeUsuarioByLoggedUser",sql);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "removeDownRuntimeUsuarioByLoggedUser", e);
        }
        finally {
            close();
        }

        return false;
    }


    /**
     * Clears the table for all users, with the same true/false rule as the per-user delete.
     */
    public Boolean deleteAll(){
        try{
            open(true);

            database.delete(TABLE_NAME, null, null);

            return true;

        }catch (SQLException sql){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "deleteAll",sql);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "deleteAll", e);
        }
        finally {
            close();
        }

        return false;
    }


    /**
     * Removes only the logged user's record for one map; other users' records for that map remain,
     * so checkCountExists may still be above 0 afterwards.
     */
    public Boolean removeDownRuntimeUsuarioByLoggedUserForMap(String cdMapaRuntime){
        try{
            open(true);

            database.delete(TABLE_NAME, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_MAPA_RUNTIME + " = ?",
                    new String[]{String.valueOf( GISagriApplication.getLoggedUser().getCdUsuario()),  String.valueOf( cdMapaRuntime)} );

            return true;

        }catch (SQLException sql){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "removeDownRuntimeUsuarioByLoggedUserForMap",sql);
        }catch (Exception e){
            ExceptionManager.writeLog("DownMapaUsuarioDAO", "removeDownRuntimeUsuarioByLoggedUserForMap", e);
        }
        finally {
            close();
        }

        return false;
    }
}
