/*
 * Reads the workflow edit records of table GIS_WORKFLOW_EDICAO through the workflow SQLite
 * connection. It turns cursor rows into WorkflowEdicao objects (with or without nested items),
 * into flat WorkflowViewObject summaries, or into a single count, and it can mark one record with
 * EST_REG 'C'. Each method that runs SQL follows the same cycle: open the connection, which also
 * attaches the database at the path from PreferenceManager, run one query or update, walk the
 * cursor from moveToFirst until isAfterLast, then close the cursor and the connection in finally.
 * Item lists come either from Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO, called once per record, or,
 * in getList(long, Long), from one flattened join that is folded back into a tree. Errors are
 * caught and logged through ExceptionManager, and the method returns whatever it had built before
 * the failure.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAOWorkflow;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.models.Workflow.WorkflowViewObject;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves the ITable role only through its name: create and drop do nothing and getCreateTable
 * returns null, so the schema of GIS_WORKFLOW_EDICAO is not built by this class.
 */
public class GisWorkflowEdicaoDAO extends DAOWorkflow implements ITable {

    /**
     * Log tag passed to ExceptionManager.writeLog by every catch block in this class.
     */
    private final String TAG = "WorkflowEdicaoDAO";

    /**
     * Used both in query() calls and in hand-built SQL, and returned by getTableName, which open()
     * also uses as the alias of the attached workflow database.
     */
    public static final String TABLE_NAME = "GIS_WORKFLOW_EDICAO";

    /**
     * These names are looked up with getColumnIndex on result cursors, so each must match a column
     * the query actually returns; in this class a name only absent from the cursor is checked for
     * in the TASK_KEY case.
     */
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "CD_WORKFLOW_EDICAO";
    public static final String COLUMN_PROCESS_ID = "PROCESS_ID";
    public static final String COLUMN_PROCESS_VERSION = "PROCESSVERSION";
    public static final String COLUMN_PROCESS_KEY = "PROCESSKEY";
    public static final String COLUMN_CD_USUARIO = "CDUSUARIO";
    public static final String COLUMN_DCR_WORKFLOW_EDICAO = "DCR_WORKFLOW_EDICAO";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_DATA_ATZ = "DATA_ATZ";
    public static final String COLUMN_EST_REG = "EST_REG";
    public static final String COLUMN_MSG_ERROR = "MSGERRO";
    public static final String COLUMN_TYPE_NAME = "TIPONOME";
    /**
     * Read only in getList(long, Long), and only after checking that the cursor has a column of
     * this name.
     */
    public static final String COLUMN_TASK_KEY = "TASK_KEY";

    @Override
    public void create(SQLiteDatabase database) {

    }

    @Override
    public void drop(SQLiteDatabase database) {

    }

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Every open() in this class therefore attaches the workflow database file, aliased as
     * GIS_WORKFLOW_EDICAO, right after the base connection is opened.
     */
    @Override
    public void open(boolean isReadyOnly) {
        super.open(isReadyOnly);
        attachDbToReadyOnly(getPathFormDataDB(), this.getTableName());
    }

