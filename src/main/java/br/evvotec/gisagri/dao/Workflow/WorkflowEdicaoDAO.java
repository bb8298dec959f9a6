/*
 * Stores and reads rows of the GIS_WORKFLOW_EDICAO SQLite table and rebuilds WorkflowEdicao
 * objects, each with its child WorkflowItemEdicao list, which is loaded through
 * Database.TABLE_WORKFLOW_ITEM_EDICAO. Most data methods call open(false), use the inherited
 * database field, and call close() when done. Errors are logged through ExceptionManager.writeLog
 * and never rethrown, so callers see -1, null, an empty list, 0 or false instead. Inserts and
 * updates also write the items and hand each item key to the DynamicFormFragment at the same list
 * position. Most readers query parent rows and then fetch items row by row; getWorkflowEdicao
 * instead flattens one joined query back into an edicao, item and geometry/answer tree.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.evvotec.gisagri.dao.DAO;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Classe WorkflowEdicaoDAO {@link WorkflowEdicaoDAO}
 */
public class WorkflowEdicaoDAO extends DAO implements ITable {

    /**
     * Besides plain table access, this name is concatenated into the joined SQL built in
     * getWorkflowEdicao and getWorkflowViewObjectList.
     */
    public static final String TABLE_NAME = "GIS_WORKFLOW_EDICAO";
    /**
     * Log tag passed to ExceptionManager.writeLog and Log.d by every method that logs through this
     * instance.
     */
    private final String TAG = WorkflowEdicaoDAO.class.getSimpleName();
    /**
     * "if not exists" lets create run on a database that already has the table. cd_workflow_edicao
     * is the autoincrement key that insertWorkflowEdicao returns. data_atz is read back with
     * getString and parsed by UtilsDAO.parseDBStringToDate. processVersion is declared text but is
     * read with getLong, so SQLite converts the stored value to an integer on read.
     */
    private String CREATE_TABLE = " create table " +
            " if not exists " + TABLE_NAME + " (" +
            "cd_workflow_edicao integer primary key autoincrement, " +
            " process_id text, " +
            " processVersion text, " +
            " processKey text, " +
            " dcr_workflow_edicao text, " +
            " cdUsuario integer, " +
            " status text, " +
            " data_atz datetime, " +
            "  est_reg text, " +
            "  msgErro text, " +
            " tipoNome text " +
            " );";
    /**
     * Each constant must match a column in CREATE_TABLE exactly, because rows are read with
     * cur.getColumnIndex(name). A mismatched name gives index -1 and the read fails.
     */
    public static final String COLUMN_CD_WORKFLOW_EDICAO = "cd_workflow_edicao";
    public static final String COLUMN_PROCESS_ID = "process_id";
    public static final String COLUMN_PROCESS_VERSION = "processVersion";
    public static final String COLUMN_PROCESS_KEY = "processKey";
    public static final String COLUMN_CD_USUARIO = "cdUsuario";
    public static final String COLUMN_DCR_WORKFLOW_EDICAO = "dcr_workflow_edicao";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DATA_ATZ = "data_atz";
    public static final String COLUMN_EST_REG = "est_reg";
    public static final String COLUMN_MSG_ERROR = "msgErro";
    public static final String COLUMN_TYPE_NAME = "tipoNome";

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase db) {

        try {
            // The DDL runs directly on the db that was passed in, not through open().
            db.execSQL(CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "create", e);
        } finally {
            // Runs in finally, so the db handle is kept in the inherited field even if the CREATE
            // statement failed and was only logged.
            this.database = db;


        }
    }

    @Override
    public void drop(SQLiteDatabase db) {

        try {
            // Removes the table and all its rows. Unlike create, this leaves the database field
            // unchanged.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "drop", e);

        }
    }

    /**
     * Metodo para inserir WorkflowEdicao {@link DAO}
     *
     * @param workflowEdicao
     */
    public long insertWorkflowEdicao(WorkflowEdicao workflowEdicao, List<DynamicFormFragment> formList, boolean checkCreateForm, boolean flagSalvarWorkflowItem) {
        // Stays -1 unless insertOrThrow succeeds, so a failed parent insert returns -1. This
        // method inserts the parent row and then, when flagSalvarWorkflowItem is set and items
        // exist, inserts each item under the new key. Each item is paired with the form at the
        // same index.
        long cd_inserted = -1;
        try {

            // Opens the connection used by the inserts below; close() in finally always follows.
            open(false);

            ContentValues values;
            values = new ContentValues();

            values.put(COLUMN_PROCESS_ID, workflowEdicao.getProcessId());
            values.put(COLUMN_PROCESS_VERSION, workflowEdicao.getProcessVersion());
            values.put(COLUMN_PROCESS_KEY, workflowEdicao.getProcessKey());
            values.put(COLUMN_CD_USUARIO, workflowEdicao.getCdUsuario());
            values.put(COLUMN_DCR_WORKFLOW_EDICAO, workflowEdicao.getDcrWorkflowEdicao());
            values.put(COLUMN_STATUS, workflowEdicao.getStatus());
            // data_atz is always stamped with the current time, whatever date the WorkflowEdicao
            // object carries.
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(System.currentTimeMillis())));
            values.put(COLUMN_EST_REG, workflowEdicao.getEstReg());
            values.put(COLUMN_MSG_ERROR, workflowEdicao.getMsgErro());
            values.put(COLUMN_TYPE_NAME, workflowEdicao.getTipoNome());
            // insertOrThrow throws on failure instead of returning -1, so a failed parent insert
            // jumps to catch and no item or form is saved.
            cd_inserted = database.insertOrThrow(TABLE_NAME, null, values);


            //Inserir Workflow Formulario
            boolean haveForm = false;
            // Forms are optional. With a null or empty formList, items are still inserted but no
            // form data is saved.
            if (formList != null && formList.size() > 0) {
                haveForm = true;
            }
            // Position counter that pairs items with forms. For example, with 3 items and 2 forms,
            // items 0 and 1 get forms 0 and 1, and item 2 is inserted with no form.
            int i = 0;
            // When flagSalvarWorkflowItem is false, only the parent row is written and formList is
            // ignored entirely.
            if (workflowEdicao.getWorkflowItemEdicaoList() != null && workflowEdicao.getWorkflowItemEdicaoList().size() > 0 && flagSalvarWorkflowItem) {
                for (WorkflowItemEdicao workflowItemEdicao : workflowEdicao.getWorkflowItemEdicaoList()) {
                    // The item's foreign key must be set to the new parent key before its own
                    // insert.
                    workflowItemEdicao.setCdWorkflowEdicao(cd_inserted);
                    // checkCreateForm is passed to the item DAO unchanged. The returned item key
                    // is what the matching form receives.
                    long cdWorkflowItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(workflowItemEdicao, checkCreateForm);
                    //Inserir Formulario
                    if (haveForm && i < formList.size()) {
                        DynamicFormFragment f = formList.get(i);
                        // The item key is set before saveFormData so that the call sees the key of
                        // the item just inserted.
                        f.setCdWorkflowItemEdicao(cdWorkflowItemEdicao);
                        f.saveFormData();
                    }
                    i++;
                }
            }

        } catch (Exception e) {
            // No transaction wraps these writes. An exception after the parent insert leaves the
            // parent row and any items already inserted in place, and the method still returns the
            // parent key.
            ExceptionManager.writeLog(this.TAG, "insertWorkflowEdicao", e);
        } finally {
            // The object gets its new key whenever the parent insert succeeded, even if a later
            // item or form step failed.
            if (cd_inserted > -1) {
                workflowEdicao.setCdWorkflowEdicao(cd_inserted);
            }
            close();
        }
        return cd_inserted;
    }

    /**
     * Metodo para carregar os WorkflowEdicao pelo valor do processId do processo
     *
     * @param process_id
     * @return lista de {@link WorkflowEdicao}
     */

    public List<WorkflowEdicao> getWorkflowEdicaoByProcessId(String process_id) {
        // Returns every row whose process_id equals the argument, each with its items loaded with
        // flag false. No match or an error gives an empty list, never null.
        Cursor cur = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();

        try {

            open(false);

            String sql = " where " + COLUMN_PROCESS_ID + "=?";
            // process_id is bound as a selection argument instead of being concatenated into the
            // SQL.
            cur = database.rawQuery("select * from " + TABLE_NAME + sql, new String[]{process_id});
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {

                //Pegar WorkflowItemEdicao
                long cdWorkflowEdicao = cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                // Runs one extra item query for each parent row, so the cost grows with the number
                // of matches.
                List<WorkflowItemEdicao> workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                WorkflowEdicao workflowEdicao = new WorkflowEdicao(
                        cdWorkflowEdicao,
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID)),
                        cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION)),
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY)),
                        cur.getLong(cur.getColumnIndex(COLUMN_CD_USUARIO)),
                        cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                        cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                        cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                        workflowItemEdicaoList,
                        cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR)),
                        cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME))
                );
                workflowEdicaoList.add(workflowEdicao);
                cur.moveToNext();
            }


        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdWorkflowEdicao", e);
        } finally {
            // The cursor is closed before close(), and also on the error path.
            if (cur != null) cur.close();

            close();
        }
        return workflowEdicaoList;
    }

    public List<WorkflowEdicao> getWorkflowEdicaoByCdWorkflowEdicao(List<Long> listCdWorkflowEdicao) {
        Cursor cur = null;
        // A null or empty list returns null, not an empty list, so callers must check for null
        // here, unlike with the other list readers.
        if (listCdWorkflowEdicao == null || listCdWorkflowEdicao.size() == 0) {
            return null;
        }
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        try {
            open(false);
            // Builds an IN list with each key quoted. For example, [5, 9] becomes "('5', '9') ".
            String cd = "(";
            for (int index = 0; index < listCdWorkflowEdicao.size(); index++) {
                cd += "'" + String.valueOf(listCdWorkflowEdicao.get(index)) + "'";
                // Adds a comma after every key except the last, which gets the closing parenthesis
                // instead.
                cd += index < listCdWorkflowEdicao.size() - 1 ? ", " : ") ";
            }


            String sql = COLUMN_CD_WORKFLOW_EDICAO + " in " + cd;

            // The keys are already inlined in the SQL, so no selection args are passed. With no
            // ORDER BY, rows are not returned in the order of the input list. A key listed twice
            // still matches its row only once.
            cur = database.rawQuery("select * from " + TABLE_NAME + " where " + sql, null);
            cur.moveToFirst();

            while (!cur.isAfterLast()) {

                //Pegar WorkflowItemEdicao
                long cdWorkflowEdicao = cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                // Each returned row also loads its items, with flag false.
                List<WorkflowItemEdicao> workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                WorkflowEdicao workflowEdicao = new WorkflowEdicao(
                        cdWorkflowEdicao,
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID)),
                        cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION)),
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY)),
                        cur.getLong(cur.getColumnIndex(COLUMN_CD_USUARIO)),
                        cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                        cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                        cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                        workflowItemEdicaoList,
                        cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR)),
                        cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME))
                );
                workflowEdicaoList.add(workflowEdicao);
                cur.moveToNext();
            }


        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdWorkflowEdicao", e);
        } finally {
            if (cur != null) cur.close();

            close();
        }
        return workflowEdicaoList;
    }


    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao) {
        // Convenience overload: item types are not fetched, but item geometry is.
        return getWorkflowEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false, true);
    }

    /**
     * Metodo para carregar o WorkflowEdicao {@link DAO} pelo valor do cd_workflow_edicao
     *
     * @param cdWorkflowEdicao
     * @return
     */
    public WorkflowEdicao getWorkflowEdicaoByCdWorkflowEdicao(long cdWorkflowEdicao, boolean fetchTypes, boolean fetchGeometria) {
        // Stays null when no row matches or the query fails, and null is what the caller then
        // receives.
        Cursor cur = null;
        WorkflowEdicao workflowEdicao = null;
        try {
            open(false);
            String[] args = {"" + cdWorkflowEdicao};
            // Looks up the key through a bound argument; only the first matching row is used.
            cur = database.query(TABLE_NAME, null, COLUMN_CD_WORKFLOW_EDICAO + " = ?",
                    args, null, null, null);
            cur.moveToFirst();

            // An if, not a loop: the key is the primary key, so at most one row can match.
            if (!cur.isAfterLast()) {

                //Pegar WorkflowItemEdicao
                List<WorkflowItemEdicao> workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, fetchTypes, fetchGeometria);

                workflowEdicao = new WorkflowEdicao(
                        cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID)),
                        cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION)),
                        cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY)),
                        cur.getLong(cur.getColumnIndex(COLUMN_CD_USUARIO)),
                        cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                        cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                        UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                        cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                        workflowItemEdicaoList,
                        cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR)),
                        cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME))
                );
                // Has no effect on the result, because only the first row is read.
                cur.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdWorkflowEdicao", e);
        } finally {
            if (cur != null) cur.close();

            close();
        }
        return workflowEdicao;
    }

    public int getWorkflowEdicaoCount(long cdUser) {
        Cursor cur = null;
        try {

            open(false);

            // The user id is concatenated into the SQL as a number, not bound as an argument.
            String whereClause = "WHERE " + COLUMN_CD_USUARIO + "=" + cdUser;

            // COUNT over the key column returns exactly one row, with 0 when the user has no rows.
            cur = database.rawQuery("SELECT COUNT(" + COLUMN_CD_WORKFLOW_EDICAO + ") FROM " + TABLE_NAME + " " + whereClause, null);

            cur.moveToFirst();

            // Behaves as an if: it returns the value of the single COUNT row. The finally block
            // still closes the cursor and the connection after that value has been read.
            while (!cur.isAfterLast()) {
                return cur.getInt(0);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoCount", e);
        } finally {
            if (cur != null) cur.close();

            close();
        }
        // Reached only when the query fails, or in the unlikely case that the cursor has no row.
        return 0;
    }


    /**
     * Metodo para carregar a lista de WorkflowEdicao pelo valor do cd_usuario passado no parametro
     *
     * @param cdUsuario
     * @return {@link List<WorkflowEdicao>}
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByCdUsuario(long cdUsuario) {
        // Returns the user's rows newest first, ordered by data_atz DESC, each with its items
        // loaded with flag false.
        Cursor cur = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        try {

            open(false);
            String[] args = {"" + cdUsuario};
            cur = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ?",
                    args, null, null, COLUMN_DATA_ATZ + " DESC");
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                String workflowId = cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID));
                long cdWorkflowEdicao = cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                String status = cur.getString(cur.getColumnIndex(COLUMN_STATUS));

                // Suspende a edicao cujo processo nao existe mais
                if (Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(workflowId) == null) {
                    // The status stored for this row changes, but the object below is built from
                    // the status value read before the update. The returned list therefore still
                    // shows the old status for this row.
                    updateWorkflowEdicaoStatus(cdWorkflowEdicao, "SUSPENDED");
                }


                //Pegar WorkflowItemEdicao
                List<WorkflowItemEdicao> workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWorkflowEdicao, false);

                // cdUsuario comes from the parameter rather than the cursor; the WHERE clause
                // makes the two equal.
                workflowEdicaoList.add(
                        new WorkflowEdicao(
                                cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID)),
                                cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY)),
                                cdUsuario,
                                cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                status,
                                UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                                cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR)),
                                cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME))
                        )

                );
                cur.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdUsuario", e);
        } finally {
            if (cur != null) cur.close();

            close();
        }
        return workflowEdicaoList;
    }


    public List<WorkflowEdicao> getWorkflowEdicao(long cdUsuario, Long cdWorkflowEdicao) {
        Cursor cur = null;
        // Keys of the last edicao, item and geometry seen in the previous row, with -1 meaning
        // none seen yet. The loop compares each row against them to decide when a new object
        // starts.
        long idEdicaoTemp = -1;
        long idItemTemp = -1;
        long idGeometriaTemp = -1;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        // The lists rows are currently appended to. They are replaced when a new parent starts,
        // and objects already built keep references to them, so later appends still show up in
        // those objects.
        List<WorkflowItemEdicao> workflowItemEdicaoList = new ArrayList<>();

        List<WorkflowGeometria> workflowGeometriaList = new ArrayList<>();
        List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList = new ArrayList<>();
        List<WorkflowResposta> workflowRespostaList = new ArrayList<>();
        try {

            open(false);

            StringBuilder sqlQuery = new StringBuilder();
            // One flat row per combination of edicao, item and geometry or answer. The loop below
            // folds these rows back into the object tree.
            sqlQuery.append("SELECT ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_PROCESS_ID + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_PROCESS_VERSION + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_PROCESS_KEY + ", ");
            sqlQuery.append(TABLE_NAME + "." + "cdUsuario" + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_DCR_WORKFLOW_EDICAO + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_STATUS + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_DATA_ATZ + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_EST_REG + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_MSG_ERROR + ", ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_TYPE_NAME + ", ");


            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.cd_item, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.workflow_id, ");
            // Aliased as status1, data_atz1 and est_reg1 because the edicao table has columns with
            // the same names. The aliases let getColumnIndex reach the item values.
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.status AS status1, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.data_atz AS data_atz1, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.est_reg AS est_reg1, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.ativo, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.workflow_identification, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.processInstanceEnded, ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.processInstanceSuspended, ");

            // CODIGO, VALOR and ID come from the union subquery. Their meaning depends on whether
            // the row is a geometry or an answer.
            sqlQuery.append("TABLE_UNION." + "CODIGO" + ", ");
            sqlQuery.append("TABLE_UNION." + "VALOR" + ", ");
            sqlQuery.append("TABLE_UNION." + "ID" + ", ");

            // Origin columns. They are non-null only on geometry rows that have a matching origin.
            sqlQuery.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.cd_workflow_geometria_origem, ");
            sqlQuery.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.chave_geometria, ");
            sqlQuery.append("GIS_WORKFLOW_GEOMETRIA_ORIGEM.column_original_size");


            // Geometrias e respostas unidas; respostas tem ID preenchido, geometrias tem ID nulo
            String unionQuery =
                    "SELECT GIS_WORKFLOW_GEOMETRIA.cd_workflow_geometria AS " + "CODIGO" + ", "
                            + "GIS_WORKFLOW_GEOMETRIA.geometria_json AS " + "VALOR" + ", "
                            + "NULL AS " + "ID" + ", "
                            + "GIS_WORKFLOW_GEOMETRIA.cd_workflow_item_edicao AS " + "FK" + " "
                            + "FROM "
                            + "GIS_WORKFLOW_GEOMETRIA"

                            + " UNION " +

                            "SELECT GIS_WORKFLOW_RESPOSTA.cd_workflow_resposta AS " + "CODIGO" + ", "
                            + "GIS_WORKFLOW_RESPOSTA.id_questao AS " + "VALOR" + ", "
                            + "GIS_WORKFLOW_RESPOSTA.resposta AS " + "ID" + ", "
                            + "GIS_WORKFLOW_RESPOSTA.cd_workflow_item_edicao AS " + "FK" + " "
                            + "FROM "
                            + "GIS_WORKFLOW_RESPOSTA";

            // In the union, geometry rows give CODIGO as the geometry key, VALOR as geometria_json
            // and ID as NULL. Answer rows give CODIGO as the answer key, VALOR as id_questao and
            // ID as resposta. FK links both kinds to their item. UNION also removes duplicate
            // rows.
            sqlQuery.append(" FROM ");
            sqlQuery.append(TABLE_NAME);

            // An inner join, so an edicao with no item rows is not returned at all.
            sqlQuery.append(" INNER JOIN GIS_WORKFLOW_ITEM_EDICAO");
            sqlQuery.append(" ON " +
                            TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO +
                            "=" +
                            "GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao" + " "
            );

            // A left join, so an item with neither a geometry nor an answer still gives one row,
            // with CODIGO, VALOR and ID all NULL.
            sqlQuery.append("LEFT JOIN ( " + unionQuery + ") " + "TABLE_UNION");
            sqlQuery.append(" ON " +
                            "TABLE_UNION" + "." + "FK" +
                            "=" +
                            "GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao" + " "
            );

            // Origins are joined only to geometry rows, where ID IS NULL. Answer rows keep NULL
            // origin columns.
            sqlQuery.append("LEFT JOIN GIS_WORKFLOW_GEOMETRIA_ORIGEM");
            sqlQuery.append(" ON " +
                            "TABLE_UNION" + "." + "CODIGO" +
                            "=" +
                            "cd_workflow_geometria" + " AND " +
                            "TABLE_UNION" + "." + "ID" + " IS NULL "
            );


            sqlQuery.append("WHERE ");
            // The user id is concatenated into the SQL as a number.
            sqlQuery.append(TABLE_NAME + "." + "cdUsuario" + "=" + cdUsuario + " ");

            // A null key, or one of 0 or less, skips this filter and returns all of the user's
            // edicoes.
            if (cdWorkflowEdicao != null && cdWorkflowEdicao > 0) {
                sqlQuery.append("AND " + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + "=" + cdWorkflowEdicao + " ");
            }

            // Only active items, with ativo 'S', are included. An edicao whose items are all
            // inactive is dropped by this condition.
            sqlQuery.append("AND GIS_WORKFLOW_ITEM_EDICAO.ativo='S' ");

            // Grouping on the edicao, item, ID and CODIGO keys makes each result row one distinct
            // geometry or answer of an item. Columns outside these keys, such as the origin
            // columns, are taken from one of the grouped rows.
            sqlQuery.append("GROUP BY ");
            sqlQuery.append(TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + ", ");
            sqlQuery.append("GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao, ");
            sqlQuery.append("TABLE_UNION" + "." + "ID" + ", ");
            sqlQuery.append("TABLE_UNION" + "." + "CODIGO" + " ");
            // The loop starts a new edicao whenever the key differs from the previous row's key.
            // It therefore depends on all rows of one edicao arriving next to each other in this
            // ordering.
            sqlQuery.append("ORDER BY " +
                            TABLE_NAME + "." +
                            COLUMN_DATA_ATZ +
                            " DESC"
            );

            cur = database.rawQuery(sqlQuery.toString(), null);

            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                // On the all-NULL rows that the left join produces, getLong reads NULL as 0, so
                // idGeomAux is 0 for those rows.
                long idEdicaoAux = cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                long idItemAux = cur.getLong(cur.getColumnIndex("cd_workflow_item_edicao"));
                long idGeomAux = cur.getLong(cur.getColumnIndex("CODIGO"));

                // Cria a Edicao
                if (idEdicaoTemp != idEdicaoAux) {
                    workflowItemEdicaoList = new ArrayList<>();

                    workflowEdicaoList.add(

                            new WorkflowEdicao(
                                    idEdicaoAux,
                                    cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID)),
                                    cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION)),
                                    cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY)),
                                    cdUsuario,
                                    cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                    cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                                    UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                                    cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                                    workflowItemEdicaoList,
                                    cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR)),
                                    cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME))
                            )

                    );
                    idEdicaoTemp = idEdicaoAux;
                }



                //Adicionar o taskKey para o objeto
                String taskKey;


                // The SELECT above lists no taskKey column, so getColumnIndex returns -1 here and
                // every item built by this method gets "Start".
                if (cur.getColumnIndex("taskKey") > -1) {
                    taskKey = cur.getString(cur.getColumnIndex("taskKey"));
                } else {
                    taskKey = "Start";
                }

                // Cria o item se não existe
                if (idItemTemp != idItemAux) {


                    workflowGeometriaList = new ArrayList<>();
                    workflowGeometriaOrigemList = new ArrayList<>();
                    workflowRespostaList = new ArrayList<>();

                    workflowItemEdicaoList.add(
                            new WorkflowItemEdicao(
                                    idItemAux,
                                    idEdicaoAux,
                                    cur.getString(cur.getColumnIndex("cd_item")),
                                    cur.getString(cur.getColumnIndex("workflow_id")),
                                    cur.getString(cur.getColumnIndex("workflow_identification")),
                                    cur.getString(cur.getColumnIndex("status1")),
                                    UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex("data_atz1"))),
                                    cur.getString(cur.getColumnIndex("est_reg1")),
                                    cur.getString(cur.getColumnIndex("ativo")),
                                    cur.getString(cur.getColumnIndex("processInstanceEnded")),
                                    cur.getString(cur.getColumnIndex("processInstanceSuspended")),
                                    taskKey,
                                    workflowGeometriaList,
                                    workflowRespostaList
                            )

                    );

                    idItemTemp = idItemAux;
                }

                // A non-empty ID marks an answer row, because only the answer half of the union
                // fills ID. NULL or "" means a geometry row, or the empty row of an item that has
                // nothing attached.
                String resposta = cur.getString(cur.getColumnIndex("ID"));
                if (resposta != null && !"".equals(resposta)) {
                    // CODIGO is the answer key, and idGeomAux holds that same CODIGO value on this
                    // row. resposta comes from ID and the question id from VALOR; the last
                    // argument is always "".
                    workflowRespostaList.add(new WorkflowResposta(
                            cur.getLong(cur.getColumnIndex("CODIGO")), // cdWorkflowResposta,
                            idGeomAux,
                            resposta,
                            cur.getString(cur.getColumnIndex("VALOR")),
                            "")
                    );

                } else {//Cria a geometria


                    // A new geometry starts when CODIGO changes. For an item with nothing
                    // attached, CODIGO reads 0, so a geometry with key 0 and null JSON is added
                    // when the previous geometry key was not 0.
                    if (idGeometriaTemp != idGeomAux) {
                        workflowGeometriaOrigemList = new ArrayList<>();

                        workflowGeometriaList.add(
                                new WorkflowGeometria(

                                        cur.getLong(cur.getColumnIndex("CODIGO")), // CdWorkflowGeometria
                                        idItemAux, // CdWorkflowItemEdicao
                                        cur.getString(cur.getColumnIndex("VALOR")), // geometria_json
                                        workflowGeometriaOrigemList
                                )
                        );

                        idGeometriaTemp = idGeomAux;

                    }
                    // Every geometry row adds one origin. When the left join found no origin, its
                    // key reads as 0, chave_geometria is null and size is 0.0.
                    workflowGeometriaOrigemList.add(
                            new WorkflowGeometriaOrigem(
                                    cur.getLong(cur.getColumnIndex("cd_workflow_geometria_origem")), // CdWorkflowGeometriaOrigem,
                                    idGeomAux, //WorkflowGeometria
                                    cur.getString(cur.getColumnIndex("chave_geometria")),
                                    cur.getDouble(cur.getColumnIndex("column_original_size"))

                            )
                    );

                }

                cur.moveToNext();
            }




        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdUsuario", e);
        } finally {
            if (cur != null) cur.close();
            close();
        }
        // If a row fails, the list still holds the objects built before the error.
        return workflowEdicaoList;
    }


    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status) {
        // Convenience overload that always loads each row's items.
        return getWorkflowEdicaoByStatus(cdUsuario, status, true);
    }

    /**
     * Metodo para carregar a lista de WorkflowEdicao pelo valor do cd_usuario passado no
     * parametro e status
     *
     * @param cdUsuario
     * @return {@link List<WorkflowEdicao >}
     */
    public List<WorkflowEdicao> getWorkflowEdicaoByStatus(long cdUsuario, String status, boolean fetchGeometria) {
        // Returns the user's rows newest first, filtered by status. A null status throws at
        // status.equals, is caught, and gives an empty list.
        Cursor cur = null;
        List<WorkflowEdicao> workflowEdicaoList = new ArrayList<>();
        try {

            open(false);

            // "ALL" keeps every row of the user. "NOT_SUSPENDED" keeps all rows except SUSPENDED
            // ones. Any other value must match the status column exactly.
            if (status.equals("ALL")) {
                String[] args = {String.valueOf(cdUsuario)};
                cur = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? ",
                        args, null, null, COLUMN_DATA_ATZ + " DESC");
            } else if (status.equals("NOT_SUSPENDED")) {
                String[] args = {"" + cdUsuario, "SUSPENDED"};
                // Under SQL's != rule, rows whose status is NULL are also left out by this filter.
                cur = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? AND " + COLUMN_STATUS + " != ?",
                        args, null, null, COLUMN_DATA_ATZ + " DESC");

            } else {
                String[] args = {"" + cdUsuario, status};
                cur = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? AND " + COLUMN_STATUS + " = ?",
                        args, null, null, COLUMN_DATA_ATZ + " DESC");
            }


            cur.moveToFirst();
            while (!cur.isAfterLast()) {


                String processId = cur.getString(cur.getColumnIndex(COLUMN_PROCESS_ID));
                long processVersion = cur.getLong(cur.getColumnIndex(COLUMN_PROCESS_VERSION));
                long idEdicaoAux = cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO));
                String processKey = cur.getString(cur.getColumnIndex(COLUMN_PROCESS_KEY));
                String msgErro = cur.getString(cur.getColumnIndex(COLUMN_MSG_ERROR));
                String tipoNome = cur.getString(cur.getColumnIndex(COLUMN_TYPE_NAME));


                //Pegar WorkflowItemEdicao
                List<WorkflowItemEdicao> workflowItemEdicaoList = null;

                // When fetchGeometria is false, the WorkflowEdicao receives null as its item list,
                // not an empty list.
                if (fetchGeometria) {

                    // Items are loaded with flag false, one query per parent row.
                    workflowItemEdicaoList = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicaoByCdWorkflowEdicao(
                            idEdicaoAux,
                            false
                    );
                }


                workflowEdicaoList.add(
                        new WorkflowEdicao(
                                cur.getLong(cur.getColumnIndex(COLUMN_CD_WORKFLOW_EDICAO)),
                                processId,
                                processVersion,
                                processKey,
                                cdUsuario,
                                cur.getString(cur.getColumnIndex(COLUMN_DCR_WORKFLOW_EDICAO)),
                                cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                                cur.getString(cur.getColumnIndex(COLUMN_EST_REG)),
                                workflowItemEdicaoList,
                                msgErro,
                                tipoNome
                        )

                );
                cur.moveToNext();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.TAG, "getWorkflowEdicaoByCdUsuario", e);
        } finally {
            if (cur != null) cur.close();

            close();
        }
        return workflowEdicaoList;
    }

    /**
     * Metodo para excluir o WorkFlow da Edicao passado como parametro
     *
     * @param workflowEdicao
     * @return
     */

    public boolean deleteWorkflowEdicao(WorkflowEdicao workflowEdicao) {

        // Deletes the row with the object's key inside a transaction. It returns false when no row
        // matched or an error occurred. Only this table is written here.
        boolean ret = true;
        try {
            String id = workflowEdicao.getCdWorkflowEdicao() + "";
            String[] args = {id};
            open(false);
            // The transaction is committed only if setTransactionSuccessful runs. Any other path
            // makes endTransaction roll back.
            database.beginTransaction();
            int rowsDeleted = database.delete(TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);
            // Deleting zero rows is treated as an error, so a missing key is logged and gives
            // false.
            if (rowsDeleted == 0) {
                ret = false;
                throw new Exception("Objeto n\ufffdo encontrado");

            } else {
                Log.d(TAG, "deleteWorkflowEdicao/ " + rowsDeleted + " row(s) deleted");
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            ret = false;
            ExceptionManager.writeLog(this.TAG, "deleteWorkflowEdicao", e);
        } finally {
            // Ends the transaction on every path, committing only after a successful delete, and
            // then closes the connection.
            database.endTransaction();
            close();
        }

        return ret;

    }

    /**
     * Metodo para excluir a Edicao passando uma id de um WorkflowEdicao como parametro
     *
     * @param idEdicao
     * @return
     */
    public boolean deleteWorkflowEdicao(long idEdicao) {

        // Works the same way as the overload above, but takes the key directly instead of reading
        // it from an object.
        boolean ret = true;
        try {
            String id = idEdicao + "";
            String[] args = {id};
            open(false);
            database.beginTransaction();
            // A bound key argument means at most one row is deleted, because cd_workflow_edicao is
            // the primary key.
            int rowsDeleted = database.delete(TABLE_NAME, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);
            if (rowsDeleted == 0) {
                ret = false;
                throw new Exception("Objeto n\ufffdo encontrado");

            } else {
                Log.d(TAG, "deleteWorkflowEdicao/ " + rowsDeleted + " row(s) deleted");
                database.setTransactionSuccessful();
            }

        } catch (Exception e) {
            ret = false;
            ExceptionManager.writeLog(this.TAG, "deleteWorkflowEdicao", e);
        } finally {
            // The delete is committed only if setTransactionSuccessful was reached; otherwise it
            // is rolled back here.
            database.endTransaction();
            close();
        }

        return ret;

    }

    /**
     * Metodo para alterar WorkflowEdicao
     *
     * @param workflowEdicao
     * @return
     */

    public boolean updateWorkflowEdicao(WorkflowEdicao workflowEdicao, List<DynamicFormFragment> formList) {


        // Only status, dcr and a fresh data_atz are written to the parent row; every other column
        // keeps its stored value. The return value depends only on this parent update.
        int qtdInserted = 0;

        try {

            open(false);


            ContentValues values;

            values = new ContentValues();
            values.put(COLUMN_STATUS, workflowEdicao.getStatus());
            values.put(COLUMN_DATA_ATZ, getDateTime(new Date(System.currentTimeMillis())));
            values.put(COLUMN_DCR_WORKFLOW_EDICAO, workflowEdicao.getDcrWorkflowEdicao());

            String[] args = {"" + workflowEdicao.getCdWorkflowEdicao()};

            // Updates by primary key, so the result is 0 or 1.
            qtdInserted = database.update(TABLE_NAME, values, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);

            // A missing parent row throws before any item is touched, and the method returns
            // false.
            if (qtdInserted == 0) {
                throw new Exception("Objeto nao encontrado");
            }

            //Inserir Workflow Formulario
            boolean haveForm = false;
            if (formList != null && formList.size() > 0) {
                haveForm = true;
            }

            // Unlike insertWorkflowEdicao, there is no flag here: items are always written when
            // the list is non-empty.
            if (workflowEdicao.getWorkflowItemEdicaoList() != null && workflowEdicao.getWorkflowItemEdicaoList().size() > 0) {
                int i = 0;
                // Holds the key of the current item, existing or new, which the matching form
                // receives.
                long cd_inserted = 0;
                for (WorkflowItemEdicao workflowItemEdicao : workflowEdicao.getWorkflowItemEdicaoList()) {
                    // A key above 0 means the item is already stored and is updated in place;
                    // otherwise it is inserted under this parent.
                    if (workflowItemEdicao.getCdWorkflowItemEdicao() > 0) {
                        cd_inserted = workflowItemEdicao.getCdWorkflowItemEdicao();
                        Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(workflowItemEdicao);
                    } else {
                        workflowItemEdicao.setCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao());
                        // New items are always inserted with checkCreateForm true.
                        cd_inserted = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(workflowItemEdicao, true);
                    }
                    //Inserir Formulario
                    if (haveForm && i < formList.size()) {
                        DynamicFormFragment fragment = formList.get(i);
                        fragment.setCdWorkflowItemEdicao(cd_inserted);
                        fragment.saveFormData();
                    }
                    i++;
                }
            }

        } catch (Exception e) {

            // No transaction is used, so an item or form failure is logged while the parent update
            // and earlier items stay written. The method still returns true.
            ExceptionManager.writeLog(this.TAG, "updateWorkflowEdicao", e);
        } finally {

            close();
        }

        return qtdInserted > 0;
    }

    /**
     * Metodo para alterar WorkflowEdicao pelo id e colocar um novo status
     *
     * @param cdWorkflowEdicao
     * @param status
     * @return
     */

    public boolean updateWorkflowEdicaoStatus(long cdWorkflowEdicao, String status) {


        // Sets only status; data_atz is not changed. getWorkflowEdicaoByCdUsuario calls this to
        // store SUSPENDED.
        int qtdInserted = 0;

        try {

            open(false);
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, status);

            String[] args = {"" + cdWorkflowEdicao};

            // Updates by primary key, so the count is 0 or 1. A count of 0 is turned into an
            // exception and then false.
            qtdInserted = database.update(TABLE_NAME, values, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);

            if (qtdInserted == 0) {
                throw new Exception("Objeto nao encontrado");
            }

        } catch (Exception e) {

            ExceptionManager.writeLog(this.TAG, "updateWorkflowEdicaoStatus", e);
        } finally {

            close();
        }

        return qtdInserted > 0;
    }

    /**
     * Metodo para alterar WorkflowEdicao pelo id e colocar um novo status
     *
     * @param cdWorkflowEdicao
     * @param status
     * @return
     */

    public boolean updateWorkflowEdicaoStatus(long cdWorkflowEdicao, String status, String msgErro) {


        // Sets status and msgErro together; a null msgErro stores NULL. data_atz is left
        // unchanged.
        int qtdInserted = 0;

        try {

            open(false);
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_MSG_ERROR, msgErro);

            String[] args = {"" + cdWorkflowEdicao};

            // Returns true only when the key matched a row.
            qtdInserted = database.update(TABLE_NAME, values, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);

            if (qtdInserted == 0) {
                throw new Exception("Objeto nao encontrado");
            }

        } catch (Exception e) {

            ExceptionManager.writeLog(this.TAG, "updateWorkflowEdicaoStatus", e);
        } finally {

            close();
        }

        return qtdInserted > 0;
    }


    public boolean updateWorkflowEdicaoMsgError(long cdWorkflowEdicao, String msgErro) {


        // Writes only msgErro and leaves status and data_atz unchanged.
        int qtdInserted = 0;

        try {

            open(false);
            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ERROR, msgErro);

            String[] args = {"" + cdWorkflowEdicao};

            // A key with no row gives 0, which is logged and returned as false.
            qtdInserted = database.update(TABLE_NAME, values, COLUMN_CD_WORKFLOW_EDICAO + " = ?", args);

            if (qtdInserted == 0) {
                throw new Exception("Objeto nao encontrado");
            }

        } catch (Exception e) {

            ExceptionManager.writeLog(this.TAG, "updateWorkflowEdicaoStatus", e);
        } finally {

            close();
        }

        return qtdInserted > 0;
    }

    /**
     * Metodo para carregar uma lista do objeto WorkflowViewObject
     *
     * @return
     */

    public List<WorkflowViewObject> getWorkflowViewObjectList(long cdUsuario) {
        // Builds one summary row per edicao of the user that has at least one active item. Each
        // row carries the active item count, a type name and the task key of an item.
        List<WorkflowViewObject> workflowViewObjectList = new ArrayList<>();

        Cursor cur = null;

        try {
            open(false);

            //Anexo ao banco de dados processDefinition para conseguir pegar o type
            attachDbToReadyOnly(WorkflowProcessDefinitionDAO.getPathFormDataDB(), "processDefinition");

            // The user id is concatenated into the SQL as a number.
            String whereClause = "WHERE " + TABLE_NAME + "." + COLUMN_CD_USUARIO + "=" + cdUsuario + " ";
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT ");
            sql.append(TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + " AS codigo" + ", ");
            sql.append(TABLE_NAME + "." + COLUMN_PROCESS_VERSION + " AS versao, ");
            sql.append(TABLE_NAME + "." + COLUMN_DCR_WORKFLOW_EDICAO + " AS nome, ");
            sql.append(TABLE_NAME + "." + COLUMN_MSG_ERROR + " AS msgError, ");
            sql.append(TABLE_NAME + "." + COLUMN_TYPE_NAME + " AS nomeTipo, ");
            sql.append("processDefinition.name AS tipo, ");
            // Counts the item rows that survive the join. For example, 3 items with 1 inactive
            // give a quantidade of 2.
            sql.append("COUNT (GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_item_edicao) AS " + "quantidade" + ", ");
            sql.append(TABLE_NAME + "." + COLUMN_DATA_ATZ + " AS data_atz, ");
            sql.append(TABLE_NAME + "." + COLUMN_STATUS + " ");

            sql.append("FROM ");
            sql.append(TABLE_NAME + " ");

            //LEFT JOIN TIPOS
            sql.append("LEFT JOIN processDefinition");
            sql.append(" ON " +
                            TABLE_NAME + "." + COLUMN_PROCESS_ID +
                            "=" +
                            "processDefinition.id" + " "
            );

            //INNER JOIN ITENS
            sql.append("INNER JOIN GIS_WORKFLOW_ITEM_EDICAO ");
            sql.append("ON " +
                            "(" + TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO +
                            "=" +
                            "GIS_WORKFLOW_ITEM_EDICAO.cd_workflow_edicao" + " "
            );
            sql.append("AND GIS_WORKFLOW_ITEM_EDICAO.ativo = " + "'S'" + ") ");

            //WHERE
            sql.append(whereClause);

            //GROUP BY
            sql.append("GROUP BY ");
            // Grouping includes the primary key, so there is one row per edicao. Columns such as
            // versao and msgError are constant inside each group.
            sql.append(TABLE_NAME + "." + COLUMN_CD_WORKFLOW_EDICAO + ", ");
            sql.append(TABLE_NAME + "." + COLUMN_DCR_WORKFLOW_EDICAO + ", ");
            sql.append("processDefinition.name, ");
            sql.append(TABLE_NAME + "." + COLUMN_STATUS + " ");

            //ORDER BY
            sql.append("ORDER BY " +
                    TABLE_NAME + "." +
                    COLUMN_DATA_ATZ +
                    " DESC");

            cur = database.rawQuery(sql.toString(), null);
            cur.moveToFirst();


            while (!cur.isAfterLast()) {
                // Uses the process name from the attached database, and falls back to the tipoNome
                // stored on the row when that name is NULL or empty.
                String tipo = cur.getString(cur.getColumnIndex("tipo"));
                if (tipo == null || tipo.equals("")) {
                    tipo = cur.getString(cur.getColumnIndex("nomeTipo"));
                }

                Long codigo = cur.getLong(cur.getColumnIndex("codigo"));
                // Runs an extra item query for every row. Any exception here, including a null
                // result, ends the loop; the rows already added are still returned.
                String tarefa = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(codigo).getTaskKey();

                workflowViewObjectList.add(
                        new WorkflowViewObject(
                                codigo,
                                cur.getLong(cur.getColumnIndex("versao")),
                                cur.getString(cur.getColumnIndex("nome")),
                                tipo,
                                cur.getInt(cur.getColumnIndex("quantidade")),
                                cur.getString(cur.getColumnIndex(COLUMN_STATUS)),
                                UtilsDAO.parseDBStringToDate(cur.getString(cur.getColumnIndex(COLUMN_DATA_ATZ))),
                                cur.getString(cur.getColumnIndex("msgError")),
                                tarefa
                        )
                );

                cur.moveToNext();
            }

        } catch (Exception e) {
            // The error is logged and swallowed, so the detach and close below still run.
            ExceptionManager.writeLog(this.TAG, "getWorkflowViewObject", e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Runs after the try block on both the normal and the caught path, detaching the extra
        // database before the connection is closed.
        detachDb("processDefinition");
        close();
        return workflowViewObjectList;
    }

    public String getFirstTaskKey(Long cdWOrkflowEdicao) {
        // Uses a new WorkflowItemEdicaoDAO instance rather than the shared
        // Database.TABLE_WORKFLOW_ITEM_EDICAO.
        WorkflowItemEdicaoDAO workflowItemEdicaoDAO = new WorkflowItemEdicaoDAO();
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowItemEdicaoDAO.getWorkflowItemEdicaoByCdWorkflowEdicao(cdWOrkflowEdicao, false);

        // Returns the taskKey of the first item in the list the DAO returns, or null when the
        // edicao has no items.
        if (workflowItemEdicaoList.size() > 0) {
            return workflowItemEdicaoList.get(0).getTaskKey();
        } else {
            return null;
        }
    }

}
