/*
 * Reads workflow answer rows from GIS_WORKFLOW_RESPOSTA through the databaseWorkflow connection
 * inherited from DAOWorkflow and maps each row to a WorkflowResposta. Every query method follows
 * the same cycle: open, build the SQL, walk the cursor from the first row until it is after the
 * last, then close the cursor and the connection in finally. Answers can be fetched three ways: by
 * item edition code with an optional question id, by question id alone, or by joining edition,
 * process definition detail and item edition tables with optional process key and date filters. On
 * failure the error is logged and the rows collected so far are returned.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.DTO.WorkflowFilterDTO;
import br.evvotec.gisagri.dao.DAOWorkflow;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class GisWorkflowRespostaDAO extends DAOWorkflow implements ITable {

    private static final String TAG = "WorkflowRespostaDAO";
    /**
     * Matched against ProcessDefinitionDetail.propertyName in getRespostasByMobileTask to pick the
     * detail rows whose propertyValue is the question id to look for.
     */
    private static final String propTaskList = "event_detail_variable_name_in_mobile_tasklist";
    public static final String TABLE_NAME = "GIS_WORKFLOW_RESPOSTA";
    public static final String COLUMN_CD_WORKFLOW_RESPOSTA = "CD_WORKFLOW_RESPOSTA";
    public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "CD_WORKFLOW_ITEM_EDICAO";
    /**
     * The constant is named for the question id, and the SQL written out in this class also uses
     * the column as IS_QUESTAO, so both must stay in step.
     */
    public static final String COLUMN_ID_QUESTAO = "IS_QUESTAO";
    public static final String COLUMN_RESPOSTA = "RESPOSTA";
    public static final String COLUMN_WORKFLOW_IDENTIFICATION = "WORKFLOW_IDENTIFICATION";

    /**
     * Left empty, like drop, so nothing is created or dropped for this table through ITable.
     */
    public void create(SQLiteDatabase db) {
    }

    public void drop(SQLiteDatabase db) {

    }

    /**
     * Returns null rather than SQL text, so there is no create statement for this table.
     */
    @Override
    public String getCreateTable() {

        return null;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Runs the base open, then passes the workflow database path from PreferenceManager and
     * TABLE_NAME to attachDbToReadyOnly; every query method calls this before reading
     * databaseWorkflow, with false in getRespostasByMobileTask and true elsewhere.
     */
    @Override
    public void open(boolean readyOnly) {
        super.open(readyOnly);
        attachDbToReadyOnly(getPathFormDataDB(), TABLE_NAME);
    }

    private String getPathFormDataDB() {
        return PreferenceManager.getWorkflowDbPath();
    }

    /**
     * Exposes the inherited databaseWorkflow connection, the same one the query methods read
     * through.
     */
    public SQLiteDatabase getDatabase() {
        return databaseWorkflow;
    }

    /**
     * Delegates with an empty question id, which skips the IS_QUESTAO filter and returns every
     * answer for the item; a code of 0 yields null.
     */
    public ArrayList<WorkflowResposta> getListaResposta(long cdWorkflowItem) {
        return getListaResposta("", cdWorkflowItem);
    }

    /**
     * Builds a comma-separated list of SQL string literals for an IN clause, e.g. [A, B'C] gives
     * 'A','B''C'; an empty list gives an empty string, a null element becomes 'null', and any
     * exception, such as a null list, is printed and null returned.
     */
    private String arrayToString(List<String> list) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                if (sb.length() > 0)
                    sb.append(',');
                // Quotes are doubled so the value stays a single SQL literal
                sb.append("'").append(String.valueOf(s).replace("'", "''")).append("'");
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads answers whose question id equals the propertyValue of a process definition detail
     * flagged by propTaskList, across all editions and items; the SQL is built by concatenation
     * and an empty list comes back when nothing matches or the query fails before the first row.
     */
    public List<WorkflowResposta> getRespostasByMobileTask(WorkflowFilterDTO filters) {
        List<WorkflowResposta> respostas = new ArrayList<>();
        Cursor c = null;
        try {
            open(false);

            StringBuilder builderCount = new StringBuilder(
                    "SELECT DISTINCT * FROM GIS_WORKFLOW_EDICAO " +
                            "JOIN ProcessDefinitionDetail ON GIS_WORKFLOW_EDICAO.PROCESS_ID = ProcessDefinitionDetail.idProcessDefinition " +
                            "JOIN GIS_WORKFLOW_ITEM_EDICAO ON GIS_WORKFLOW_EDICAO.CD_WORKFLOW_EDICAO = GIS_WORKFLOW_ITEM_EDICAO.CD_WORKFLOW_EDICAO " +
                            "JOIN GIS_WORKFLOW_RESPOSTA ON GIS_WORKFLOW_RESPOSTA.IS_QUESTAO = ProcessDefinitionDetail.propertyValue AND GIS_WORKFLOW_RESPOSTA.CD_WORKFLOW_ITEM_EDICAO = GIS_WORKFLOW_ITEM_EDICAO.CD_WORKFLOW_ITEM_EDICAO " +
                            "WHERE ProcessDefinitionDetail.propertyName = '" + GisWorkflowRespostaDAO.propTaskList + "'");

            // A null filter object adds no conditions; processKey itself must not be null, or size
            // throws and the catch returns an empty list.
            if (filters!= null) {
                if (filters.processKey.size() > 0) {
                    String ids = arrayToString(filters.processKey);
                    // Excludes editions whose PROCESSKEY is in the quoted list built by
                    // arrayToString.
                    builderCount.append("AND GIS_WORKFLOW_EDICAO.PROCESSKEY NOT IN ("+ids+")");
                }

                if (filters.dateStart!= null) {
                    // The bound is formatted year-month-day and compared as text with DATA_ATZ,
                    // which orders correctly because the fields run from most to least
                    // significant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                    String dateStart = sdf.format(filters.dateStart.getTime());
                    builderCount.append(" AND GIS_WORKFLOW_EDICAO.DATA_ATZ >= '"+dateStart+"'");
                }

                if (filters.dateEnd != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String dateEnd = sdf.format(filters.dateEnd.getTime());
                    builderCount.append(" AND GIS_WORKFLOW_EDICAO.DATA_ATZ <= '"+dateEnd+"'");
                }
            }

            // Grouping by CD_WORKFLOW_RESPOSTA keeps one row per answer even when several joined
            // detail or item rows match it.
            builderCount.append(" GROUP BY CD_WORKFLOW_RESPOSTA");
            c = databaseWorkflow.rawQuery(builderCount.toString(), null);

            // On an empty result the cursor reports isAfterLast at once, so the loop is skipped
            // and the empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {

                // CD_WORKFLOW_ITEM_EDICAO appears in two joined tables, but the join condition
                // makes both copies hold the same value.
                WorkflowResposta resposta = new WorkflowResposta(
                        c.getInt(c.getColumnIndex(GisWorkflowRespostaDAO.COLUMN_CD_WORKFLOW_RESPOSTA)),
                        c.getLong(c.getColumnIndex(GisWorkflowRespostaDAO.COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        c.getString(c.getColumnIndex(GisWorkflowRespostaDAO.COLUMN_ID_QUESTAO)),
                        c.getString(c.getColumnIndex(GisWorkflowRespostaDAO.COLUMN_RESPOSTA)),
                        c.getString(c.getColumnIndex(GisWorkflowRespostaDAO.COLUMN_WORKFLOW_IDENTIFICATION)));

                respostas.add(resposta);


                c.moveToNext();
            }

            return respostas;
        } catch (Exception e) {
            ExceptionManager.writeLog("WorkflowRespostaDAO",
                    "getWorkflowEdicaoByCdWorkflowEdicao", e);
        } finally {
            // The cursor is closed before the connection, and this runs after the return inside
            // try as well.
            if (c != null) {
                c.close();
            }
            close();
        }

        return respostas;
    }

    /**
     * Answers for one item edition code, optionally narrowed to one question id; 0 returns null
     * before any database access, while other codes with no rows return an empty list.
     */
    public ArrayList<WorkflowResposta> getListaResposta(String idQuestao, long cdWorkflowItem) {
        Cursor c = null;
        ArrayList<WorkflowResposta> lista = new ArrayList<WorkflowResposta>();

        if (cdWorkflowItem == 0) {
            return null;
        }

        try {
            open(true);

            // The item code is a long, so concatenating it cannot break the SQL; the question id,
            // a string, is bound with ? instead.
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT CD_WORKFLOW_RESPOSTA, \n")
                    .append("CD_WORKFLOW_ITEM_EDICAO, \n")
                    .append("IS_QUESTAO, \n")
                    .append("RESPOSTA \n")
                    .append("FROM " + TABLE_NAME + " \n")
                    .append("WHERE \n")
                    .append(COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = " + cdWorkflowItem + " \n");

            String[] args = null;
            if (idQuestao != null && !idQuestao.equals("")) {
                builder.append(" AND " + COLUMN_ID_QUESTAO + " = ? \n");
                args = new String[]{idQuestao};
            }

            c = databaseWorkflow.rawQuery(builder.toString(), args);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // WORKFLOW_IDENTIFICATION is not selected here, so an empty string is passed for
                // it.
                WorkflowResposta wfResposta = new WorkflowResposta(
                        c.getInt(c.getColumnIndex(COLUMN_CD_WORKFLOW_RESPOSTA)),
                        c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        c.getString(c.getColumnIndex(COLUMN_ID_QUESTAO)),
                        c.getString(c.getColumnIndex(COLUMN_RESPOSTA)),
                        "");

                // A null RESPOSTA becomes an empty string so callers can read the text without a
                // null check.
                if (wfResposta.getResposta() == null) {
                    wfResposta.setResposta("");
                }

                lista.add(wfResposta);
                c.moveToNext();
            }
            return lista;

        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(),
                    "getListaResposta", e);

        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return lista;
    }

    /**
     * Answers whose IS_QUESTAO equals the given key, from every item; unlike the overload above, a
     * null RESPOSTA stays null, and a null key is bound as the text null.
     */
    public ArrayList<WorkflowResposta> getListaResposta(String processDefinitionKey) {
        Cursor c = null;
        ArrayList<WorkflowResposta> lista = new ArrayList<WorkflowResposta>();

        try {
            open(true);
            // String.format gets no arguments here, so the text passes through unchanged as long
            // as it holds no % sign.
            String sql = String
                    .format("SELECT * FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + COLUMN_ID_QUESTAO
                            +" = ?");
            c = databaseWorkflow.rawQuery(sql, new String[]{String.valueOf(processDefinitionKey)});
            c.moveToFirst();
            while (!c.isAfterLast()) {
                WorkflowResposta wfResposta = new WorkflowResposta(
                        c.getInt(c.getColumnIndex(COLUMN_CD_WORKFLOW_RESPOSTA)),
                        c.getLong(c.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
                        c.getString(c.getColumnIndex(COLUMN_ID_QUESTAO)),
                        c.getString(c.getColumnIndex(COLUMN_RESPOSTA)),
                        "");

                lista.add(wfResposta);
                c.moveToNext();
            }

            return lista;
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(),
                    "getListaResposta", e);

        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }

        return lista;
    }
}
