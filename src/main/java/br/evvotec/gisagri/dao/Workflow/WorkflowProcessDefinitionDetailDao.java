/*
 * Reads process-definition properties, stored as name and value rows keyed by process definition
 * id, from the workflow database file whose path PreferenceManager supplies. open attaches that
 * file under the table name, and close detaches it before the base close. Each query method calls
 * open and close itself, so callers don't manage the connection. One query returns every property
 * row of a definition; the other reduces the flag_affected_area property to a boolean. create,
 * drop and getCreateTable define no schema here.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinitionDetail;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowProcessDefinitionDetailDao extends DAO implements ITable {

    private final String TAG = "WorkflowProcessDefinitionDetailDAO";
    public String TABLE_NAME = "processDefinitionDetail";
    public String COLUMN_ID = "id";
    public String COLUMN_PROCESS_ID = "idProcessDefinition";
    public String COLUMN_NAME = "propertyName";
    public String COLUMN_VALUE = "propertyValue";

    @Override
    public void create(SQLiteDatabase database) {
    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void drop(SQLiteDatabase database) {
    }

    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    @Override
    public void open(boolean ro) {
        super.open(ro);
        attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    @Override
    public void close() {
        // Detaching runs before the base close, while the connection is still open.
        detachDb(TABLE_NAME);
        super.close();
    }

    public List<WorkflowProcessDefinitionDetail> getProcessDefinitionDetailByProcessId(String processDefinitionID) {

        Cursor cursor = null;
        List<WorkflowProcessDefinitionDetail> listAll = new ArrayList<WorkflowProcessDefinitionDetail>();
        try {
            open(false);

            String[] selectionArgs = new String[]{processDefinitionID};

            String selection = COLUMN_PROCESS_ID + " = ?";

            cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                listAll.add(new WorkflowProcessDefinitionDetail(
                        cursor.getLong(cursor.getColumnIndex(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))
                ));
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getAllProcessDefinitionDetailsByProcessId", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The return sits in finally, so any exception is logged and swallowed, and the caller
            // gets the rows read before the failure, possibly none.
            close();
            return listAll;
        }
    }

    public boolean getFlagAffectedAreaByProcessdefinitionID(String processDefinitionID) {


        Boolean activeModule = false;
        Cursor cursor = null;

        try {
            open(false);

            String[] selectionArgs = new String[]{processDefinitionID, "flag_affected_area"};

            StringBuilder query = new StringBuilder()
                    .append(" select ")
                    .append(COLUMN_VALUE)
                    .append(" from ").append(TABLE_NAME)
                    .append(" where ")
                    .append(COLUMN_PROCESS_ID).append(" = ?")
                    .append(" and ")
                    .append(COLUMN_NAME).append(" = ?");

            cursor = database.rawQuery(query.toString(), selectionArgs);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE));
                // Any matching row whose value is "true" in any letter case, such as "TRUE", sets
                // the flag; other values leave it false. A null value throws, which the catch
                // prints, and the flag keeps whatever earlier rows set.
                if (value.equalsIgnoreCase("true")) {
                    activeModule = true;
                }
                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return activeModule;
    }
}
