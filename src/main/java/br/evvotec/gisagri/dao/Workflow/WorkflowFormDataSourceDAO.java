/*
 * Looks up which select-data id a form data entry points to, by querying the formDataSource table
 * with the workflow form data database attached read-only as FormDataDB. The lookup opens the
 * connection, attaches the database and queries. Then, in finally, it closes the cursor, detaches
 * the alias and closes the connection, so the attachment does not outlive the call. The schema
 * methods are empty, and only getTableName reports a name.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowFormDataSource;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

public class WorkflowFormDataSourceDAO extends DAO implements ITable {
    public static String TABLE_NAME = "formDataSource";
    public static String COLUMN_ID_FORM_DATA = "idFormData";
    public static String COLUMN_ID_FORM_DATA_SELECT = "idFormDataSelect";
    public static String COLUMN_URL = "url";


    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    public WorkflowFormDataSource get(){
        return null;
    }

    public String getIdFormDataSelectByIdFormData(int idFormData){
        String query ="";
        Cursor c = null;

        // This stays empty when no row matches or the query fails, so callers cannot tell those
        // two cases apart.
        String result = "";
        try{
           query = String.format("select %s from %s where %s = ?",
                    COLUMN_ID_FORM_DATA_SELECT,
                    TABLE_NAME,
                    COLUMN_ID_FORM_DATA
                    );

            open(true);

            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB");

           c =  database.rawQuery(query,new String[]{String.valueOf(idFormData)});

            // When several rows match, only the first row's value is returned.
            if(c != null && c.getCount() > 0) {
                c.moveToFirst();
                result = c.getString(c.getColumnIndex(COLUMN_ID_FORM_DATA_SELECT));
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getIdFormDataSelectByIdFormData", e);
        } finally {

            if(c != null)
                c.close();

            detachDb("FormDataDB");
            close();
        }

        return result;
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
    public void create(SQLiteDatabase db) {

    }

    @Override
    public void drop(SQLiteDatabase db) {

    }
}
