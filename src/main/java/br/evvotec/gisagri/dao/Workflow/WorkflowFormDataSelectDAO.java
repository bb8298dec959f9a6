/*
 * Reads id/description pairs for a selection list from a table named by the caller, with the
 * workflow form data database attached read-only under the alias FormDataDB at the path kept in
 * preferences. The three-argument get does the work: it opens the connection, attaches the
 * database and queries with or without a parent filter. It then maps each row to a
 * WorkflowFormDataSelect and closes the cursor and connection in finally. The two-argument
 * overload only drops the parent filter, and the ITable members are empty, so this class adds
 * nothing to the schema.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowFormDataSelect;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowFormDataSelectDAO extends DAO implements ITable {
    public static String COLUMN_ID = "id";
    public static String COLUMN_VALUE = "description";
    public static String COLUMN_ID_PARENT = "parentId";


    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Reads the id/description pairs of a table in the attached form data database,
     * filtered by parent id when one is given.
     *
     * @param tableName
     * @param parentId
     * @return the items read, or null on error
     */
    public  List<WorkflowFormDataSelect> get(String tableName, int workflowId, String parentId){
        List<WorkflowFormDataSelect> list = new ArrayList<>();
        Cursor c = null;
        String query ="";

        try{
            // An empty table name gives an empty list before any connection is opened, while a
            // null one throws and ends in the null result.
            if(tableName.equals(""))
                return list;

            open(false);

            attachDbToReadyOnly(getPathFormDataDB(),"FormDataDB");

            // An empty parentId selects every row; otherwise the value is bound as a parameter,
            // while the table name is spliced into the SQL text.
            if(parentId.equals("")){
                query = String.format("select %s, %s from %s",
                        COLUMN_ID,
                        COLUMN_VALUE,
                        tableName);

                c = database.rawQuery(query, null);
            } else {
                query = String.format("select %s, %s, %s from %s where %s = ?",
                        COLUMN_ID,
                        COLUMN_VALUE,
                        COLUMN_ID_PARENT,
                        tableName,
                        COLUMN_ID_PARENT);

                c = database.rawQuery(query, new String[]{parentId});
            }


            if(c != null){
                for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
                    WorkflowFormDataSelect data = new WorkflowFormDataSelect();
                    data.setId(c.getString(c.getColumnIndex(COLUMN_ID)));
                    data.setValue(c.getString(c.getColumnIndex(COLUMN_VALUE)));

                    list.add(data);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "get", e);
            // Null here, unlike an empty list, tells the caller the read failed; the finally block
            // still closes the cursor and connection.
            return null;
        } finally{
            if(c != null)
                c.close();

            close();
        }

        return list;
    }

    public  List<WorkflowFormDataSelect> get(String tableName, int wokflowId){
        // Passing an empty parentId makes the main get skip the parent filter.
        return  get(tableName, wokflowId,"");
    }

    @Override
    public void create(SQLiteDatabase db) {

    }

    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getTableName() {
        return "";
    }

    @Override
    public void drop(SQLiteDatabase db) {

    }
}
