/*
 * Reads workflow geometry rows from a separate database file whose path comes from
 * PreferenceManager.getWorkflowDbPath; each row holds a geometry as JSON text and is tied to a
 * workflow edit item. The overridden open attaches that file after the base class opens its
 * connection, and both queries then run on databaseWorkflow before close. Each WorkflowGeometria
 * returned also carries its origin data, fetched through the shared
 * Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM DAO. The table is only read here, and the ITable schema
 * methods do nothing.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAOWorkflow;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class GisWorkflowGeometriaDAO extends DAOWorkflow implements ITable {

    public static final String TABLE_NAME = "GIS_WORKFLOW_GEOMETRIA";

    public static final String COLUMN_CD_WORKFLOW_GEOMETRIA = "CD_WORKFLOW_GEOMETRIA";
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "CD_WORKFLOW_ITEM_EDICAO";
    public static final String COLUMN_GEOMETRIA_JSON = "GEOMETRIA_JSON";

    private final String TAG = "WorkflowGeometriaDAO";

    public GisWorkflowGeometriaDAO() {
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Every query here calls open(false), so the workflow file is attached again on each open,
     * after the base connection is set up.
     */
    @Override
    public void open(boolean transaction) {
        super.open(transaction);
            attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Returns an empty list, never null, when nothing matches or when an exception is logged; rows
     * read before a failure stay in the list.
     */
    public List<WorkflowGeometria> getWorkflowGeometriaByCdWorkflowItemEdicao(long pCdWorkflowItemEdicao) {
        List<WorkflowGeometria> workflowGeometriaList = new ArrayList<WorkflowGeometria>();
        Cursor cursor = null;
        try {
            open(false);
            String[] selectionArgs = {pCdWorkflowItemEdicao + ""};
            cursor = databaseWorkflow.query(TABLE_NAME, null,
                    COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?", selectionArgs, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The id argument is passed as -1; the row's CD_WORKFLOW_GEOMETRIA is used only to
                // look up its origin, which takes one lookup per row.
                WorkflowGeometria workflowGeometria = new WorkflowGeometria(-1,
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_GEOMETRIA_JSON)),
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(
                                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA))));
                workflowGeometriaList.add(workflowGeometria);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getWorkflowGeometriaByCdWorkflowItemEdicao", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
            // Returning here also swallows any non-Exception throwable
            return workflowGeometriaList;
        }
    }

    /**
     * Looks up a single geometry by CD_WORKFLOW_GEOMETRIA and passes that same id to the origin
     * lookup. If no row matches, moveToFirst leaves the cursor with no current row, so the first
     * getLong throws, the exception is logged and the result stays null.
     */
    public WorkflowGeometria getWorkflowGeometria(long id) {
        WorkflowGeometria workflowGeometria = null;
        Cursor cursor = null;

        try {

            open(false);

            String[] selectionArgs = {id + ""};
            cursor = databaseWorkflow.query(TABLE_NAME, null,
                    COLUMN_CD_WORKFLOW_GEOMETRIA + " = ?", selectionArgs, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                workflowGeometria = new WorkflowGeometria(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_GEOMETRIA)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_GEOMETRIA_JSON)),
                        Database.TABLE_WORKFLOW_GEOMETRIA_ORIGEM.getWorkflowGeometriaOrigemByCdWorkflowGeometria(id));
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "getWorkflowGeometria", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
            // Stays null on any failure; non-Exception throwables are swallowed too
            return workflowGeometria;
        }
    }

    /**
     * create and drop ignore the database they are given and getCreateTable returns null, so this
     * class never defines or removes its table.
     */
    public void drop(SQLiteDatabase database) {
    }

    public void create(SQLiteDatabase database) {
    }

    @Override
    public String getCreateTable() {
        return null;
    }
}
