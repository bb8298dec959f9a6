/*
 * Reads and updates workflow item edit records in the GIS_WORKFLOW_ITEM_EDICAO table of the
 * workflow SQLite database. Each public method opens the connection, runs its query or update
 * through databaseWorkflow, and closes it in a finally block, so no cursor or connection stays
 * open between calls. The two list readers first copy the configured workflow database file into
 * the app's database directory as workflow.db when no local copy exists. Full item readers add
 * geometry and answer lists from other DAOs for each row, and every reader logs errors and returns
 * what it has built, which for single lookups may be null.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAOWorkflow;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowItemViewObject;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GisWorkflowItemEdicaoDAO extends DAOWorkflow implements ITable {
    /**
     * Table and column names used to build every query here; TASK_KEY is read only when the cursor
     * reports that column, see the readers.
     */
    public static final String TABLE_NAME = "GIS_WORKFLOW_ITEM_EDICAO";

    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "CD_WORKFLOW_ITEM_EDICAO";
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "CD_WORKFLOW_EDICAO";
    public static final String COLUMN_CD_ITEM = "CD_ITEM";
    public static final String COLUMN_WORKFLOW_ID = "WORKFLOW_ID";
    public static final String COLUMN_WORKFLOW_IDENTIFICATION = "WORKFLOW_IDENTIFICATION";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_PROCESS_INSTANCE_ENDED = "PROCESSINSTANCEENDED";
    public static final String COLUMN_PROCESS_INSTANCE_SUSPENDED = "PROCESSINSTANCESUSPENDED";
    public static final String COLUMN_EST_REG = "EST_REG";
    public static final String COLUMN_DATA_ATZ = "DATA_ATZ";
    public static final String COLUMN_ATIVO = "ATIVO";
    public static final String COLUMN_TASK_KEY = "TASK_KEY";

    private final String TAG = "GISWorkflowItemEdicaoDAO";

    /**
     * Returns an empty statement, and create and drop do nothing, because this DAO reads a
     * database file that already exists rather than building its own table.
     */
    @Override
    public String getCreateTable() {
        return "";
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
     * Opens the base connection, then attaches the database file at the configured workflow path,
     * passing TABLE_NAME as the second argument; every reader and the update method call this
     * before touching databaseWorkflow.
     */
    @Override
    public void open(boolean readOnly) {
        super.open(readOnly);
        attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    /**
     * Overload that always loads answers as well as geometries for each item.
     */
    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao, boolean includeInactive) {
        return getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, includeInactive, true);
    }

    /**
     * Builds one WorkflowItemEdicao per row whose CD_WORKFLOW_EDICAO matches, with its geometries
     * and, if includeRespostas is set, its answers; includeInactive drops the ATIVO = 'S' filter
     * so rows with any ATIVO value are returned.
     */
    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao, boolean includeInactive, boolean includeRespostas) {
        List<WorkflowItemEdicao> lista = new ArrayList<>();

        Cursor cursor = null;
        String sql;

        try {
            // The copy runs before open(false) so that a first call finds workflow.db in place; a
            // failed copy is logged inside copyDataBase and the open still goes ahead.
            copyDataBase();
            open(false);

            // The numeric id is passed as a bound string argument, for example 42 becomes "42".
            String[] parametros = new String[]{cdWorkflowEdicao + ""};
            if (includeInactive) {
                sql = String.format("SELECT A.* FROM %s A " +
                                "WHERE A.%s = ?",
                        TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO);
            } else {
                sql = String.format("SELECT A.* FROM %s A " +
                                "WHERE A.%s = ? and A.%s = 'S'",
                        TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO, COLUMN_ATIVO);
            }
            cursor = this.databaseWorkflow.rawQuery(sql, parametros);

            // On an empty result moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long cdWorkflowItemEdicao = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));
                // Geometries are fetched per row by the item's own key, so a result of n rows
                // makes n further geometry queries, and n more for answers when they are included.
                List<WorkflowGeometria> listaGeometria = Database.TABLE_GIS_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                ArrayList<WorkflowResposta> listaResposta;
                // When answers are not wanted the item gets an empty list, not null, so callers
                // can iterate it without a check.
                if (includeRespostas) {
                    listaResposta = Database.TABLE_GIS_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);
                } else {
                    listaResposta = new ArrayList<>();
                }
                // getColumnIndex returns -1 when the table has no TASK_KEY column, and the item
                // then gets the task key "Start".
                String taskKey = cursor.getColumnIndex(COLUMN_TASK_KEY) > -1 ? cursor.getString(cursor.getColumnIndex(COLUMN_TASK_KEY)) : "Start";

                WorkflowItemEdicao objWorkflowItemEdicao = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        taskKey,
                        listaGeometria,
                        listaResposta);

                lista.add(objWorkflowItemEdicao);
                cursor.moveToNext();
            }
        } catch (Exception error) {
            ExceptionManager.writeLog(getClass().getName(), "getAllWorkflowItemEdicao", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
            // Returning from finally means the caller always gets the list, holding only the rows
            // built before any error, and the exception never reaches the caller.
            return lista;
        }
    }

    /**
     * Returns light view objects for the list screen with no geometry or answers and no ATIVO
     * filter, so inactive items are listed too.
     */
    public List<WorkflowItemViewObject> getWorkflowItemList(long cdWorkflowEdicao) {

        WorkflowItemViewObject obj;
        List<WorkflowItemViewObject> lista = new ArrayList<>();

        Cursor cursor = null;

        try {
            copyDataBase();
            open(false);

            // Columns are aliased to codigo, nome, processInstanceEnded and
            // processInstanceSuspended, and the cursor is read by those aliases; STATUS keeps its
            // own name and is read by COLUMN_STATUS.
            String sql = "SELECT " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " AS codigo, " +
                    TABLE_NAME + "." + COLUMN_WORKFLOW_IDENTIFICATION + " AS nome, " +
                    TABLE_NAME + "." + COLUMN_PROCESS_INSTANCE_ENDED + " AS processInstanceEnded, " +
                    TABLE_NAME + "." + COLUMN_PROCESS_INSTANCE_SUSPENDED + " AS processInstanceSuspended, " +
                    TABLE_NAME + "." + COLUMN_STATUS + " FROM " + TABLE_NAME + " " +
                    "WHERE " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + " = ?";
            cursor = this.databaseWorkflow.rawQuery(sql, new String[]{cdWorkflowEdicao + ""});

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                obj = new WorkflowItemViewObject(cursor.getLong(cursor.getColumnIndex("codigo")),
                        cursor.getString(cursor.getColumnIndex("nome")),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        cursor.getString(cursor.getColumnIndex("processInstanceEnded")),
                        cursor.getString(cursor.getColumnIndex("processInstanceSuspended")));

                lista.add(obj);

                cursor.moveToNext();
            }
        } catch (Exception error) {
            ExceptionManager.writeLog(getClass().getName(), "getWorkflowItemList", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
            return lista;
        }
    }

    /**
     * Copies the file at the configured workflow path into the app's database directory as
     * workflow.db, using a 1024-byte buffer.
     */
    private void copyDataBase() throws IOException {
        File dbAndroid = null;
        boolean copiando = false;
        try {
            File arquivoDb = new File(PreferenceManager.getWorkflowDbPath());
            dbAndroid = new File(GISagriApplication.getAppContext().getDatabasePath("workflow.db").getPath());

            // Copies only when the local file is missing and the source exists, so an existing
            // workflow.db is never overwritten and a missing source leaves nothing to copy.
            if(!dbAndroid.exists() && arquivoDb.exists()) {
                // Marks that the target file is being written so the catch block removes a partial
                // copy.
                copiando = true;
                InputStream myInput = new FileInputStream(arquivoDb);
                // Path of the target db
                String outFileName = dbAndroid.getPath();
                // Open the target db as the output stream
                OutputStream myOutput = new FileOutputStream(outFileName);
                // transfer bytes from the input file to the output file
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which stops the loop; each pass writes only
                // the length bytes actually read.
                while ((length = myInput.read(buffer)) > 0){
                    myOutput.write(buffer, 0, length);
                }
                // Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
                copiando = false;
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, and a partial copy is removed, so callers proceed
            // to open() whether or not the copy succeeded.
            if (copiando) {
                dbAndroid.delete();
            }
            ExceptionManager.writeLog(getClass().getName(), "copyDataBase", e);
        }
    }

    /**
     * Looks up one item by its key, without calling copyDataBase first; if no row matches, reading
     * the empty cursor fails, the error is logged and null is returned.
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(long cdWorkflowItemEdicao) {

        WorkflowItemEdicao obj = null;
        Cursor cursor = null;

        try {
            open(false);
            // The long key is concatenated into the SQL as a number, for example
            // CD_WORKFLOW_ITEM_EDICAO = 42, so no bind argument is used.
            String FILTRO_SQL = TABLE_NAME + "." + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = " + cdWorkflowItemEdicao;
            cursor = databaseWorkflow.rawQuery("SELECT * " +
                            "FROM " + TABLE_NAME + " " +
                            "WHERE " + FILTRO_SQL,
                    null);

            if (cursor != null) {
                cursor.moveToFirst();
                List<WorkflowGeometria> listaGeometria = Database.TABLE_GIS_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                ArrayList<WorkflowResposta> listaResposta = Database.TABLE_GIS_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);
                String taskKey = cursor.getColumnIndex(COLUMN_TASK_KEY) > -1 ? cursor.getString(cursor.getColumnIndex(COLUMN_TASK_KEY)) : "Start";
                obj = new WorkflowItemEdicao(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        taskKey,
                        listaGeometria,
                        listaResposta);
            }
        } catch (Exception error) {
            ExceptionManager.writeLog(this.getClass().getName(), "getWorkflowItemEdicao", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
            return obj;
        }
    }

    /**
     * Looks up the first item whose WORKFLOW_ID matches, reading through the database attached as
     * workflow; returns null when none matches or on error.
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(String workflowId) {

        WorkflowItemEdicao obj = null;
        Cursor cursor = null;

        try {

            // Attaches under the alias workflow before open(false), and the query names the table
            // as workflow.GIS_WORKFLOW_ITEM_EDICAO through that alias.
            attachDbToReadyOnly(getPathFormDataDB(), "workflow");
            open(false);

            // Concatenating with an empty string turns a null workflowId into the text "null",
            // which is then matched literally.
            String[] parametros = new String[]{workflowId + ""};
            String sql = String.format("SELECT A.* FROM %s A " +
                            "WHERE A.%s = ?",
                    "workflow." + TABLE_NAME, COLUMN_WORKFLOW_ID);

            cursor = this.databaseWorkflow.rawQuery(sql, parametros);

            cursor.moveToFirst();
            // Only the first matching row is used even if several share the workflow id.
            if (!cursor.isAfterLast()) {
                long cdWorkflowItemEdicao = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));
                // Child lists come from TABLE_WORKFLOW_GEOMETRIA and TABLE_WORKFLOW_RESPOSTA here,
                // not from the GIS_ tables used by the other readers.
                List<WorkflowGeometria> listaGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                ArrayList<WorkflowResposta> listaResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(cdWorkflowItemEdicao);
                String taskKey = cursor.getColumnIndex(COLUMN_TASK_KEY) > -1 ? cursor.getString(cursor.getColumnIndex(COLUMN_TASK_KEY)) : "Start";
                obj = new WorkflowItemEdicao(cdWorkflowItemEdicao,
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        taskKey,
                        listaGeometria,
                        listaResposta);
            }
        } catch (Exception error) {
            ExceptionManager.writeLog(getClass().getName(), "getWorkflowItemEdicao", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.close();
            return obj;
        }
    }

    /**
     * Updates the row with the item's key, copying status, ATIVO, ids and process flags from the
     * item and stamping DATA_ATZ with the current time; returns true only if at least one row
     * changed.
     */
    public boolean disableWorkflowItemEdicao(WorkflowItemEdicao item) {
        int succeeded = 0;

        try {
            open(false);

            long dataAtual = System.currentTimeMillis();
            ContentValues cons = new ContentValues();

            // EST_REG is always set to "C", whatever the item holds.
            cons.put(COLUMN_EST_REG, "C");
            cons.put(COLUMN_STATUS, item.getStatus());
            // ATIVO is taken from the item as it is, so the caller must set the wanted value
            // before calling.
            cons.put(COLUMN_ATIVO, item.getAtivo());
            cons.put(COLUMN_DATA_ATZ, getDateTime(new Date(dataAtual)));
            cons.put(COLUMN_WORKFLOW_ID, item.getWorkflowId());
            cons.put(COLUMN_WORKFLOW_IDENTIFICATION, item.getWorkflowIdentification());
            cons.put(COLUMN_PROCESS_INSTANCE_ENDED, item.getProcessInstanceEnded());
            cons.put(COLUMN_PROCESS_INSTANCE_SUSPENDED, item.getProcessInstanceSuspended());

            String where = COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?";

            String[] params = new String[]{item.getCdWorkflowItemEdicao() + ""};
            succeeded = databaseWorkflow.update(TABLE_NAME, cons, where, params);

            // update returns the number of rows changed; zero means no row has that key, and the
            // thrown exception is logged and leads to false.
            if (succeeded == 0) {
                throw new Exception("Objeto nao encontrado");
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GISWorkflowItemEdicaoDAO",
                    "updateWorkflowItemEdicao", e);
        } finally {
            close();
        }

        return succeeded > 0;
    }

}
