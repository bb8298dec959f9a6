/*
 * Keeps the GIS_REL_CUBO_MAPA table, which links cd_mapa_runtime text codes to cd_relatorio
 * numbers, and answers whether the logged user can reach a runtime map for a relatorio. A JSON
 * sync clears the whole table and then inserts one row per array element, going through the shared
 * Database.TABLE_GIS_REL_CUBO_MAPA instance. Each insert opens and closes its own connection. The
 * two hasRelMapaCubo overloads join this table with GIS_MAPA_RUNTIME and the runtime-user table,
 * so they depend on those tables using the same cd_mapa_runtime column name. Both overloads read
 * GISagriApplication.getLoggedUser() before any try block.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelMapaCubosDAO extends DAO implements ITable {

    public String TABLE_NAME = "GIS_REL_CUBO_MAPA";
    public String COLUMN_CD_REL_CUBO_MAPA = "cd_rel_cubo_mapa";
    public String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
    public String COLUMN_CD_RELATORIO = "cd_relatorio";

    /**
     * With autoincrement, SQLite gives new rows rowids from 1 upward and does not reuse rowids of
     * deleted rows.
     */
    private String CREATE_TABLE = " create table " +
            " if not exists " +
            TABLE_NAME +
            " (" + COLUMN_CD_REL_CUBO_MAPA + " integer primary key autoincrement,  " +
            COLUMN_CD_MAPA_RUNTIME + " text,  " +
            COLUMN_CD_RELATORIO + " integer  );";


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
            ExceptionManager.writeLog("RelMapaCubosDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "drop", e);
        }

    }

    /**
     * Returns true only when insertOrThrow gives a rowid above 0; any exception resets id to -1
     * and yields false.
     */
    public Boolean insertRelCuboMapa(String cd_runtime, long cd_relatorio){
        long id = -1;

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_RELATORIO, cd_relatorio);
        cv.put(COLUMN_CD_MAPA_RUNTIME, cd_runtime);

        try{
            open(true);

            id = database.insertOrThrow(TABLE_NAME, null, cv);

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "insertRelCuboMapa", e);
            id = -1;
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "insertRelCuboMapa", e);
            id = -1;
        } finally {
            close();
        }

        if(id > 0)
            return true;
        else
            return false;
    }

    public Boolean deleteAllRelCuboMapa(){
        try{
            open(true);
            database.delete(TABLE_NAME, null, null);
            return true;

        } catch (SQLException e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "deleteAllRelCuboMapa", e);
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "deleteAllRelCuboMapa", e);
        } finally {
            close();
        }

        return false;
    }

    /**
     * Clears every row, for all relatorios, before inserting, and ignores whether that delete
     * succeeded. A bad element stops the loop: the rows inserted before it remain, and the later
     * ones are never added.
     */
    public void insertUpdateRelCuboMapa(JSONArray relArray) {
        if(relArray == null)
            return;

        try{
            Database.TABLE_GIS_REL_CUBO_MAPA.deleteAllRelCuboMapa();

            for(int i=0; i<relArray.length(); i++) {

                JSONObject relCuboMapa = relArray.getJSONObject(i);

                // getInt and getString throw JSONException when a key is missing; the outer catch
                // logs it and ends the sync.
                int cd_relatorio = relCuboMapa.getInt("CD_RELATORIO");
                String cd_runtime = relCuboMapa.getString("CD_RUNTIME_MAPA_GERADO");

                Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(cd_runtime, cd_relatorio);
            }
        } catch (Exception ex){

            ExceptionManager.writeLog("RelMapaCubosDAO", "insertUpdateRelCuboMapa", ex);
        }
    }

    public boolean hasRelMapaCubo(int cd_relatorio) {

        // The first placeholder takes cd_relatorio and the second takes the logged user's
        // cd_usuario, in the order the ? marks appear below.
        String args[] = {"" + cd_relatorio, String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario())};

        // A GIS_MAPA_RUNTIME row matches if its code is linked to cd_relatorio here and assigned
        // to the user. It also matches if the code equals 'WKF_' plus any id_workflow_mapa. The
        // second branch ignores both arguments, so any matching workflow map makes the result
        // true.
        String sqlGetRel = "SELECT 1 FROM " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME
                + " WHERE " + COLUMN_CD_MAPA_RUNTIME + " IN (SELECT " + COLUMN_CD_MAPA_RUNTIME +
                " FROM " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME +
                " WHERE " + COLUMN_CD_MAPA_RUNTIME +
                " IN (SELECT " + COLUMN_CD_MAPA_RUNTIME +
                " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_CD_RELATORIO + " =? ) AND " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + "=?)" +
                " OR " + COLUMN_CD_MAPA_RUNTIME + " IN ( SELECT  'WKF_' || " + Database.TABLE_WORKFLOW_MAPA.COLUMN_ID_WORKFLOW_MAPA + " from " + Database.TABLE_WORKFLOW_MAPA.TABLE_NAME + ")";

        Cursor cursor = null;

        try {

            open(false);

            cursor = database.rawQuery(sqlGetRel, args);

            // getCount runs the query; one row is enough, because the select returns only the
            // constant 1.
            if (cursor.getCount() > 0)
                return true;
            else
                return false;


        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "hasRelMapaCubo", e);

        } finally {

            close();

            if (cursor != null)
                cursor.close();
        }
        // Reached only after an exception has been logged.
        return false;
    }

    /**
     * Same check, but it finds relatorios through GIS_CUBO rows whose dcr_nome_fisico equals the
     * argument, and it has no workflow branch.
     */
    public boolean hasRelMapaCubo(String dcrNomeFisico) {

        String args[] = {dcrNomeFisico, String.valueOf(GISagriApplication.getLoggedUser().getCdUsuario())};

        // Reads cd_relatorio from GIS_CUBO using this class's column name, so both tables must
        // share that name.
        String sqlGetRel = "SELECT 1 FROM " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME
                + " WHERE " + COLUMN_CD_MAPA_RUNTIME + " IN (SELECT " + COLUMN_CD_MAPA_RUNTIME +
                " FROM " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME +
                " WHERE " + COLUMN_CD_MAPA_RUNTIME +
                " IN (SELECT " + COLUMN_CD_MAPA_RUNTIME +
                " FROM " + TABLE_NAME +
                " WHERE " + COLUMN_CD_RELATORIO + " IN (SELECT " + COLUMN_CD_RELATORIO +
                " FROM " + Database.TABLE_GIS_CUBO.TABLE_NAME +
                " WHERE " + Database.TABLE_GIS_CUBO.COLUMN_DCR_NOME_FISICO +
                "=?)) AND " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + "=?);";

        Cursor cursor = null;

        try {

            open(false);

            cursor = database.rawQuery(sqlGetRel, args);

            if (cursor.getCount() > 0)
                return true;
            else
                return false;


        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "hasRelMapaCubo", e);

        } finally {

            close();

            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Clears the table like deleteAllRelCuboMapa, but calls open(false) and reports nothing back.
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
