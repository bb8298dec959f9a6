/*
 * Keeps workflow geometries in the GIS_WORKFLOW_GEOMETRIA table, each a JSON text row with an
 * autoincrement key and the id of the edit item it belongs to. Insert, update and both reads also
 * carry the geometry's origin records, passing them to the shared
 * Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM DAO with the parent key set on each child. The data
 * methods open the connection, do their work and close it in finally, logging errors through
 * ExceptionManager instead of throwing. Failure therefore shows up as -1, null, an empty or
 * partial list, or false.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowGeometriaDAO extends DAO implements ITable {

    private final String TAG = "WorkflowGeometriaDAO";
    public static final String TABLE_NAME = "GIS_WORKFLOW_GEOMETRIA";
    public static final String COLUMN_CD_WORKFLOW_GEOMETRIA = "cd_workflow_geometria";
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";
    public static final String COLUMN_GEOMETRIA_JSON = "geometria_json";

    /**
     * SQLite generates the primary key, and rows are found per edit item through
     * cd_workflow_item_edicao.
     */
    private final String CREATE_TABLE=
            " create table  if not exists " + TABLE_NAME + " (" +
                    COLUMN_CD_WORKFLOW_GEOMETRIA + " integer primary key autoincrement,  " +
                    COLUMN_CD_WORKFLOW_ITEM_EDICAO + " integer,  " +
                    COLUMN_GEOMETRIA_JSON + " text " +
                    " );";

    @Override
    public String getCreateTable(){
        return CREATE_TABLE;
    }

    @Override
    public String getTableName(){
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {

        try {
            db.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "create", ex);
        }
        finally {
            // This runs even when execSQL fails, so afterwards this DAO's database field holds the
            // connection passed to create.
            database = db;
        }
    }

    @Override
    public void drop(SQLiteDatabase db) {

        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "drop", ex);
        }
    }

    /**
     * Returns the new row id, or -1 when the geometry row could not be inserted.
     */
    public long insertWorkflowGeometria(WorkflowGeometria obj) {
        ContentValues cv;
        long result = -1;

        try{

            open(false);
            cv = new ContentValues();
            cv.put(COLUMN_CD_WORKFLOW_ITEM_EDICAO, obj.getCdWorkflowItemEdicao());
            cv.put(COLUMN_GEOMETRIA_JSON, obj.getGeometriaJson());


            // On error insertOrThrow throws instead of returning -1, which sends control to the
            // catch with result still -1.
            result = database.insertOrThrow(TABLE_NAME,null, cv);

            // Children are written only after the parent has a key, since each child needs that
            // key as cdWorkflowGeometria; for new id 42, every origin gets 42 before its own
            // insert.
            if(result > -1 && obj.getWorkflowGeometriaOrigemList() != null){
                for (WorkflowGeometriaOrigem child : obj.getWorkflowGeometriaOrigemList()){
                    child.setCdWorkflowGeometria(result);
                    Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.insertWorkflowGeometriaOrigem(child);
                }
            }
        }catch (Exception ex){
            ExceptionManager.writeLog(TAG, "insertWorkflowGeometria", ex);
        }finally {
            // The key is copied back to the object even if a later child insert failed, because
            // result is already set by then.
            if(result > -1)
                obj.setCdWorkflowGeometria(result);

            close();
            // Returning from finally discards any throwable that escaped the catch.
            return result;
        }
    }

    /**
     * Builds one WorkflowGeometria per row of the edit item, loading each row's origin list with a
     * separate query per geometry.
     */
    public List<WorkflowGeometria> getWorkflowGeometriaByCdWorkflowItemEdicao(long cdWorkflowItemEdicao){
        List<WorkflowGeometria> listObj = new ArrayList<WorkflowGeometria>();
        Cursor c = null;

        try{
            open(false);

            String where = String.format("%s = ?", COLUMN_CD_WORKFLOW_ITEM_EDICAO);
            String whereArgs[] = new String[]{cdWorkflowItemEdicao+""};

            c = database.query(TABLE_NAME, null, where, whereArgs, null, null, null);

            // An exception partway through the loop ends in finally, which returns the rows mapped
            // so far.
            for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){

                WorkflowGeometria obj = new WorkflowGeometria(
                        c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA)),
                        c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        c.getString(c.getColumnIndex(COLUMN_GEOMETRIA_JSON)),
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA))));

                listObj.add(obj);
            }
        }catch (Exception ex){
            ExceptionManager.writeLog(TAG, "getWorkflowGeometriaByCdWorkflowItemEdicao", ex);
        }finally{
            if(c != null)
                c.close();
            close();
            return listObj;
        }
    }

    /**
     * Returns null when the query fails or finds no row, because reading an empty cursor after
     * moveToFirst throws into the catch.
     */
    public WorkflowGeometria getWorkflowGeometria(long cdWorkflowGeometria){
        WorkflowGeometria obj = null;
        Cursor c = null;

        try{
            open(false);

            String where = String.format("%s = ?", COLUMN_CD_WORKFLOW_GEOMETRIA);
            String whereArgs[] = new String[]{cdWorkflowGeometria+""};

            c = database.query(TABLE_NAME, null, where, whereArgs, null, null, null);

            if (c!=null){
                c.moveToFirst();
                    obj = new WorkflowGeometria(
                            c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA)),
                            c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                            c.getString(c.getColumnIndex(COLUMN_GEOMETRIA_JSON)),
                            Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(cdWorkflowGeometria));
            }
        }catch (Exception ex){
            ExceptionManager.writeLog(TAG, "getWorkflowGeometria", ex);
        }finally{
            if(c != null)
                c.close();
            close();
            return obj;
        }
    }

    /**
     * Removes only the geometry row; its origin records are not touched here.
     */
    public boolean deleteWorkflowGeometria(WorkflowGeometria obj){

        try{

            String where = COLUMN_CD_WORKFLOW_GEOMETRIA + " =  ?";

            String[] whereArgs = {obj.getCdWorkflowGeometria() + ""};

            open(false);

            int rowsDeleted = database.delete(TABLE_NAME, where, whereArgs);

            // Zero deleted rows means no geometry had that key, and throwing routes this case to
            // the logged false result.
            if(rowsDeleted == 0)
                throw new Exception("Objeto n\uFFFDo encontrado");

            Log.d(TAG, "deleteWorkflowGeometria/ " + rowsDeleted + " row(s) deleted");
        } catch(Exception ex){
            ExceptionManager.writeLog(TAG, "deleteWorkflowGeometria", ex);
            return false;
        } finally {
            close();
        }

        return true;
    }

    public boolean updateWorkflowGeometria(WorkflowGeometria obj){

        int rowsUpdated = 0;
        try{

            open(false);

            ContentValues cv = new ContentValues();


            // Only the JSON column is written; the edit-item link set at insert stays as it is.
            cv.put(COLUMN_GEOMETRIA_JSON, obj.getGeometriaJson());

            String where = COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?";

            String[] whereArgs = {obj.getCdWorkflowGeometria() + ""};

            rowsUpdated = database.update(TABLE_NAME, cv, where, whereArgs);

            // When no row has the key, the throw skips the children, so none are written for a
            // missing parent.
            if(rowsUpdated == 0)
                throw new Exception("Objeto n\uFFFDo encontrado");

            if(rowsUpdated > 0 && obj.getWorkflowGeometriaOrigemList() != null) {
                for(WorkflowGeometriaOrigem child : obj.getWorkflowGeometriaOrigemList()){
                    child.setCdWorkflowGeometria(obj.getCdWorkflowGeometria());
                    // A child without its own key (zero or below) is not stored yet and is
                    // inserted; otherwise it is updated.
                    if(child.getCdWorkflowGeometriaOrigem() <= 0){
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.insertWorkflowGeometriaOrigem(child);
                    }else{
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.updateWorkflowGeometria(child);
                    }
                }
            }
        }catch(Exception ex){
            ExceptionManager.writeLog(TAG, "updateWorkflowGeometria", ex);

        }finally {
            close();
            // Returning here ends the method from finally, so the last return is reached only when
            // no row was updated. True means the geometry row changed, even if handling a child
            // threw afterwards.
            if(rowsUpdated > 0)
                return true;
        }

        return rowsUpdated > 0;
    }

}
