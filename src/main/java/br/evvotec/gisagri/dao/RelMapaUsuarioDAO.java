/*
 * Keeps the GIS_REL_RUNTIME_USUARIO table, which records the cd_mapa_runtime codes assigned to
 * each cd_usuario, always scoped to the user from GISagriApplication.getLoggedUser(). A JSON sync
 * first removes the logged user's rows and then inserts each code through the single-row insert.
 * That insert skips pairs that checkRelExists already finds. Every method opens and closes the
 * inherited connection itself, so a method that calls another reopens the connection after the
 * inner call has closed it.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelMapaUsuarioDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_REL_RUNTIME_USUARIO";
    public String CD_REL_RUNTIME_USUARIO = "cd_rel_runtime_usuario";
    public String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
    public String COLUMN_CD_USUARIO = "cd_usuario";

    private String CREATE_TABLE = " create table " +
            " if not exists " +
            TABLE_NAME +
            " (" + CD_REL_RUNTIME_USUARIO + " integer primary key,  " +
            COLUMN_CD_MAPA_RUNTIME + " text,  " +
            COLUMN_CD_USUARIO + " integer);";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return this.TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_TABLE);

        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "drop", e);
        }
    }

    /**
     * Returns true if a row pairs cd_runtime with the logged user; false when there is no row or
     * when an exception is logged.
     */
    public Boolean checkRelExists(String cd_runtime) {
        Cursor c = null;
        try{
            open(true);

            String args[] = {cd_runtime, "" + GISagriApplication.getLoggedUser().getCdUsuario()};

            // The table and column names are written out here, so they must be kept in step with
            // the fields above.
            String select = "select 1 from GIS_REL_RUNTIME_USUARIO where cd_mapa_runtime = ? and cd_usuario = ?";

            c = database.rawQuery(select, args);

            if(c.getCount() <= 0)
                return false;
            else
                return true;

        } catch (Exception e){
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "checkRelExists", e);
        } finally {
            if(c != null)
                c.close();

            close();
        }

        return false;
    }

    /**
     * Returns true without inserting when the pair already exists; otherwise true only when
     * insertOrThrow gives a rowid above 0.
     */
    public Boolean insertUpdateRelRuntimeUsuario(String cd_runtime) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_MAPA_RUNTIME, cd_runtime);
        cv.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());

        long id = -1;

        open(true);

        try {
            //If rel exists, return true
            if(checkRelExists(cd_runtime))
                return true;

            // checkRelExists closes the connection in its finally block, so the connection must be
            // opened again before inserting.
            open(true);

            id = database.insertOrThrow(TABLE_NAME, null, cv);

            close();
        } catch (SQLException e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "insertUpdateRelRuntimeUsuario", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "insertUpdateRelRuntimeUsuario", e);
        }

        // Covers the path where the insert threw, because the close inside the try is skipped
        // then.
        close();

        if(id > 0)
            return true;
        else
            return false;
    }

    /**
     * Deletes only the logged user's rows and returns true even when there were none.
     */
    public Boolean removeRelRuntimeUsuarioByLoggedUser(){
        try{
            open(true);

            database.delete(TABLE_NAME, "cd_usuario = ?", new String[] {"" + GISagriApplication.getLoggedUser().getCdUsuario()});

            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "removeRelRuntimeUsuarioByLoggedUser", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "removeRelRuntimeUsuarioByLoggedUser", e);
        } finally {
            close();
        }

        return false;
    }

    public Boolean removeRelRuntimeUsuarioByLoggedUserForMap(Map map){
        try{
            open(true);

            // Concatenating with "" turns a null getCdMapaRuntime() into the text "null", which
            // then matches no real code.
            database.delete(TABLE_NAME, "cd_usuario = ? and cd_mapa_runtime = ?",
                    new String[] {"" + GISagriApplication.getLoggedUser().getCdUsuario(),
                                  "" + map.getCdMapaRuntime()});

            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "removeRelRuntimeUsuarioByLoggedUserForMap", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaUsuarioDAO", "removeRelRuntimeUsuarioByLoggedUserForMap", e);
        } finally {
            close();
        }

        return false;
    }

    /**
     * If removing the user's old rows fails, it returns before inserting, so the old rows are
     * kept. Repeated codes in the array end up as one row, because the single-row insert checks
     * first. Errors are logged under "BaseSync"/"parseInfoRelCubosMapa".
     */
    public void insertUpdateRelRuntimeUsuario(JSONArray array) {
        if(array == null)
            return;

        try {
            if(!Database.TABLE_GIS_REL_RUNTIME_USUARIO.removeRelRuntimeUsuarioByLoggedUser())
                return;

            for(int i=0; i<array.length(); i++){

                JSONObject jrel = array.getJSONObject(i);

                // A missing key throws here; the codes inserted before it stay, and the rest of
                // the array is skipped.
                String cd_runtime_mapa = jrel.getString("CD_RUNTIME_MAPA_GERADO");

                Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(cd_runtime_mapa);
            }

        } catch (JSONException e) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", e);

        } catch (Exception ex) {
            ExceptionManager.writeLog("BaseSync", "parseInfoRelCubosMapa", ex);
        }
    }

    /**
     * Removes the rows of every user, not only the logged one.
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
