/*
 * Reads workflow process definitions from a separate workflow database file and pairs each with
 * the workflow maps linked to it. This class neither creates nor drops that table. open attaches
 * the file at the preferences' workflow path once the base connection is open, and close detaches
 * it before the connection closes, so every query must run between the two. For each definition,
 * the linked map ids come from the process-map table and the maps from WorkflowMapaDAO, whose
 * lookup opens and closes its own connection.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessoMapa;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WorkflowProcessDefinitionDAO extends DAO implements ITable {

    public static final String TABLE_NAME = "processDefinition";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION = "version";
    private final String TAG = "WorkflowProcessDefinitionDAO";

    /**
     * Returns an empty statement, and create and drop do nothing, because the table lives in the
     * attached workflow file and is not built by this class.
     */
    @Override
    public String getCreateTable() {
        return "";
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase sqlDb) {

    }

    @Override
    public void drop(SQLiteDatabase sqlDb) {

    }


    public static String getPathFormDataDB() {

        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Attaching needs the base connection that super.open provides. The same table name is passed
     * here and to detachDb in close, so the two must stay equal.
     */
    @Override
    public void open(boolean writable) {
        super.open(writable);
        this.attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    @Override
    public void close() {
        // Detaching comes before super.close because it needs the connection still open.
        this.detachDb(TABLE_NAME);
        super.close();
    }

    /**
     * Returns the definition with the given id, or null when none exists or a query fails.
     */
    public WorkflowProcessDefinition getProcessDefinitionById(String processDefinitionId)
    {
        WorkflowProcessDefinition workflowProcessDefinition = null;
        Cursor csWorkflowProcessDefinition = null;

        try {
            open(false);

            String selectQuery = COLUMN_ID + " = ?";
            String[] args = {processDefinitionId};
            csWorkflowProcessDefinition = database.query(TABLE_NAME, null, selectQuery, args, null, null, null);
            csWorkflowProcessDefinition.moveToFirst();
            // If several rows share the id, each is built and the last one is returned, and the
            // linked maps are fetched again for every such row.
            while (!csWorkflowProcessDefinition.isAfterLast()) {
                // The definition id is passed as the process key. Each link's map id can match
                // several WorkflowMapa rows and all are added, so a link to an id with two stored
                // maps yields two entries.
                List<WorkflowProcessoMapa> workflowProcessoMapas = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(processDefinitionId);
                List<WorkflowMapa> workflowMapas = new LinkedList<>();
                for (WorkflowProcessoMapa workflowProcessoMapa : workflowProcessoMapas)
                    workflowMapas.addAll(Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapa.getIdWorkflowMapa()));


                workflowProcessDefinition = new WorkflowProcessDefinition(processDefinitionId,
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_KEY)),
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_DESCRIPTION)),
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_NAME)),
                        csWorkflowProcessDefinition.getLong(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_VERSION)),
                        workflowMapas);
                csWorkflowProcessDefinition.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getProcessDefinitionById", e);
        } finally {
            if (csWorkflowProcessDefinition != null)
                csWorkflowProcessDefinition.close();
            close();
        }

        return workflowProcessDefinition;
    }

    /**
     * Returns all definitions ordered by the name column, each with its linked maps, or an empty
     * list on failure. A failure part way keeps the definitions already added.
     */
    public List<WorkflowProcessDefinition> getProcessDefinitionForList()
    {
        List<WorkflowProcessDefinition> workflowProcessDefinitions = new ArrayList<>();
        Cursor csWorkflowProcessDefinition = null;

        try {
            open(false);
            csWorkflowProcessDefinition = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_NAME);
            csWorkflowProcessDefinition.moveToFirst();
            while (!csWorkflowProcessDefinition.isAfterLast()) {
                // Each row's own id is used to fetch its links, so map lookups cost one query per
                // link for every definition listed.
                List<WorkflowProcessoMapa> workflowProcessoMapas = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_ID)));
                List<WorkflowMapa> workflowMapas = new LinkedList<>();
                for (WorkflowProcessoMapa workflowProcessoMapa : workflowProcessoMapas)
                    workflowMapas.addAll(Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapa.getIdWorkflowMapa()));

                workflowProcessDefinitions.add(new WorkflowProcessDefinition(
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_ID)),
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_KEY)),
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_DESCRIPTION)),
                        csWorkflowProcessDefinition.getString(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_NAME)),
                        csWorkflowProcessDefinition.getLong(csWorkflowProcessDefinition.getColumnIndex(this.COLUMN_VERSION)),
                        workflowMapas));
                csWorkflowProcessDefinition.moveToNext();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getProcessDefinitionById", e);
        } finally {
            if (csWorkflowProcessDefinition != null)
                csWorkflowProcessDefinition.close();
            close();
        }

        return workflowProcessDefinitions;
    }


}
