/*
 * Stores and reads rows in one SQLite table that link a workflow geometry code to a geometry key
 * and an original size. create runs the table DDL and keeps the given handle in the inherited
 * database field. Each data method then opens through the inherited open(false), runs one
 * statement, logs any exception through ExceptionManager and closes in finally. Insert writes the
 * generated key back into the object, and delete and update use that key to find the row.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowGeometriaOrigemDAO extends DAO implements ITable {

  public static final String TABLE_NAME = "GIS_WORKFLOW_GEOMETRIA_ORIGEM";
  public static final String COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM = "cd_workflow_geometria_origem";
  public static final String COLUMN_CD_WORKFLOW_GEOMETRIA = "cd_workflow_geometria";
  public static final String COLUMN_CHAVE_GEOMETRIA = "chave_geometria";
  /**
   * The column is declared as text, but both readers fetch it with getDouble, so values rely on
   * SQLite converting the stored text to a number.
   */
  public static final String COLUMN_ORIGINAL_SIZE = "column_original_size";
  private final String TAG = "WorkflowGeometriaOrigemDAO";

  private final String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("
                                      + COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM + " integer primary key autoincrement,  "
                                      + COLUMN_CD_WORKFLOW_GEOMETRIA + " integer,  "
                                      + COLUMN_CHAVE_GEOMETRIA + " text,  "
                                      + COLUMN_ORIGINAL_SIZE + " text "
                                      + " );";

  @Override
  public String getCreateTable() {
    return CREATE_TABLE;
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public void create(SQLiteDatabase db) {
    try {
      db.execSQL(CREATE_TABLE);
    } catch (Exception e) {
      ExceptionManager.writeLog(this.getClass().getName(), "create", e);
    } finally {
      // The handle is stored in finally, so the DAO keeps it even when the CREATE statement fails.
      database = db;
    }
  }

  @Override
  public void drop(SQLiteDatabase db) {
    try {
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    } catch (Exception e) {
      ExceptionManager.writeLog(this.getClass().getName(), "drop", e);
    }
  }

  /**
   * Returns the new row id, or -1 when anything throws.
   */
  public long insertWorkflowGeometriaOrigem(WorkflowGeometriaOrigem workflowGeometriaOrigem) {
    long id = -1L;
    try {
      open(false);
      ContentValues cv = new ContentValues();
      cv.put(COLUMN_CD_WORKFLOW_GEOMETRIA, workflowGeometriaOrigem.getCdWorkflowGeometria());
      cv.put(COLUMN_CHAVE_GEOMETRIA, workflowGeometriaOrigem.getChaveGeometria());
      cv.put(COLUMN_ORIGINAL_SIZE, workflowGeometriaOrigem.getOriginalSize());

      // insertOrThrow raises an exception instead of returning -1, so a failed insert leaves id at
      // its initial -1 and the object's key untouched.
      id = database.insertOrThrow(TABLE_NAME, null, cv);
      if (id > -1) {
        workflowGeometriaOrigem.setCdWorkflowGeometriaOrigem(id);
      }
    } catch (Exception e) {
      ExceptionManager.writeLog(TAG, "insertWorkflowGeometriaOrigem", e);
    } finally {
      close();
    }
    return id;
  }

  /**
   * Filters on the geometry code, not on this table's own key, and builds an object from the first
   * matching row only. With no match, moveToFirst leaves the cursor before any row, the getLong
   * calls throw, the catch logs it, and null is returned.
   */
  public WorkflowGeometriaOrigem getWorkflowGeometriaOrigem(long cdWorkflowGeometria) {
    WorkflowGeometriaOrigem workflowGeometria = null;
    Cursor cursor = null;
    try {
      open(false);
      // Query arguments are strings, so the numeric code is bound as text, for example 42 becomes
      // "42".
      String[] args = {cdWorkflowGeometria + ""};
      cursor = database.query(TABLE_NAME, null, COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?", args, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        // The constructor takes this row's own key first and the geometry code second. Keep this
        // order in both readers.
        workflowGeometria = new WorkflowGeometriaOrigem(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM)),
            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA)),
            cursor.getString(cursor.getColumnIndex(COLUMN_CHAVE_GEOMETRIA)),
            cursor.getDouble(cursor.getColumnIndex(COLUMN_ORIGINAL_SIZE)));
      }
    } catch (Exception e) {
      ExceptionManager.writeLog(TAG, "getWorkflowGeometriaOrigem", e);
    } finally {
      if (cursor != null)
        cursor.close();
      close();
    }
    return workflowGeometria;
  }

  /**
   * Matches on the object's own key. Returns false both when the statement throws and when zero
   * rows match, because a zero count is turned into an exception.
   */
  public boolean deleteWorkflowGeometriaOrigem(WorkflowGeometriaOrigem workflowGeometriaOrigem) {
    boolean sucess = true;
    try {
      String[] args = {workflowGeometriaOrigem.getCdWorkflowGeometriaOrigem() + ""};
      open(false);
      int count = database.delete(TABLE_NAME, COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM + " =  ?", args);
      if (count == 0) {
        throw new Exception("Objeto n\uFFFDo encontrado");
      } else {
        Log.d("WorkflowGeometriaOriDAO", "deleteWorkflowGeometriaOrigem/ " + count + " row(s) deleted");
      }
    } catch (Exception e) {
      sucess = false;
      ExceptionManager.writeLog(TAG, "deleteWorkflowGeometria", e);
    } finally {
      close();
    }
    return sucess;
  }

  /**
   * Changes only the geometry key column. The geometry code and original size stay as stored.
   * Returns true only when at least one row with the object's own key was updated.
   */
  public boolean updateWorkflowGeometria(WorkflowGeometriaOrigem workflowGeometriaOrigem) {
    int count = 0;
    try {
      open(false);
      ContentValues cv = new ContentValues();
      cv.put(COLUMN_CHAVE_GEOMETRIA, workflowGeometriaOrigem.getChaveGeometria());
      String[] args = {workflowGeometriaOrigem.getCdWorkflowGeometriaOrigem() + ""};
      count = database.update(TABLE_NAME, cv, COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM + " = ?", args);
      if (count == 0) {
        throw new Exception("Objeto n\u00E3o encontrado");
      }
    } catch (Exception e) {
      ExceptionManager.writeLog(TAG, "updateWorkflowGeometria", e);
    } finally {
      close();
    }
    return count > 0;
  }

  /**
   * Collects every row for the given geometry code. On an empty result, moveToFirst leaves
   * isAfterLast true, so the loop never runs and an empty list is returned. If an exception occurs
   * partway through, the rows read so far stay in the list.
   */
  public List<WorkflowGeometriaOrigem> getWorkflowGeometriaOrigemByCdWorkflowGeometria(long CdWorkflowGeometria) {
    List<WorkflowGeometriaOrigem> workflowGeometriaOrigens = new ArrayList<WorkflowGeometriaOrigem>();
    Cursor cursor = null;
    try {
      open(false);
      String[] args = {CdWorkflowGeometria + ""};
      cursor = database.query(TABLE_NAME, null, COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?", args, null, null, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        workflowGeometriaOrigens.add(new WorkflowGeometriaOrigem(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA_ORIGEM)),
            cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA)),
            cursor.getString(cursor.getColumnIndex(COLUMN_CHAVE_GEOMETRIA)),
            cursor.getDouble(cursor.getColumnIndex(COLUMN_ORIGINAL_SIZE))));
        // Advancing before the next isAfterLast check is what ends the loop after the last row.
        cursor.moveToNext();
      }
    } catch (Exception e) {
      ExceptionManager.writeLog(TAG, "getWorkflowGeometriaByCdWorkflowItemEdicao", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      close();
    }
    return workflowGeometriaOrigens;
  }

}