    /**
     * Returns one WorkflowEdicao per distinct PROCESSKEY, counting only records that have an item,
     * a matching ProcessDefinition, a detail row with the mobile-tasklist property name and at
     * least one answer; the inner joins drop any record lacking one of these. Items are passed as
     * null, so callers needing them must use another method.
     */
    public List<WorkflowEdicao> getList(){

            Cursor mCursor = null;
            List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

            try {
                this.open(false);

                // The item and answer joins produce many rows per record; GROUP BY PROCESSKEY
                // collapses them, and with SELECT * SQLite fills the other columns from one row of
                // each group, so two records sharing a process key yield a single object.
                String sql =
                        "SELECT * FROM GIS_WORKFLOW_EDICAO" +
                                " JOIN GIS_WORKFLOW_ITEM_EDICAO ON GIS_WORKFLOW_EDICAO.CD_WORKFLOW_EDICAO = GIS_WORKFLOW_ITEM_EDICAO.CD_WORKFLOW_EDICAO" +
                                " JOIN ProcessDefinition ON GIS_WORKFLOW_EDICAO.PROCESS_ID = ProcessDefinition.id" +
                                " JOIN ProcessDefinitionDetail ON GIS_WORKFLOW_EDICAO.PROCESS_ID = ProcessDefinitionDetail.idProcessDefinition" +
                                " JOIN GIS_WORKFLOW_RESPOSTA ON GIS_WORKFLOW_RESPOSTA.CD_WORKFLOW_ITEM_EDICAO = GIS_WORKFLOW_ITEM_EDICAO.CD_WORKFLOW_ITEM_EDICAO" +
                                " WHERE ProcessDefinitionDetail.propertyName = 'event_detail_variable_name_in_mobile_tasklist'" +
                                " GROUP BY GIS_WORKFLOW_EDICAO.PROCESSKEY";

                mCursor = databaseWorkflow.rawQuery(sql, null);

                // On an empty cursor isAfterLast is already true, so the loop is skipped and the
                // empty list is returned.
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                }

                while (!mCursor.isAfterLast()) {
                    WorkflowEdicao workflowEdicao =
                            new WorkflowEdicao(
                                    mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                    mCursor.getLong(mCursor.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                    mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_USUARIO)),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS)),
                                    UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_EST_REG)),
                                    null,
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_MSG_ERROR)),
                                    mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME))
                            );

                    workflowEdicaoList.add(workflowEdicao);

                    mCursor.moveToNext();
                }

            } catch (Exception ex) {
                // After a failure the list holds the records read so far; the return below still
                // runs once finally has closed the cursor and connection.
                ExceptionManager.writeLog(TAG, "getList WorkflowEdicao", ex);
            } finally {
                if (mCursor != null)
                    mCursor.close();
                this.close();
            }

        return workflowEdicaoList;
    }

    /**
     * Path of the workflow database, read from PreferenceManager on each call; open() attaches the
     * file found there.
     */
    private String getPathFormDataDB(){
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Loads full records, with items, for the given codes. Returns null, not an empty list, when
     * the input is null or empty; otherwise returns a list, which is empty when no code matched or
     * the query failed.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByCdWorkflowEdicao(List<Long> cdWorkflowEdicaoList) {

        if (cdWorkflowEdicaoList == null || cdWorkflowEdicaoList.size() == 0) {
            return null;
        }

        Cursor mCursor = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        try {
            this.open(false);

            // Builds the IN list as quoted literals: for codes [5, 9] the loop appends '5' then ",
            // ", then '9' then ") ", giving "('5', '9') ". Each element except the last is
            // followed by a comma, and the last closes the bracket.
            String where = "(";
            for (int i = 0; i <cdWorkflowEdicaoList.size();i++){
                where = where +"'"+String.valueOf(cdWorkflowEdicaoList.get(i))+"'"+(i<(cdWorkflowEdicaoList.size()-1) ? ", ":") ");
            }

            String sql = "select * from "+GisWorkflowEdicaoDAO.TABLE_NAME+" where "+GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO+" in "+where;
            mCursor = databaseWorkflow.rawQuery(sql, null);

            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {

                long cdWorkflowEdicao = mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));

                // One extra item query runs for each matched record, issued while this DAO's
                // cursor is still open; false is passed as its second argument.
                List<WorkflowItemEdicao> workflowItemEdicaoList =
                        Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                WorkflowEdicao workflowEdicao =
                        new WorkflowEdicao(
                                cdWorkflowEdicao,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_USUARIO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_MSG_ERROR)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME))
                        );

                workflowEdicaoList.add(workflowEdicao);

                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoByCdWorkflowEdicao", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            // Returning from finally drops any pending exception, including one thrown while
            // closing, so the caller always receives the list built so far.
            return workflowEdicaoList;
        }
    }

    /**
     * Shorthand that passes isLazyLoad false and isWorkflow true to the three-argument form.
     */
    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao) {
        return getWorkflowEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false, true);
    }

    /**
     * Returns the record with this code, with its items loaded through the item DAO using both
     * flags as given, or null when no row matches or an error is logged.
     */
    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao, boolean isLazyLoad, boolean isWorkflow) {

        Cursor mCursor = null;
        WorkflowEdicao workflowEdicao = null;

        try {
            this.open(false);

            String[] whereArgs = {String.valueOf(cdWorkflowEdicao)};
            String where = COLUMN_CD_WORKFLOW_EDICAO + " = ?";

            mCursor = databaseWorkflow.query(TABLE_NAME, null, where, whereArgs, null, null, null);
            mCursor.moveToFirst();

            // Only the first row is read, so the code is treated as unique; the moveToNext below
            // has no effect on the result.
            if (!mCursor.isAfterLast()) {

                // The item query runs only after a row is found, so a missing code costs a single
                // query.
                List<WorkflowItemEdicao> workflowItemEdicaoList = Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.
                        getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, isLazyLoad, isWorkflow);

                workflowEdicao =
                        new WorkflowEdicao(
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_USUARIO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_MSG_ERROR)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME))
                        );

                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoByCdWorkflowEdicao", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            return workflowEdicao;
        }
    }

    /**
     * Counts the records of one user; returns 0 when there are none or when the query fails.
     */
    public int getWorkflowEdicaoCount(long cdUsuario) {

        Cursor mCursor = null;
        int count = 0;

        try {

            this.open(false);

            // cdUsuario is a long, so concatenation yields a numeric literal; for user 42 the full
            // statement is "SELECT COUNT(CD_WORKFLOW_EDICAO) FROM GIS_WORKFLOW_EDICAO  WHERE
            // CDUSUARIO=42".
            String where = " WHERE "+  COLUMN_CD_USUARIO +"=" + cdUsuario;

            String sql = "SELECT COUNT("+ COLUMN_CD_WORKFLOW_EDICAO +") FROM " + TABLE_NAME + " " + where;

            mCursor = databaseWorkflow.rawQuery(sql, null);

            mCursor.moveToFirst();

            if (!mCursor.isAfterLast()) {

                // COUNT returns one row even when nothing matches, so this read runs whenever the
                // query succeeds; COUNT of a column skips rows where that column is NULL.
                count = mCursor.getInt(0);
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoCount", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            return count;
        }
    }

    /**
     * Returns all records of one user, newest DATA_ATZ first, each with its items loaded by a
     * separate item query. The user field is filled from the argument, which equals the column
     * value because of the WHERE clause.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByCdUsuario(long cdUsuario) {

        Cursor mCursor = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        try {

            this.open(false);

            String[] whereArgs = {String.valueOf(cdUsuario)};
            String where = COLUMN_CD_USUARIO + " = ?";

            mCursor = databaseWorkflow.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN_DATA_ATZ + " DESC");
            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {

                long cdWorkflowEdicao = mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                String processId = mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID));
                String status = mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS));

                List<WorkflowItemEdicao> workflowItemEdicaoList =
                        Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                WorkflowEdicao workflowEdicao =
                        new WorkflowEdicao(
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID)),
                                mCursor.getLong(mCursor.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_KEY)),
                                cdUsuario,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                status,
                                UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_MSG_ERROR)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME))
                        );

                workflowEdicaoList.add(workflowEdicao);

                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoByCdUsuario", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            return workflowEdicaoList;
        }
    }

    /**
     * Builds records like getWorkflowEdicaoByCdUsuario, but in a single query. Editions, their
     * active items, and each item's geometries (with origin data) and answers come back as flat
     * rows, which the loop folds into a tree. A positive cdWorkflowEdicaoGc narrows the result to
     * that one record; null, zero or a negative value returns every record of the user.
     */
    public List<WorkflowEdicao> getList(long cdUsuario, Long cdWorkflowEdicaoGc) {

        Cursor mCursor = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        try {

            this.open(false);

            // Item columns whose names clash with edition columns are aliased as status1,
            // data_atz1 and est_reg1, so that getColumnIndex below can tell them apart.
            StringBuilder sql = new StringBuilder();

            // SELECT
            sql.append("SELECT ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_PROCESS_ID + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_PROCESS_VERSION + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_PROCESS_KEY + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_USUARIO + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_STATUS + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DATA_ATZ + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_EST_REG + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_MSG_ERROR + ", ")
                    .append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_TYPE_NAME + ", ")

            // GIS_WORKFLOW_ITEM_EDICAO
                    .append("GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.cd_item, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.workflow_id, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.status AS status1, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.data_atz AS data_atz1, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.est_reg AS est_reg1, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.ativo, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.workflow_identification, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.processInstanceEnded, ")
                    .append("GIS_WORKFLOW_ITEM_EDICAO.processInstanceSuspended, ")

            // TABLE_UNION
                    .append("TABLE_UNION.CODIGO, ")
                    .append("TABLE_UNION.VALOR, ")
                    .append("TABLE_UNION.ID, ")

            // GEOMETRIA
                    .append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.cd_workflow_geometria_origem, ")
                    .append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.chave_geometria, ")
                    .append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.column_original_size ")

                    .append("FROM " + GisWorkflowEdicaoDAO.TABLE_NAME + " ")
                    .append("INNER JOIN GIS_WORKFLOW_ITEM_EDICAO ON " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + "=GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao ");

            // geometries and answers merged into one view, linked to the item by FK
            String sqlTableUnion = "SELECT GIS_WORKFLOW_GEOMETRIA.cd_workflow_geometria AS CODIGO, GIS_WORKFLOW_GEOMETRIA.geometria_json AS VALOR, NULL AS ID, GIS_WORKFLOW_GEOMETRIA.cd_workflow_item_edicao AS FK FROM GIS_WORKFLOW_GEOMETRIA "
                    + "UNION SELECT GIS_WORKFLOW_RESPOSTA.cd_workflow_resposta AS CODIGO, GIS_WORKFLOW_RESPOSTA.id_questao AS VALOR, GIS_WORKFLOW_RESPOSTA.resposta AS ID, GIS_WORKFLOW_RESPOSTA.cd_workflow_item_edicao AS FK FROM GIS_WORKFLOW_RESPOSTA";

            // The LEFT JOIN keeps items that have neither geometry nor answer. Origin rows can
            // attach only where ID is NULL, which holds for every geometry row of the union, so
            // origin data never lands on an answer row with a non-null answer.
            sql.append("LEFT JOIN ( " + sqlTableUnion + ") TABLE_UNION ON TABLE_UNION.FK=GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao ")
                    .append("LEFT JOIN GIS_WORKFLOW_GEOMETRIA_ORIGEM ON TABLE_UNION.CODIGO=cd_workflow_geometria AND TABLE_UNION.ID IS NULL ");

            // WHERE
            sql.append("WHERE ");

            // cdUsuario is a long and is concatenated as a numeric literal; only the code filter
            // below is optional.
            sql.append(GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_USUARIO + "=" + cdUsuario + " ");

            // cdWorkflowEdicao
            if (cdWorkflowEdicaoGc != null && cdWorkflowEdicaoGc > 0) {
                sql.append("AND " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + "=" + cdWorkflowEdicaoGc + " ");
            }

            // GROUP BY / ORDER BY
            sql.append("AND GIS_WORKFLOW_ITEM_EDICAO.ativo='S' GROUP BY " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + ", GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, TABLE_UNION.ID, TABLE_UNION.CODIGO ")
                    .append("ORDER BY " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DATA_ATZ + " DESC");

            mCursor = databaseWorkflow.rawQuery(sql.toString(), null);
            mCursor.moveToFirst();

            // Codes of the edition, item and geometry last turned into objects. Starting at -1
            // makes the first row create new objects, unless a real code on that row is also -1.
            long cdWorkflowEdicaoSave = -1;
            long cdWorkflowItemEdicaoSave = -1;
            long cdWorkflowGeometriaSave = -1;

            // Current child lists. Each new parent object gets a fresh list that is passed to its
            // constructor, and later rows append to that same list object, so after the first
            // parent of each kind these variables point at the lists of the latest edition, item
            // and geometry.
            List<WorkflowItemEdicao> workflowItemEdicaoList = new ArrayList<>();
            List<WorkflowGeometria> workflowGeometriaList = new ArrayList<>();
            List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
            List<WorkflowResposta> workflowRespostaList = new ArrayList<>();

            // Folding works only while the rows of one edition, and of one item within it, arrive
            // consecutively, because any change of code starts a new object. Example: rows
            // (E1,I1,geometry 10), (E1,I1,answer 20), (E1,I2,geometry 11), (E2,I3,geometry 12)
            // yield E1 holding I1 (one geometry, one answer) and I2, followed by E2 holding I3.
            while (!mCursor.isAfterLast()) {

                long cdWorkflowEdicao = mCursor.getLong(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO));
                long cdWorkflowItemEdicao = mCursor.getLong(mCursor.getColumnIndex("cd_workflow_item_edicao"));
                // CODIGO holds the geometry code on geometry rows and the answer code on answer
                // rows. It is NULL for an item with no union entry, and since ID is NULL too, that
                // row takes the geometry branch below.
                long cdWorkflowGeometria = mCursor.getLong(mCursor.getColumnIndex("CODIGO"));

                // WorkflowEdicao
                if (cdWorkflowEdicaoSave != cdWorkflowEdicao) {

                    // A new edition starts a fresh item list, so items of the previous edition are
                    // not mixed in.
                    workflowItemEdicaoList = new ArrayList<>();

                    WorkflowEdicao workflowEdicao =
                            new WorkflowEdicao(
                                    cdWorkflowEdicao,
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_PROCESS_ID)),
                                    mCursor.getLong(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_PROCESS_VERSION)),
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_PROCESS_KEY)),
                                    cdUsuario,
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO)),
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_STATUS)),
                                    UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_DATA_ATZ))),
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_EST_REG)),
                                    workflowItemEdicaoList,
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_MSG_ERROR)),
                                    mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_TYPE_NAME))
                            );

                    workflowEdicaoList.add(workflowEdicao);
                    cdWorkflowEdicaoSave = cdWorkflowEdicao;
                }
                    // The select list above has no TASK_KEY column, so getColumnIndex returns -1
                    // and every item built here gets the default "Start".
                    String taskKey = "Start";
                    if (mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_TASK_KEY) > -1){
                        taskKey = mCursor.getString(mCursor.getColumnIndex(GisWorkflowEdicaoDAO.COLUMN_TASK_KEY));
                    }

                // WorkflowItemEdicao
                if (cdWorkflowItemEdicaoSave != cdWorkflowItemEdicao) {

                    // A new item gets fresh geometry, origin and answer lists. The geometry and
                    // answer lists are handed to the item, while the origin list is replaced again
                    // as soon as a new geometry is created.
                    workflowGeometriaList = new ArrayList<>();
                    workflowGeometriaOrigemList = new ArrayList<>();
                    workflowRespostaList = new ArrayList<>();

                    WorkflowItemEdicao workflowItemEdicao =
                            new WorkflowItemEdicao(
                                    cdWorkflowItemEdicao,
                                    cdWorkflowEdicao,
                                    mCursor.getString(mCursor.getColumnIndex("cd_item")),
                                    mCursor.getString(mCursor.getColumnIndex("workflow_id")),
                                    mCursor.getString(mCursor.getColumnIndex("workflow_identification")),
                                    mCursor.getString(mCursor.getColumnIndex("status1")),
                                    UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex("data_atz1"))),
                                    mCursor.getString(mCursor.getColumnIndex("est_reg1")),
                                    mCursor.getString(mCursor.getColumnIndex("ativo")),
                                    mCursor.getString(mCursor.getColumnIndex("processInstanceEnded")),
                                    mCursor.getString(mCursor.getColumnIndex("processInstanceSuspended")),
                                    taskKey,
                                    workflowGeometriaList,
                                    workflowRespostaList
                            );

                    workflowItemEdicaoList.add(workflowItemEdicao);
                    cdWorkflowItemEdicaoSave = cdWorkflowItemEdicao;
                }

                // rows with an ID are answers, the others are geometries
                String resposta = mCursor.getString(mCursor.getColumnIndex("ID"));

                // An empty-string answer is treated like NULL, so such a row is handled as a
                // geometry row.
                if (resposta != null && !"".equals(resposta)) {

                    // On answer rows the union puts the answer text in ID and the question id in
                    // VALOR, which explains why resposta comes before the VALOR column in these
                    // arguments.
                    workflowRespostaList.add(
                            new WorkflowResposta(
                                    mCursor.getLong(mCursor.getColumnIndex("CODIGO")),
                                    cdWorkflowGeometria,
                                    resposta,
                                    mCursor.getString(mCursor.getColumnIndex("VALOR")),
                                    ""
                            )
                    );

                } else {

                    // cdWorkflowGeometriaSave is not reset when a new item starts, so a new
                    // geometry object is made only when the code differs from the last geometry
                    // seen anywhere in the result.
                    if (cdWorkflowGeometriaSave != cdWorkflowGeometria) {

                        // This origin list belongs to the geometry created next, and the origin
                        // record built below for the same row is added to it.
                        workflowGeometriaOrigemList = new ArrayList<>();

                        WorkflowGeometria workflowGeometria =
                                new WorkflowGeometria(
                                        mCursor.getLong(mCursor.getColumnIndex("CODIGO")),
                                        cdWorkflowItemEdicao,
                                        mCursor.getString(mCursor.getColumnIndex("VALOR")),
                                        workflowGeometriaOrigemList
                                );

                        workflowGeometriaList.add(workflowGeometria);
                        cdWorkflowGeometriaSave = cdWorkflowGeometria;
                    }

                    // An origin record is added for every geometry row, including rows where the
                    // origin LEFT JOIN found no match, in which case its fields are read from NULL
                    // columns.
                    WorkflowGeometriaOrigem workflowGeometriaOrigem =
                            new WorkflowGeometriaOrigem(
                                mCursor.getLong(mCursor.getColumnIndex("cd_workflow_geometria_origem")),
                                cdWorkflowGeometria,
                                mCursor.getString(mCursor.getColumnIndex("chave_geometria")),
                                mCursor.getDouble(mCursor.getColumnIndex("column_original_size"))
                            );

                    workflowGeometriaOrigemList.add(workflowGeometriaOrigem);
                }

                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            // After a failure the editions folded so far are returned, possibly with partly filled
            // child lists.
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoByCdUsuario", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            return workflowEdicaoList;
        }
    }

    /**
     * Shorthand that loads the items of each record (isLazyLoad true).
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status) {
        return getWorkflowEdicaoByStatus(cdUsuario, status, true);
    }

    /**
     * Returns one user's records filtered by status, newest first. "ALL" drops the status filter,
     * "NOT_SUSPENDED" keeps every status except SUSPENDED, and any other value must match STATUS
     * exactly. A null status throws at equals, which is caught and logged, so an empty list is
     * returned.
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status, boolean isLazyLoad) {

        Cursor mCursor = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        try {
            // This extra attach, under the alias FormDatadb, happens only in this method and runs
            // before open(), which then performs its own attach.
            attachDbToReadyOnly(FileManager.getCurrentWorkFolderOnlyToRead() + "/" + "workflow" + ".db", "FormDatadb");

            this.open(false);

            // These default clause and arguments are used only in the last branch; the ALL and
            // NOT_SUSPENDED branches build their own.
            String[] whereArgs = {String.valueOf(cdUsuario), status};
            String where = COLUMN_CD_USUARIO + " = ? AND " + COLUMN_STATUS + " = ?";

            if (status.equals("ALL")) {
                String[] newWhereArgs = {String.valueOf(cdUsuario)};
                where = COLUMN_CD_USUARIO + " = ? ";
                mCursor = databaseWorkflow.query(TABLE_NAME, null, where, newWhereArgs, null, null, COLUMN_DATA_ATZ + " DESC");
            } else {
                if (status.equals("NOT_SUSPENDED")) {
                    String[] newWhereArgs = {String.valueOf(cdUsuario), "SUSPENDED"};
                    // With != a row whose STATUS is NULL compares as unknown and is left out, so
                    // NOT_SUSPENDED also skips records that have no status.
                    String newWhere = COLUMN_CD_USUARIO + " = ? AND "+ COLUMN_STATUS + " != ?";
                    mCursor = databaseWorkflow.query(TABLE_NAME, null, newWhere, newWhereArgs, null, null, COLUMN_DATA_ATZ + " DESC");
                } else {
                    mCursor = databaseWorkflow.query(TABLE_NAME, null, where, whereArgs, null, null, COLUMN_DATA_ATZ + " DESC");
                }
            }

            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {

                String processId = mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_ID));
                long processVersion = mCursor.getLong(mCursor.getColumnIndex(COLUMN_PROCESS_VERSION));
                long cdWorkflowEdicao = mCursor.getLong(mCursor.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                String processKey = mCursor.getString(mCursor.getColumnIndex(COLUMN_PROCESS_KEY));
                String msgError = mCursor.getString(mCursor.getColumnIndex(COLUMN_MSG_ERROR));
                String typeName = mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME));

                List<WorkflowItemEdicao> workflowItemEdicaoList = null;

                // When isLazyLoad is true the items are loaded here, one query per record; when it
                // is false the item list stays null.
                if (isLazyLoad){
                    workflowItemEdicaoList = Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.
                            getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);
                }

                WorkflowEdicao workflowEdicao =
                        new WorkflowEdicao(
                                cdWorkflowEdicao,
                                processId,
                                processVersion,
                                processKey,
                                cdUsuario,
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex(COLUMN_DATA_ATZ))),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                msgError,
                                typeName

                        );

                workflowEdicaoList.add(workflowEdicao);

                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowEdicaoByCdUsuario", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();
            this.close();
            return workflowEdicaoList;
        }
    }

    /**
     * Builds one summary per record of the user that has at least one active item, newest first.
     * Each summary carries the process name from the attached process-definition database and the
     * number of active items.
     */
    public List<WorkflowViewObject> getWorkflowViewObjectList(long cdUsuario) {

        Cursor mCursor = null;
        List<WorkflowViewObject> workflowViewObjectList = new ArrayList<>();

        try {

            this.open(false);
            // The alias processDefinition is the one referenced in the SQL below. It is attached
            // after open() and detached in finally before close(), so it is present only for this
            // query.
            attachDbToReadyOnly(WorkflowProcessDefinitionDAO.getPathFormDataDB(), "processDefinition");

            // WHERE
            String where = "WHERE " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_USUARIO + "=" + cdUsuario + " ";

            // The LEFT JOIN keeps records with no matching process definition, leaving tipo NULL.
            // Placing ativo = 'S' in the INNER JOIN's ON clause drops records without active items
            // and makes COUNT the number of active items: a record whose items have ativo S, S and
            // N gets quantidade 2.
            String sql = "SELECT " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + " AS codigo, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_PROCESS_VERSION + " AS versao, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO + " AS nome, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_MSG_ERROR + " AS msgError, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_TYPE_NAME + " AS nomeTipo, " +
                    "processDefinition.name AS tipo, " +
                    "COUNT (GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao) AS quantidade, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DATA_ATZ + " AS data_atz, " +
                    GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_STATUS + " " +
                    "FROM " + GisWorkflowEdicaoDAO.TABLE_NAME + " " +
                    "LEFT JOIN processDefinition ON " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_PROCESS_ID + "=processDefinition.id " +
                    "INNER JOIN GIS_WORKFLOW_ITEM_EDICAO ON (" + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + "=GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao AND GIS_WORKFLOW_ITEM_EDICAO.ativo = 'S') " + where +
                    "GROUP BY " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_CD_WORKFLOW_EDICAO + ", " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DCR_WORKFLOW_EDICAO + ", processDefinition.name, " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_STATUS + " " +
                    "ORDER BY " + GisWorkflowEdicaoDAO.TABLE_NAME + "." + GisWorkflowEdicaoDAO.COLUMN_DATA_ATZ + " DESC";

            mCursor = databaseWorkflow.rawQuery(sql, null);
            mCursor.moveToFirst();

            while (!mCursor.isAfterLast()) {

                String tipo = mCursor.getString(mCursor.getColumnIndex("tipo"));
                // When the process name is NULL or empty, the type name stored on the record is
                // shown instead.
                if (tipo == null || tipo.equals("")){
                    tipo = mCursor.getString(mCursor.getColumnIndex("nomeTipo"));
                }

                WorkflowViewObject workflowViewObject =
                        new WorkflowViewObject(
                                mCursor.getLong(mCursor.getColumnIndex("codigo")),
                                mCursor.getLong(mCursor.getColumnIndex("versao")),
                                mCursor.getString(mCursor.getColumnIndex("nome")),
                                tipo,
                                mCursor.getInt(mCursor.getColumnIndex("quantidade")),
                                mCursor.getString(mCursor.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(mCursor.getString(mCursor.getColumnIndex("data_atz"))),
                                mCursor.getString(mCursor.getColumnIndex("msgError")),
                                null
                        );
                workflowViewObjectList.add(workflowViewObject);
                mCursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowViewObject", ex);
        } finally {
            if (mCursor != null)
                mCursor.close();

            // Detaching runs even after an error, and before the connection is closed.
            detachDb("processDefinition");
            this.close();

            return workflowViewObjectList;
        }
    }

    /**
     * Marks one record with EST_REG 'C', copies its status and description from the given object,
     * and stamps DATA_ATZ with the current time. Returns true only when the UPDATE changed at
     * least one row; a missing code or any error yields false after logging.
     */
    public boolean disableWorkflowEdicao(WorkflowEdicao workflowEdicao, List<DynamicFormFragment> dynamicFormFragmentList) {

        int count = 0;

        try {

            this.open(false);

            // Desabilita o item
            ContentValues values = new ContentValues();
            values.put(COLUMN_EST_REG,"C");
            values.put(COLUMN_STATUS, workflowEdicao.getStatus());
            // The timestamp is taken at update time, not from the object.
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(System.currentTimeMillis())));
            values.put(COLUMN_DCR_WORKFLOW_EDICAO, workflowEdicao.getDcrWorkflowEdicao());

            String[] advisorWhereArgs = { workflowEdicao.getCdWorkflowEdicao()+"" };
            String advisorWhere = COLUMN_CD_WORKFLOW_EDICAO + " = ?";

            count = databaseWorkflow.update(TABLE_NAME, values, advisorWhere, advisorWhereArgs);

            // Zero changed rows means no record has that code. Throwing sends this case down the
            // same logging path as other errors, and count stays 0, so false is returned.
            if (count == 0)
                throw new Exception("Objeto nao encontrado");

        } catch (Exception e) {
            ExceptionManager.writeLog(TAG, "updateWorkflowEdicao", e);
        } finally {
            this.close();
            return count > 0;
        }
    }
}
