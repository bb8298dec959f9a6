/*
 * Reads name and value properties of workflow process definitions from the processDefinitionDetail
 * table of the workflow database. open attaches the workflow database file with the table name as
 * its second argument and close detaches it before closing, and each public method wraps a single
 * query in that open and close pair. Results are returned as model objects, a flag or a single
 * string, with errors logged or printed and defaults returned.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAOWorkflow;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinitionDetail;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class GisWorkflowProcessDefinitionDetail extends DAOWorkflow implements ITable {

    private final String TAG = "WorkflowProcessDefinitionDetailDAO";

    /**
     * Table and column names are public and not final, so any code holding this DAO can change the
     * names used in every query.
     */
    public String TABLE_NAME = "processDefinitionDetail";
    public String COLUMN_ID = "id";
    public String COLUMN_PROCESS_ID = "idProcessDefinition";
    public String COLUMN_NAME = "propertyName";
    public String COLUMN_VALUE = "propertyValue";

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public void create(SQLiteDatabase database) {

    }

    @Override
    public void drop(SQLiteDatabase database) {

    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Attaches after the base open so the workflow database is available for each query that
     * follows.
     */
    @Override
    public void open(boolean readOnly) {
        super.open(readOnly);
        this.attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    /**
     * Detaches first, while the connection is still open, then closes it; every public method
     * calls this in its finally block.
     */
    @Override
    public void close() {
        this.detachDb(TABLE_NAME);
        super.close();
    }

    /**
     * Returns every property row for the given process definition id, or an empty list when none
     * match or an error occurs.
     */
    public List<WorkflowProcessDefinitionDetail> getAllProcessDefinitionDetailsByProcessId(String processDefinitionId) {

        List<WorkflowProcessDefinitionDetail> list =  new ArrayList<>();
        Cursor cursor = null;

        try {
            open(false);

            String[] params = new String[]{ processDefinitionId };
            String where = COLUMN_PROCESS_ID + " = ?";

            cursor = this.databaseWorkflow.query(TABLE_NAME,
                    null, where, params,
                    null, null, null);

            // An empty cursor is already after last once moved to first, so no objects are built.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                WorkflowProcessDefinitionDetail obj = new WorkflowProcessDefinitionDetail(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                                                                                            cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                                                                            cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                                                                                            cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));
                list.add(obj);
                cursor.moveToNext();
            }
        } catch (Exception error) {
            ExceptionManager.writeLog(TAG, "getAllProcessDefinitionDetailsByProcessId", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            close();
            return list;
        }
    }

    /**
     * Returns true when any row for this process has the property flag_affected_area with the
     * value true in any letter case; no rows, other values or an error give false.
     */
    public boolean getFlagAffectedAreaByProcessdefinitionID(String processDefinitionId){

        String propertyValue = "";
        Boolean temp = false;
        Cursor cursor = null;
        try {

            open(false);

            String[] parametros = new String[]{processDefinitionId, "flag_affected_area"};
            String sql = " select " + COLUMN_VALUE + " from " + TABLE_NAME + " where " + COLUMN_PROCESS_ID + " = ? and " + COLUMN_NAME + " = ?";
            cursor = this.databaseWorkflow.rawQuery(sql, parametros);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                propertyValue = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                // Once set, temp stays true even if later rows hold other values.
                if(propertyValue.equalsIgnoreCase("true"))
                    temp = true;
                cursor.moveToNext();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            close();
        }
        return temp;
    }

    /**
     * Returns the value of the named property for the process, or an empty string when no row
     * matches or on error.
     */
    public String getPropertyValueByIdProcessDefinition(String processDefinitionId, String propertyName) {

        String propertyValue = "";
        String sql = "";
        Cursor cursor = null;
        try {

            open(false);

            String[] params = new String[]{processDefinitionId, propertyName};

            sql = " SELECT "+ COLUMN_VALUE + " FROM " + TABLE_NAME +
                    " WHERE " + COLUMN_PROCESS_ID + " = ? " +
                    " AND "+ COLUMN_NAME +" = ? ";

            cursor = databaseWorkflow.rawQuery(sql, params);

            cursor.moveToFirst();
            // Each pass overwrites propertyValue, so with duplicate rows the value of the last row
            // read is returned.
            while (!cursor.isAfterLast()) {
                propertyValue = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(TAG, "getPropertyValueByIdProcessDefinition", e);
        } finally {
            if(cursor != null)
                cursor.close();

            close();
        }

        return propertyValue;
    }
}
