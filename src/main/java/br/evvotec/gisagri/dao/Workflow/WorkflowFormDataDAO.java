/*
 * Reads the form field definitions of a workflow process from the formData table of the workflow
 * database, which is attached under the alias FormDataDB for the span of each public query.
 * getFormData turns each row into a WorkflowFormData, then adds saved answers from the answer DAO,
 * the name/value pairs from formDataDetail and, for enum fields, select options from the data
 * source DAOs. Fields carrying a subform property are nested under a field read earlier instead of
 * being returned at top level. ColumnTaskKeyExists and hasChildren open no connection themselves
 * and run on the one getFormData has opened and attached.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkflowFormDataDAO extends DAO implements ITable {

    public static String TABLE_NAME = "formData";
    public static String COLUMN_ID = "id";
    public static String COLUMN_PROCESS_DEFINITION_KEY = "processDefinitionKey";
    public static String COLUMN_FIELD = "field";
    public static String COLUMN_TYPE = "type";
    public static String COLUMN_LABEL = "label";
    /**
     * Number of detail rows a field has; only values above zero trigger the formDataDetail lookup.
     */
    public static String COLUMN_PROPERY_COUNT = "propertyCount";
    public static String COLUMN_TASK_KEY = "taskKey";
    /**
     * Task key used when the caller passes null or an empty string.
     */
    private final String startTaskKey = "Start";

    /**
     * Left empty, like drop, so nothing is created or dropped through ITable; the table is read
     * from the database attached as FormDataDB.
     */
    public void create(SQLiteDatabase db) {

    }

    public void drop(SQLiteDatabase db) {

    }

    public String getCreateTable() {
        return "";
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Same as the four-argument form with saved answers loaded.
     */
    public List<WorkflowFormData> getFormData(String processDefinitionKey, long workflowItemId, String taskKey) {
        return getFormData(processDefinitionKey, workflowItemId, taskKey, true);
    }

    /**
     * Returns the fields of one process and task with their properties, answers and options; on
     * failure the error is logged and the fields collected so far are returned.
     */
    public List<WorkflowFormData> getFormData(String processDefinitionKey, long workflowItemId, String taskKey, boolean fillAnswerFields) {
        List<WorkflowFormData> listaFormData = new ArrayList<WorkflowFormData>();
        Cursor cFormData = null;
        Cursor cFormDataDetail = null;

        // The fallback applies both to the taskKey filter and to the key stamped on rows when the
        // column is absent.
        taskKey = (taskKey != null && !taskKey.isEmpty()) ?
                taskKey :
                startTaskKey;

        try {
            open(true);
            // The attach is what makes the FormDataDB-prefixed queries below resolve; detachDb in
            // finally undoes it.
            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB");
            // When taskKey cannot be selected, the query neither selects nor filters by it, so
            // every field of the process comes back under the requested or default key.
            boolean existsTaskKey = ColumnTaskKeyExists();

            StringBuilder query = new StringBuilder();
            query.append("SELECT " + WorkflowFormDataDAO.COLUMN_ID + ", \n")
                    .append(WorkflowFormDataDAO.COLUMN_FIELD + ", \n")
                    .append(WorkflowFormDataDAO.COLUMN_TYPE + ", \n")
                    .append(WorkflowFormDataDAO.COLUMN_PROCESS_DEFINITION_KEY + ", \n")
                    .append(WorkflowFormDataDAO.COLUMN_LABEL + ", \n")
                    .append(WorkflowFormDataDAO.COLUMN_PROPERY_COUNT + " \n");

            if (existsTaskKey) {
                query.append(", " +
                        WorkflowFormDataDAO.COLUMN_TASK_KEY + " \n");
            }

            query.append("FROM FormDataDB." + WorkflowFormDataDAO.TABLE_NAME + " \n")
                    .append("WHERE \n")
                    .append(WorkflowFormDataDAO.COLUMN_PROCESS_DEFINITION_KEY + " = ? \n");

            String[] args = new String[]{String.valueOf(processDefinitionKey)};
            if (existsTaskKey) {
                query.append("AND \n");
                query.append(WorkflowFormDataDAO.COLUMN_TASK_KEY + " = ? \n");
                args = new String[]{String.valueOf(processDefinitionKey), taskKey};
            }

            cFormData = database.rawQuery(query.toString(), args);
            cFormData.moveToFirst();
            while (!cFormData.isAfterLast()) {
                WorkflowFormData formData = new WorkflowFormData();
                formData.setId(cFormData.getInt(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_ID)));
                formData.setProcessDefinitionKey(cFormData.getString(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_PROCESS_DEFINITION_KEY)));
                formData.setField(cFormData.getString(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_FIELD)));
                formData.setType(cFormData.getString(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_TYPE)));
                formData.setLabel(cFormData.getString(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_LABEL)));
                formData.setPropertyCount(cFormData.getInt(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_PROPERY_COUNT)));

                if (!existsTaskKey) {
                    formData.setTaskKey(taskKey);
                } else {
                    formData.setTaskKey(cFormData.getString(cFormData.getColumnIndex(WorkflowFormDataDAO.COLUMN_TASK_KEY)));
                }

                // Answers are keyed by field name and item id; an item id of 0 makes the answer
                // DAO return null, so the field gets a null list.
                if (fillAnswerFields) {
                    // Carregar resposta
                    formData.setListaResposta(Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(formData.getField(), workflowItemId));
                }

                // Verificar lista de propriedades
                if (formData.getPropertyCount() > 0) {
                    // The builder is reused for the detail query, so it is cleared first; the main
                    // cursor was already created from its earlier text.
                    query.delete(0, query.length());

                    // idFormData comes from an int, so it is concatenated rather than bound.
                    query.append("SELECT " + WorkflowFormDataDetailDAO.COLUMN_PROPERTY_NAME + ", \n")
                            .append(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE + " \n")
                            .append("FROM " + WorkflowFormDataDetailDAO.TABLE_NAME + " \n")
                            .append("WHERE \n")
                            .append(WorkflowFormDataDetailDAO.COLUMN_ID_FORM_DATA + " = " + formData.getId() + " \n");

                    cFormDataDetail = database.rawQuery(query.toString(), null);
                    cFormDataDetail.moveToFirst();
                    // A repeated propertyName overwrites the earlier value in the map.
                    HashMap<String, String> propertyList = new HashMap<String, String>();
                    while (!cFormDataDetail.isAfterLast()) {
                        propertyList.put(
                                cFormDataDetail.getString(cFormDataDetail
                                        .getColumnIndex(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_NAME)),
                                cFormDataDetail.getString(cFormDataDetail
                                        .getColumnIndex(WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE)));
                        cFormDataDetail.moveToNext();
                    }
                    formData.setProperties(propertyList);

                    // Closed and nulled inside the loop so each field gets a fresh detail cursor
                    // and finally does not close the same one again.
                    if (cFormDataDetail != null) {
                        cFormDataDetail.close();
                        cFormDataDetail = null;
                    }
                }


                // Carregar valores do select
                if (formData.getType().equals("enum")) {
                    // An empty data source id marks an enum with no option source; otherwise its
                    // options are loaded and hasChildren checks whether any detail row points at
                    // that source id.
                    String idDataSource = Database.TABLE_WORKFLOW_DATA_SOURCE
                            .getIdFormDataSelectByIdFormData(formData.getId());
                    if (idDataSource.equals("")) {
                        formData.setSelectAndHasChildren(false);
                    } else {
                        formData.setIdDataSource(idDataSource);
                        formData.setSelect(Database.TABLE_WORKFLOW_DATA_SELECT
                                .get(idDataSource, formData.getId()));
                        formData.setSelectAndHasChildren(hasChildren(idDataSource));
                    }
                }

                // Verificar se eh um subform
                if (!formData.getProperties().containsKey("subform")) {
                    listaFormData.add(formData);
                } else {
                    String fieldSubform = formData.getProperties().get("subform");


                    if (formData.getProperties().containsKey("required") && formData.getProperties().get("required").equalsIgnoreCase("true")) {
                        formData.setRequired(true);
                    }
                    for (WorkflowFormData wfFormData : listaFormData) {
                        if (wfFormData.getField().equals(fieldSubform)) {
                            wfFormData.getSubform().add(formData);
                        }
                    }
                }

                cFormData.moveToNext();
            }
            return listaFormData;
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(),
                    "getFormData", e);
        } finally {
            if (cFormData != null) {
                cFormData.close();
            }

            if (cFormDataDetail != null) {
                cFormDataDetail.close();
            }
            detachDb("FormDataDB");
            close();
        }

        return listaFormData;
    }

    /**
     * Probes the attached table by selecting taskKey; SQLite rejects the statement with an
     * exception when the column does not exist, which maps to false.
     */
    private boolean ColumnTaskKeyExists() {
        boolean result = true;

        try {
            Cursor c = database.rawQuery("SELECT taskKey from FormDataDB.FormData", null);
            result = c != null;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Counts detail rows whose propertyValue equals the given id and answers true for a count
     * above zero; any error is logged and gives false.
     */
    public boolean hasChildren(String idFormData) {
        Cursor c = null;
        boolean retorno = false;
        String sql = String.format("select count(*) as result from %s where %s = ?", WorkflowFormDataDetailDAO.TABLE_NAME, WorkflowFormDataDetailDAO.COLUMN_PROPERTY_VALUE);
        try {
            c = database.rawQuery(sql, new String[]{idFormData});

            if (c == null) {
                return retorno;
            }

            // A count(*) query returns one row, so this guard only matters for an empty cursor.
            if (c.isAfterLast()) {
                return retorno;
            }

            c.moveToFirst();

            int result = c.getInt(0);

            retorno = result > 0;
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(),
                    "hasChildren", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return retorno;
    }

    /**
     * Collects the ids of the process's fields of type anexo as comma-separated text, e.g. ids 4
     * and 9 give 4,9; no match or a failure gives an empty string.
     */
    public String getIdQuestion(String processDefinitionKey) {
        Cursor c = null;
        String retorno = "";
        try {
            open(false);
            attachDbToReadyOnly(getPathFormDataDB(), "FormDataDB");

            StringBuilder query = new StringBuilder();
            query.append("SELECT " + WorkflowFormDataDAO.COLUMN_ID + " \n")
                    .append("FROM " + WorkflowFormDataDAO.TABLE_NAME + " \n")
                    .append("WHERE " + WorkflowFormDataDAO.COLUMN_TYPE + " = 'anexo' AND \n")
                    .append(WorkflowFormDataDAO.COLUMN_PROCESS_DEFINITION_KEY + " = ? \n");

            c = database.rawQuery(query.toString(), new String[]{String.valueOf(processDefinitionKey)});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The comma is added only once an id is already present, so the text never starts
                // with one.
                if (!retorno.equals("")) {
                    retorno += ",";
                }

                retorno += c.getInt(c.getColumnIndex(WorkflowFormDataDAO.COLUMN_ID));

                c.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(),
                    "getFormData", e);
        } finally {
            if (c != null) {
                c.close();
            }

            detachDb("FormDataDB");
            close();
        }

        return retorno;
    }
}
