/*
 * Stores and reads workflow edit items in a local SQLite table, one row per item, keyed by an
 * autoincrement code and grouped by a parent edit code. Each item owns geometry rows and answer
 * rows kept by other table objects reached through Database. Inserting, reading, updating and
 * deleting an item also works on those children, passing the item's code to them as their link.
 * The read and write methods wrap their work in the inherited open(false) and close(). They log
 * exceptions through ExceptionManager and swallow them, so callers see -1, null, false or a
 * possibly partial list instead of an exception. The insert probes the taskKey and guid columns,
 * and several readers check column indexes, so the code also runs against tables created without
 * those columns.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowItemViewObject;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class WorkflowItemEdicaoDAO extends DAO implements ITable {

    /**
     * Table name used in every SQL string here; getItemsForSync also joins it against
     * GIS_WORKFLOW_EDICAO on cd_workflow_edicao.
     */
    public static final String TABLE_NAME = "GIS_WORKFLOW_ITEM_EDICAO";

    /**
     * Log tag used only by deleteWorkflowItemEdicao and updateWorkflowItemEdicao; the other
     * methods log under the full class name instead.
     */
    private final String TAG = WorkflowItemEdicaoDAO.class.getSimpleName();

    /**
     * Primary key, autoincremented by SQLite; insertWorkflowItemEdicao returns it and stamps it
     * onto each child geometry and answer as their link.
     */
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";

    /**
     * Parent edit code; the list readers filter by it and the sync query joins on it.
     */
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "cd_workflow_edicao";
    public static final String COLUMN_CD_ITEM = "cd_item";
    public static final String COLUMN_WORKFLOW_ID = "workflow_id";
    public static final String COLUMN_WORKFLOW_IDENTIFICATION = "workflow_identification";
    public static final String COLUMN_STATUS = "status";
    /**
     * Active flag stored as text; the non-renewal list reader, getWorkflowItemList and
     * getItemsForSync keep only rows equal to 'S', while the two single-item lookups ignore it.
     */
    public static final String COLUMN_ATIVO = "ativo";

    /**
     * The two process-instance flags are never written by insert; only updateWorkflowItemEdicao
     * sets them, so a fresh row holds null for both until its first update.
     */
    public static final String COLUMN_PROCESS_INSTANCE_ENDED = "processInstanceEnded";
    public static final String COLUMN_PROCESS_INSTANCE_SUSPENDED = "processInstanceSuspended";

    /**
     * Last-change timestamp, rewritten with the current time by both insert and update through the
     * inherited getDateTime and parsed back with UtilsDAO.parseDBStringToDate.
     */
    public static final String COLUMN_DATA_ATZ = "data_atz";

    public static final String COLUMN_EST_REG = "est_reg";

    /**
     * Filled with a new random UUID on each insert when the column exists; update never changes
     * it, and only the list reader by parent code copies it back onto the model.
     */
    public static final String COLUMN_GUID = "guid";

    /**
     * Insert writes this column only when a probe shows it exists, and the single-item lookups
     * fall back to "Start" when the cursor lacks it.
     */
    public static final String COLUMN_TASK_KEY = "taskKey";

    //DATABASE
    private String CREATE_TABLE = " create table "
            + " if not exists " + TABLE_NAME
            + " (" + COLUMN_CD_WORKFLOW_ITEM_EDICAO
            + " integer primary key autoincrement, "
            + " "
            + COLUMN_CD_WORKFLOW_EDICAO + " integer, "
            + " "
            + COLUMN_CD_ITEM + " text, "
            + " "
            + COLUMN_WORKFLOW_ID + " text, "
            + " "
            + COLUMN_WORKFLOW_IDENTIFICATION + " text, "
            + " "
            + COLUMN_STATUS + " text, "
            + " "
            + COLUMN_DATA_ATZ + " datetime, "
            + "  " + COLUMN_EST_REG + " text "
            + ",  " + COLUMN_ATIVO + " text "
            + ",  " + COLUMN_PROCESS_INSTANCE_ENDED + " text "
            + ",  " + COLUMN_PROCESS_INSTANCE_SUSPENDED + " text "
            + ",  " + COLUMN_TASK_KEY + " text "
            + ",  " + COLUMN_GUID + " text "
            + ");";

    /**
     * the get create table
     *
     * @return the create table
     */
    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    /**
     * the get table name
     *
     * @return the table name
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * create
     *
     * @param database the database
     */
    @Override
    public void create(SQLiteDatabase database) {
        try {
            // Errors are logged, not rethrown, so a failed create goes unnoticed by the caller;
            // the finally stores the given handle in the inherited database field whether or not
            // execSQL succeeded.
            database.execSQL(CREATE_TABLE);
        } catch (Exception exception) {
            ExceptionManager.writeLog(this.getClass().getName(), "create",
                    exception);
        } finally {
            this.database = database;
        }
    }

    /**
     * drop
     *
     * @param database the database
     */
    @Override
    public void drop(SQLiteDatabase database) {
        try {
            // IF EXISTS makes dropping a missing table a no-op; any other failure is only logged.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception exception) {
            ExceptionManager.writeLog(this.getClass().getName(), "drop",
                    exception);
        }
    }

    /**
     * Probes the column by selecting it: if the column is absent, rawQuery fails to compile the
     * statement and throws, leaving hasColumn false, and a returned cursor is taken as proof.
     * Unlike columnGUidIdExists, it closes only the cursor and not the connection.
     */
    private boolean columnTaskKeyExists() {
        boolean hasColumn = false;
        open(false);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT " + COLUMN_TASK_KEY + " from " + TABLE_NAME, null);
            hasColumn = cursor != null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return hasColumn;
    }

    /**
     * Fetches at most one row just to get the column header; getColumnIndex returns -1 for an
     * absent column, and column names are known even when the table is empty.
     */
    private boolean columnGUidIdExists() {
        boolean hasColumn = false;
        open(false);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT" + " * from " + TABLE_NAME + " LIMIT 1", null);
            if (cursor.getColumnIndex(COLUMN_GUID) > -1) {
                hasColumn = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing here is why insertWorkflowItemEdicao calls open again before it writes.
            close();
        }
        return hasColumn;
    }

    /**
     * insert
     *
     * @param workflowItemEdicao parameter
     *                           br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao
     */
    public long insertWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao, boolean savedWorkflowResposta) {
        // Stays -1 when insertOrThrow throws; that is both the failure value returned and the
        // marker the finally uses to skip setting the model's code.
        long uid = -1;
        try {
            // ###### INSERT THE ITEM #######
            ContentValues values = new ContentValues();

            values.put(COLUMN_CD_WORKFLOW_EDICAO,
                    workflowItemEdicao.getCdWorkflowEdicao());

            values.put(COLUMN_CD_ITEM, workflowItemEdicao.getCdItem());

            values.put(COLUMN_WORKFLOW_ID, workflowItemEdicao.getWorkflowId());

            values.put(COLUMN_WORKFLOW_IDENTIFICATION, workflowItemEdicao.getWorkflowIdentification());

            values.put(COLUMN_STATUS, workflowItemEdicao.getStatus());

            // The timestamp comes from the device clock at insert time, so any date already on the
            // model is not stored.
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(System.currentTimeMillis())));

            values.put(COLUMN_EST_REG, workflowItemEdicao.getEstReg());

            values.put(COLUMN_ATIVO, workflowItemEdicao.getAtivo());

            // Both probes run before the write so the ContentValues never name a column the table
            // lacks, which insertOrThrow would reject with an exception.
            if(columnTaskKeyExists()){
                values.put(COLUMN_TASK_KEY, workflowItemEdicao.getTaskKey());
            }

            if(columnGUidIdExists()){
                // A fresh random UUID per row, so inserting the same model twice gives two rows
                // with different guids.
                values.put(COLUMN_GUID, UUID.randomUUID().toString());
            }

            // Reopened because the guid probe above closes the connection in its finally.
            open(false);
            // insertOrThrow throws instead of returning -1, so a failed insert jumps to the catch
            // and none of the children below are written.
            uid = database.insertOrThrow(TABLE_NAME, null, values);

            // ###### INSERT GEOMETRIES #######
            if (workflowItemEdicao.getGeometriaJsonList() != null &&
                    workflowItemEdicao.getGeometriaJsonList().size() > 0) {
                for (WorkflowGeometria workflowGeometria : workflowItemEdicao.getGeometriaJsonList()) {
                    // The model objects in the caller's list are mutated, so after the call each
                    // geometry carries the new item code.
                    workflowGeometria.setCdWorkflowItemEdicao(uid);
                    Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(workflowGeometria);
                }
            }

            // ###### INSERT RESPOSTAS #######
            if (savedWorkflowResposta && workflowItemEdicao.getWorkflowFormRespostasList() != null &&
                    workflowItemEdicao.getWorkflowFormRespostasList().size() > 0) {
                // Answers are linked and written only when savedWorkflowResposta is true, through
                // insertOrUpdateWorkflowResposta.
                for (WorkflowResposta workflowResposta : workflowItemEdicao.getWorkflowFormRespostasList()) {
                    workflowResposta.setCdWorkflowItemEdicao(uid);
                    Database.TABLE_WORKFLOW_RESPOSTA.insertOrUpdateWorkflowResposta(workflowResposta);
                }
            }

        } catch (Exception exception) {
            // A child failure lands here after the item row already exists, so the method still
            // returns the new positive code even though some children may not have been written.
            ExceptionManager.writeLog(this.getClass().getName(),
                    "insertWorkflowItemEdicao", exception);
        } finally {
            // Only a real row code is copied back onto the model: an insert returning 17 sets
            // cdWorkflowItemEdicao to 17, and a failed one leaves the model's previous code as it
            // was.
            if (uid > -1)
                workflowItemEdicao.setCdWorkflowItemEdicao(uid);

            close();
        }
        return uid;
    }

    /**
     * Default overload that always loads each item's answers by passing isSyncroniza as true.
     */
    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao,
                                                                            boolean isRenovacao) {
        return getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, isRenovacao, true);
    }

    /**
     * get a workflow item edicao list
     *
     * @return a worfklow item edicao list
     */
    public List<WorkflowItemEdicao> getWorkflowItemEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao,
                                                                            boolean isRenovacao,
                                                                            boolean isSyncroniza) {
        // Builds one fully populated model per matching row, loading each row's geometries and,
        // when isSyncroniza is true, its answers through the other table objects while this cursor
        // is still open.
        List<WorkflowItemEdicao> mListWorkflowItemEdicao = new ArrayList<WorkflowItemEdicao>();
        List<WorkflowGeometria> listWorkflowGeometria;
        List<WorkflowResposta> listWorkflowResposta;

        Cursor cursor = null;

        long idItem = -1;

        try {
            open(false);

            String selectQuery = null;

            // The parent code is bound as a string argument, so 42 becomes {"42"} instead of being
            // spliced into the SQL.
            String[] selectionArgs = new String[]{cdWorkflowEdicao + ""};

            // With isRenovacao true, all items of the edit come back, inactive ones included;
            // otherwise only rows whose ativo is 'S' are returned.
            if (isRenovacao) {

                selectQuery = String.format(
                        "SELECT A.* FROM %s A WHERE A.%s = ?",
                        TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO);
            } else {

                selectQuery = String.format(
                        "SELECT A.* FROM %s A WHERE A.%s = ? and A.%s = 'S'",
                        TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO, COLUMN_ATIVO);

            }

            cursor = database.rawQuery(selectQuery, selectionArgs);

            // On an empty result, isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // The row code is read first because both child lookups below are keyed on it.
                idItem = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                listWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(idItem);

                // respostas are only loaded when requested; otherwise an empty list is used
                listWorkflowResposta = isSyncroniza
                        ? Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(idItem)
                        : new ArrayList<WorkflowResposta>();

                // Every column is read by name through getColumnIndex, so the physical column
                // order of the table does not matter.
                WorkflowItemEdicao workflowItemEdicao = new WorkflowItemEdicao(idItem,
                        cursor.getLong(cursor
                                .getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor
                                .getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_TASK_KEY)),
                        listWorkflowGeometria,
                        listWorkflowResposta);

                // The guid is looked up by index and copied only when the column is present, so
                // tables without it still load.
                int guidColIndex = cursor.getColumnIndex(COLUMN_GUID);
                if (guidColIndex > -1) {
                    workflowItemEdicao.setGuid(cursor.getString(guidColIndex));
                }

                mListWorkflowItemEdicao.add(workflowItemEdicao);

                cursor.moveToNext();
            }
        } catch (Exception exception) {
            // The log names the method getAllWorkflowItemEdicao; items added before the failure
            // stay in the returned list.
            ExceptionManager.writeLog(this.getClass().getName(),
                    "getAllWorkflowItemEdicao", exception);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return mListWorkflowItemEdicao;
    }

    /**
     * get a workflow item edicao list
     *
     * @return a list of workflow item edicao objects to show with name
     */
    public List<WorkflowItemViewObject> getWorkflowItemList(long cdWorkflowEdicao) {
        // Returns lightweight view objects for the active items of one edit, without loading
        // geometries or answers.
        List<WorkflowItemViewObject> mListWorkflowItemEdicao = new ArrayList<WorkflowItemViewObject>();

        Cursor cursor = null;

        try {
            open(false);

            String selectQuery = null;

            // The code is concatenated directly into the SQL; as a long it renders only as digits
            // with an optional minus sign, which is why no argument array is passed.
            String where = "WHERE " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + "=" + cdWorkflowEdicao + " ";

            String[] selectionArgs = null;


            // The loop reads back the aliases codigo and nome. The status column keeps its own
            // name, and the two process-instance aliases equal their column names, so the COLUMN_
            // constants still resolve.
            selectQuery = "SELECT "
                    + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " AS codigo, "
                    + TABLE_NAME + "." + COLUMN_WORKFLOW_IDENTIFICATION + " AS nome, "
                    + TABLE_NAME + "." + COLUMN_PROCESS_INSTANCE_ENDED + " AS processInstanceEnded, "
                    + TABLE_NAME + "." + COLUMN_PROCESS_INSTANCE_SUSPENDED + " AS processInstanceSuspended, "
                    + TABLE_NAME + "." + COLUMN_STATUS + " "
                    + "FROM " + TABLE_NAME + " "
                    + where
                    + "AND " + COLUMN_ATIVO + "='S'";

            cursor = database.rawQuery(selectQuery, selectionArgs);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // Each view object receives code, name, status and the two process flags in that
                // order.
                mListWorkflowItemEdicao.add(new WorkflowItemViewObject(
                        cursor.getLong(cursor.getColumnIndex("codigo")),
                        cursor.getString(cursor.getColumnIndex("nome")),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED))));

                cursor.moveToNext();
            }
        } catch (Exception exception) {
            // Failures are logged, and the rows already converted are returned.
            ExceptionManager.writeLog(this.getClass().getName(),
                    "getWorkflowItemList", exception);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return mListWorkflowItemEdicao;
    }


    /**
     * retrieves workflow item edicao object searching by its code
     *
     * @param idWorkflowItemEdicao parameter
     * @return the workflow item edicao
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(long idWorkflowItemEdicao) {

        // Stays null unless a row is read: for a code with no row, the first read from the empty
        // cursor throws, which is caught and logged, so null is returned.
        WorkflowItemEdicao workflowItemEdicao = null;

        List<WorkflowGeometria> listWorkflowGeometria;

        List<WorkflowResposta> listWorkflowResposta;

        Cursor cursor = null;

        try {
            open(false);

            String selectQuery = null;

            String[] selectionArgs = new String[]{idWorkflowItemEdicao + ""};

            selectQuery = String.format("SELECT A.* FROM %s A WHERE A.%s = ?",
                    TABLE_NAME, COLUMN_CD_WORKFLOW_ITEM_EDICAO);

            cursor = database.rawQuery(selectQuery, selectionArgs);

            if (cursor != null) {
                cursor.moveToFirst();

                // Children are loaded by the requested code before any cursor column is read, so
                // they are fetched even when no item row matches.
                listWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(
                        idWorkflowItemEdicao);

                listWorkflowResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(idWorkflowItemEdicao);

                // "Start" is used only when the table has no taskKey column; a present column
                // holding NULL yields null, not "Start".
                String taskKey = "Start";
                if (cursor.getColumnIndex(COLUMN_TASK_KEY) > -1) {
                    taskKey = cursor.getString(cursor
                            .getColumnIndex(COLUMN_TASK_KEY));
                }

                workflowItemEdicao = new WorkflowItemEdicao(
                        idWorkflowItemEdicao,
                        cursor.getLong(cursor
                                .getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor
                                .getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        taskKey,
                        listWorkflowGeometria,
                        listWorkflowResposta);
            }
        } catch (Exception exception) {
            ExceptionManager.writeLog(this.getClass().getName(),
                    "getWorkflowItemEdicao", exception);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return workflowItemEdicao;
    }

    /**
     * Collects active items that have a non-empty workflow id and belong to an edit of the given
     * user whose status is 'SYNCRONIZED', then rebuilds each one with its children and process
     * flags.
     */
    public List<WorkflowItemEdicao> getItemsForSync(long cdUsuario) {

        List<WorkflowItemEdicao> listItem = new ArrayList<WorkflowItemEdicao>();

        Cursor cursor = null;

        try {
            open(false);

            // The user code is concatenated as a long; the inner join drops items whose parent
            // edit row is missing or has another user or status.
            String sql = "SELECT "
                    + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_ITEM_EDICAO + ", "
                    + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + ", "
                    + TABLE_NAME + "." + COLUMN_CD_ITEM + ", "
                    + TABLE_NAME + "." + COLUMN_WORKFLOW_ID + ", "
                    + TABLE_NAME + "." + COLUMN_WORKFLOW_IDENTIFICATION + ", "
                    + TABLE_NAME + "." + COLUMN_STATUS + ", "
                    + TABLE_NAME + "." + COLUMN_DATA_ATZ + ", "
                    + TABLE_NAME + "." + COLUMN_EST_REG + ", "
                    + TABLE_NAME + "." + COLUMN_ATIVO + " "
                    + "FROM " + TABLE_NAME + " "
                    + "INNER JOIN GIS_WORKFLOW_EDICAO "
                    + "ON " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + "="
                    + "GIS_WORKFLOW_EDICAO.cd_workflow_edicao "
                    + "AND GIS_WORKFLOW_EDICAO.cdUsuario=" + cdUsuario + " "
                    + "AND GIS_WORKFLOW_EDICAO.status='SYNCRONIZED' "
                    + "WHERE (" + TABLE_NAME + "." + COLUMN_WORKFLOW_ID + " IS NOT NULL AND "
                    + TABLE_NAME + "." + COLUMN_WORKFLOW_ID + " <> '') "
                    + "AND " + TABLE_NAME + "." + COLUMN_ATIVO + "='S'";

            cursor = database.rawQuery(sql, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                long idItem = cursor.getLong(cursor
                        .getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                // Each row is reloaded in full because the select above omits the process flags,
                // taskKey and children.
                WorkflowItemEdicao workflowItemEdicaoSave = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(idItem);

                // If the reload returns null, these calls throw, the catch logs it, and only the
                // items gathered so far are returned.
                String processInstanceEndedSave = workflowItemEdicaoSave.getProcessInstanceEnded();
                String processInstanceSuspendedSave = workflowItemEdicaoSave.getProcessInstanceSuspended();
                List<WorkflowGeometria> listGeo = workflowItemEdicaoSave.getGeometriaJsonList();
                List<WorkflowResposta> listRespostas = workflowItemEdicaoSave.getWorkflowFormRespostasList();

                // Taken from the reloaded item, which falls back to "Start" when the table has no
                // taskKey column.
                String taskKey = workflowItemEdicaoSave.getTaskKey();

                // Scalar columns come from the join cursor and the rest from the reload of the
                // same code, so the returned model merges both reads.
                WorkflowItemEdicao mWorkflowItemEdicao = new WorkflowItemEdicao(
                        idItem,
                        cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor.getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_ATIVO)),
                        processInstanceEndedSave,
                        processInstanceSuspendedSave,
                        taskKey,
                        listGeo,
                        listRespostas
                );

                listItem.add(mWorkflowItemEdicao);

                cursor.moveToNext();
            }
        } catch (Exception exception) {
            ExceptionManager.writeLog(this.getClass().getName(),
                    "getItemsForSync", exception);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return listItem;
    }

    /**
     * retrieves workflow item edicao object searching by workflow id
     *
     * @param workflowId parameter
     * @return the workflow item edicao
     */
    public WorkflowItemEdicao getWorkflowItemEdicao(String workflowId) {

        // Returns the first row whose workflow_id matches, or null when none does; the break stops
        // after one item even if several rows share the id.
        WorkflowItemEdicao workflowItemEdicao = null;

        List<WorkflowGeometria> listWorkflowGeometria;

        List<WorkflowResposta> listWorkflowResposta;

        Cursor cursor = null;

        try {
            open(false);

            String selectQuery = null;

            // Concatenating with an empty string means a null workflowId is bound as the text
            // "null".
            String[] selectionArgs = new String[]{workflowId + ""};

            selectQuery = String.format("SELECT A.* FROM %s A WHERE A.%s = ?",
                    TABLE_NAME, COLUMN_WORKFLOW_ID);

            cursor = database.rawQuery(selectQuery, selectionArgs);

            // Unlike the lookup by code, a miss is handled by the loop test, so no exception is
            // raised and null is returned directly.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                long idItem = cursor.getLong(cursor
                        .getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO));

                listWorkflowGeometria = Database.TABLE_WORKFLOW_GEOMETRIA.getWorkflowGeometriaByCdWorkflowItemEdicao(
                        idItem);

                listWorkflowResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(idItem);

                String taskKey = "Start";
                // Same "Start" fallback as the lookup by code; the >= 0 test is equivalent to >
                // -1.
                if (cursor.getColumnIndex(COLUMN_TASK_KEY) >= 0) {
                    taskKey = cursor.getString(cursor.getColumnIndex(COLUMN_TASK_KEY));
                }

                workflowItemEdicao = new WorkflowItemEdicao(idItem,
                        cursor.getLong(cursor
                                .getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_CD_ITEM)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_ID)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_WORKFLOW_IDENTIFICATION)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cursor.getString(cursor
                                .getColumnIndex(COLUMN_DATA_ATZ))),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_EST_REG)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_ATIVO)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_ENDED)),
                        cursor.getString(cursor
                                .getColumnIndex(COLUMN_PROCESS_INSTANCE_SUSPENDED)),
                        taskKey,
                        listWorkflowGeometria,
                        listWorkflowResposta);

                break;
            }
        } catch (Exception exception) {
            ExceptionManager.writeLog(this.getClass().getName(),
                    "getWorkflowItemEdicao", exception);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return workflowItemEdicao;
    }

    /**
     * delete workflow item edicao
     *
     * @param workflowItemEdicao parameter
     * @return true or false
     */
    public boolean deleteWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao) {
        // Deletes the item's geometries one by one, then the item row, and does not delete
        // answers. Returns true only when the row delete removed at least one row.
        boolean sucesso = false;
        try {
            // referências
            String[] selectionArgs = new String[]{
                    workflowItemEdicao.getCdWorkflowItemEdicao() + ""};

            open(false);

            // GEOMETRIAS
            for (WorkflowGeometria workflowGeometria : workflowItemEdicao.getGeometriaJsonList()) {
                Database.TABLE_WORKFLOW_GEOMETRIA.deleteWorkflowGeometria(workflowGeometria);
            }

            // 1. delete
            int rowsAffected = database.delete(TABLE_NAME,
                    COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?", selectionArgs);

            // Zero rows means the code was not found; throwing sends it through the same
            // log-and-return-false path as any other failure.
            if (rowsAffected == 0) {
                throw new Exception("Objeto nao encontrado");
            }

            sucesso = true;

        } catch (Exception exception) {
            ExceptionManager.writeLog(TAG, "deleteWorkflowItemEdicao",
                    exception);

        } finally {
            close();
        }
        return sucesso;
    }

    /**
     * update workflow item edicao
     *
     * @param workflowItemEdicao parameter
     * @return true or false
     */
    public boolean updateWorkflowItemEdicao(WorkflowItemEdicao workflowItemEdicao) {
        // "1" update, row updated, "0" error in the update , no row updated
        int uid = 0;
        // Returns true only when the row update changed at least one row; geometry writes happen
        // first and are kept even if the row is not found.
        try {
            open(false);

            // existing geometries are updated, new ones are inserted
            if (workflowItemEdicao.getGeometriaJsonList() != null &&
                    workflowItemEdicao.getGeometriaJsonList().size() > 0) {
                for (WorkflowGeometria workflowGeometria : workflowItemEdicao.getGeometriaJsonList()) {
                    // A geometry code above zero marks an existing row to update; zero or below
                    // means a new geometry to insert.
                    if (workflowGeometria.getCdWorkflowGeometria() > 0) {
                        Database.TABLE_WORKFLOW_GEOMETRIA.updateWorkflowGeometria(workflowGeometria);
                    } else {
                        Database.TABLE_WORKFLOW_GEOMETRIA.insertWorkflowGeometria(workflowGeometria);
                    }
                }
            }

            // ###### UPDATE THE ITEM #######
            long currentTime = System.currentTimeMillis();

            // 1. Instance of ContentValues
            ContentValues values = new ContentValues();

            // Only status, ativo, the timestamp, workflow id and identification, and the two
            // process flags are rewritten; cd_item, the parent code, est_reg, taskKey and guid
            // keep their stored values.
            values.put(COLUMN_STATUS, workflowItemEdicao.getStatus());

            values.put(COLUMN_ATIVO, workflowItemEdicao.getAtivo());

            // The timestamp is refreshed from the device clock on every update.
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(currentTime)));

            values.put(COLUMN_WORKFLOW_ID, workflowItemEdicao.getWorkflowId());

            values.put(COLUMN_WORKFLOW_IDENTIFICATION, workflowItemEdicao.getWorkflowIdentification());

            values.put(COLUMN_PROCESS_INSTANCE_ENDED, workflowItemEdicao.getProcessInstanceEnded());
            values.put(COLUMN_PROCESS_INSTANCE_SUSPENDED, workflowItemEdicao.getProcessInstanceSuspended());

            // 3. where and where args
            String where = COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = ?";

            // The row is targeted by the model's code, so the model must already hold the code
            // assigned by insert; a code of 0 matches no autoincrement row, which leads to the
            // exception below and a false result.
            String[] whereArgs = new String[]{workflowItemEdicao.getCdWorkflowItemEdicao() + ""};

            // 4. updating row
            uid = database.update(TABLE_NAME, values, where, whereArgs);

            // update returns the number of changed rows; 0 is turned into an exception so it gets
            // logged, and the final uid > 0 test then yields false.
            if (uid == 0)
                throw new Exception("Objeto nao encontrado");

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "updateWorkflowItemEdicao", ex);
        } finally {
            close();
        }
        return uid > 0;
    }
}
