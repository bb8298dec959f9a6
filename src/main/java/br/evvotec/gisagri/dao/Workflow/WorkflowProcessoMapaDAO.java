/*
 * Stores the links between workflow process keys and map ids, each with a filter text, in one
 * SQLite table, and answers lookups and existence checks on them. Each lookup, insert and delete
 * method opens the connection itself and closes it in finally. Most writes run inside a
 * transaction that commits only when setTransactionSuccessful is reached.
 * associateWorkflowProcessosMapa replaces the rows of one map by a delete followed by one insert
 * per process, while insertUpdateRelWorkflowProcessoMapa replaces the whole table from a JSON
 * array in a single transaction. Errors are logged through ExceptionManager and reported as empty
 * lists, -1 or false.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowProcesso;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessoMapa;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe DAO para gerenciar funcionalidades de persistência com a tabela: GIS_WORKFLOW_PROCESSO_MAPA
 */
public class WorkflowProcessoMapaDAO extends DAO implements ITable {

    private final String TAG = "WorkflowProcessoMapaDAO";
    public final String TABLE_NAME = "GIS_WORKFLOW_PROCESSO_MAPA";
    public final String COLUMN_CD_WORKFLOW_PROCESSO_MAPA = "cd_workflow_proc_mapa";
    public final String COLUMN_ID_WORKFLOW_MAPA = "id_workflow_mapa";
    public final String COLUMN_PROCESS_KEY = "process_key";
    public final String COLUMN_FILTER = "filter";

    /**
     * cd_workflow_proc_mapa is the autoincrement key; id_workflow_mapa is declared integer, but
     * the readers fetch it with getString and the writers pass it as a String.
     */
    private final String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " (" + COLUMN_CD_WORKFLOW_PROCESSO_MAPA + " integer primary key autoincrement,  " + COLUMN_ID_WORKFLOW_MAPA + " integer,  " + COLUMN_PROCESS_KEY + " text,  " + COLUMN_FILTER + " text  );";

    /**
     * Cria a tabela
     */
    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "create", ex);
        } finally {
            // The passed database is kept in finally, so it is stored even when the statement
            // fails.
            this.database = database;
        }
    }

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "drop", ex);
        }
    }

    /**
     * Procura pelo valor {@param processKey}
     *
     * @param processKey
     * @return lista de objetos {@link WorkflowProcessoMapa}
     */
    public List<WorkflowProcessoMapa> getWorkflowProcessoMapaByProcessKey(String processKey) {

        List<WorkflowProcessoMapa> listAll = new LinkedList<WorkflowProcessoMapa>();

        Cursor cursor = null;
        try {
            open(false);

            String[] selectionArgs = new String[]{processKey};

            String selection = COLUMN_PROCESS_KEY + " = ?";

            cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            // An empty result leaves the cursor after the last row, so the loop is skipped and the
            // empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The constructor takes key, process key, map id, filter, which differs from the
                // column order in the table.
                listAll.add(new WorkflowProcessoMapa(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_PROCESSO_MAPA)), cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_KEY)), cursor.getString(cursor.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)), cursor.getString(cursor.getColumnIndex(COLUMN_FILTER))));
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowProcessoMapaByProcessKey", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return listAll;
    }

    /**
     * Procura pelo valor {@param processKey}, filtrando opcionalmente pelo prefixo {@param processDefinInt}
     *
     * @param processKey
     * @param processDefinInt
     * @return lista de objetos {@link WorkflowProcessoMapa}
     */
    public List<WorkflowProcessoMapa> getWorkflowProcessoMapaByProcessKey(String processKey, long processDefinInt) {
        List<WorkflowProcessoMapa> listAll = new LinkedList<WorkflowProcessoMapa>();
        Cursor cursor = null;
        try {
            open(false);
            String[] selectionArgs = new String[]{processKey};

            // The inner join keeps only rows whose map id also exists in the WorkflowMapaDAO
            // table, so a link to a missing map is not returned even when its process key matches.
            String sql = new StringBuilder()
                    .append(" Select ")
                    .append(TABLE_NAME).append(".").append(COLUMN_CD_WORKFLOW_PROCESSO_MAPA).append(",                ")
                    .append(TABLE_NAME).append(".").append(COLUMN_ID_WORKFLOW_MAPA).append(",                ")
                    .append(TABLE_NAME).append(".").append(COLUMN_PROCESS_KEY).append(",                ")
                    .append(TABLE_NAME).append(".").append(COLUMN_FILTER)
                    .append("                   from ").append(TABLE_NAME)
                    .append("           inner join ").append(WorkflowMapaDAO.TABLE_NAME)
                    .append("               on (").append(WorkflowMapaDAO.TABLE_NAME).append(".").append(WorkflowMapaDAO.COLUMN_ID_WORKFLOW_MAPA)
                    .append("                    = ").append(TABLE_NAME).append(".").append(COLUMN_ID_WORKFLOW_MAPA).append(")")
                    .append("                where ").append(TABLE_NAME).append(".").append(COLUMN_PROCESS_KEY).append(" = ? ")
                    .toString();

            // The '_' is escaped so it matches only a literal underscore, so 12 yields like '12\_%',
            // which matches only map ids that start with 12 followed by an underscore.
            if (processDefinInt > 0) {
                // The id is appended as text rather than bound; as a long it holds only digits and
                // a sign. Zero or a negative value skips this clause, giving the same rows as the
                // join alone.
                String andIdMapaLocalLike = new StringBuilder()
                        .append(" and ")
                        .append(WorkflowMapaDAO.TABLE_NAME).append(".").append(WorkflowMapaDAO.COLUMN_ID_WORKFLOW_MAPA)
                        .append(" like '").append(processDefinInt).append("\\_%' escape '\\' ")
                        .toString();

                sql += andIdMapaLocalLike;
            }

            cursor = database.rawQuery(sql, selectionArgs);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                listAll.add(new WorkflowProcessoMapa(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_PROCESSO_MAPA)), cursor.getString(cursor.getColumnIndex(COLUMN_PROCESS_KEY)), cursor.getString(cursor.getColumnIndex(COLUMN_ID_WORKFLOW_MAPA)), cursor.getString(cursor.getColumnIndex(COLUMN_FILTER))));
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "getWorkflowProcessoMapaByProcessKey", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return listAll;
    }

    /**
     * Insere o objeto {@param workflowProcessoMapa} na tabela {@param TABLE_NAME}
     *
     * @param workflowProcessoMapa
     * @return o id do novo objeto
     */
    public long insertWorkflowProcessoMapa(WorkflowProcessoMapa workflowProcessoMapa) {
        long idReturn = -1;

        try {
            ContentValues contentValues = new ContentValues();

            // An id above zero is written explicitly; zero or less leaves the column out, so
            // SQLite assigns the next autoincrement value.
            if (workflowProcessoMapa.getCdWorkflowProcMapa() > 0) {
                contentValues.put(COLUMN_CD_WORKFLOW_PROCESSO_MAPA, workflowProcessoMapa.getCdWorkflowProcMapa());
            }
            contentValues.put(COLUMN_PROCESS_KEY, workflowProcessoMapa.getProcessKey());
            contentValues.put(COLUMN_ID_WORKFLOW_MAPA, workflowProcessoMapa.getIdWorkflowMapa());
            contentValues.put(COLUMN_FILTER, workflowProcessoMapa.getFilter());

            open(false);
            database.beginTransaction();

            // insertOrThrow throws on failure, so idReturn stays -1, the transaction rolls back
            // and the object's id is left unchanged.
            idReturn = database.insertOrThrow(TABLE_NAME, null, contentValues);
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "insertWorkflowProcessoMapa", ex);
        } finally {

            if (idReturn > -1) {
                // On success the new row id is copied back into the passed object, so a later
                // deleteWorkflowProcessoMapa on that object finds the row.
                workflowProcessoMapa.setCdWorkflowProcMapa(idReturn);
            }
            database.endTransaction();
            close();
        }

        return idReturn;
    }

    /**
     * Deleta a tabela {@param TABLE_NAME} por {@param cdWorkflowProcMapa}
     *
     * @param workflowProcessoMapa
     * @return true se deleteu o objeto
     */
    public boolean deleteWorkflowProcessoMapa(WorkflowProcessoMapa workflowProcessoMapa) {
        try {

            // The long id is turned into a string for the bound argument; for example, 7 becomes
            // "7".
            String[] whereArgs = new String[]{"" + workflowProcessoMapa.getCdWorkflowProcMapa()};

            open(false);
            database.beginTransaction();

            // A delete of zero rows is turned into an exception, so the method reports false when
            // no row has that id.
            if (database.delete(TABLE_NAME, COLUMN_CD_WORKFLOW_PROCESSO_MAPA + " = ?", whereArgs) == 0)
                throw new Exception("Objeto n\u00e3o encontrado");

            database.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "deleteWorkflowProcessoMapa", ex);
            return false;
        } finally {
            database.endTransaction();
            close();
        }
    }

    /**
     * Deleta a tabela {@param TABLE_NAME} por {@param idWorkflowMapa}
     *
     * @param idWorkflowMapa
     * @return true se a exclusão ocorreu sem erros.
     */
    public boolean deleteWorkflowProcessoMapaByIdWorkflowMapa(String idWorkflowMapa) {
        try {
            String[] whereArgs = new String[]{"" + idWorkflowMapa};

            open(false);
            database.beginTransaction();

            // Unlike deleteWorkflowProcessoMapa, the count is ignored, so a map with no rows still
            // returns true.
            database.delete(TABLE_NAME, COLUMN_ID_WORKFLOW_MAPA + " = ?", whereArgs);

            database.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ExceptionManager.writeLog(TAG, "deleteWorkflowProcessoMapa", ex);
            return false;
        } finally {
            database.endTransaction();
            close();
        }
    }

    /**
     * Associa a lista de objetos {@link WorkflowProcesso} ao id do mapa {@param idWorkflowMapa}
     *
     * @param idWorkflowMapa
     * @param listProcessoMapa
     */
    public void associateWorkflowProcessosMapa(String idWorkflowMapa, List<WorkflowProcesso> listProcessoMapa) {
        if (idWorkflowMapa == null) {
            return;
        }

        // The delete and each insert open, commit and close separately. If an insert fails, the
        // old rows are already gone and the links inserted before it remain. An empty list just
        // clears the map's links.
        deleteWorkflowProcessoMapaByIdWorkflowMapa(idWorkflowMapa);

        for (WorkflowProcesso processo : listProcessoMapa) {
            // Only the process key, the map id and the filter are taken from each process.
            insertWorkflowProcessoMapa(new WorkflowProcessoMapa(processo.getProcessKey(), idWorkflowMapa, processo.getFilter()));
        }
    }

    /**
     * Insere os dados em GIS_WORKFLOW_PROCESSO_MAPA
     *
     * @param arrayRel
     */
    public void insertUpdateRelWorkflowProcessoMapa(JSONArray arrayRel) {
        if (arrayRel == null) {
            // A null array returns before the table is opened, so the existing rows stay.
            return;
        }

        try {
            open(false);
            database.beginTransaction();
            // Every existing row is removed inside the same transaction as the inserts. The table
            // therefore ends up holding exactly the array's rows, or the old rows if any step
            // fails. An empty array commits an empty table.
            database.delete(TABLE_NAME, null, null);
            for (int i = 0; i < arrayRel.length(); i++) {
                JSONObject obj = arrayRel.getJSONObject(i);
                // getString throws when a key is missing, which ends the loop. The transaction
                // is then rolled back, so the previous rows stay in the table.
                String processKey = obj.getString("PROCESS_KEY");
                String idWorkflowMapaGerado = obj.getString("ID_WORKFLOW_MAPA_GERADO");
                String filter = obj.getString("MAP_FILTER");

                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_PROCESS_KEY, processKey);
                contentValues.put(COLUMN_ID_WORKFLOW_MAPA, idWorkflowMapaGerado);
                contentValues.put(COLUMN_FILTER, filter);
                // No id column is set, so each row gets a new autoincrement key and earlier keys
                // are not kept.
                database.insertOrThrow(TABLE_NAME, null, contentValues);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "insertUpdateRelCuboMapa", e);
        } finally {
            database.endTransaction();
            close();
        }
    }

    public Boolean deleteAll() {
        try {
            // Runs without a transaction; true means the delete ran, not that rows existed, and
            // any error returns false after close.
            open(true);

            this.database.delete(TABLE_NAME, null, null);
            return true;
        } catch (SQLException ex) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "deleteAllRelCuboMapa", ex);
        } catch (Exception ex) {
            ExceptionManager.writeLog("RelMapaCubosDAO", "deleteAllRelCuboMapa", ex);
        } finally {
            close();
        }
        return false;
    }

    /**
     * Verifica se existe Mapas associados ao processKey informado
     *
     * @param processKey
     */
    public boolean checkHasMapAssociation(String processKey) {
        boolean isAssociated = false;

        // count(1) yields exactly one row, with 0 when no link has that process key.
        String sql = String.format("select count(1) as result from %s where %s = ?", TABLE_NAME, COLUMN_PROCESS_KEY);

        Cursor cursor = null;
        try {
            open(true);

            cursor = database.rawQuery(sql, new String[]{processKey});
            // A fresh cursor sits before the first row, so isAfterLast is false when the count row
            // exists; moveToFirst then positions on it for getInt(0).
            if (cursor != null && !cursor.isAfterLast()) {
                cursor.moveToFirst();

                // Any positive count means at least one link; for example, 3 matching rows give 3
                // and true.
                if (cursor.getInt(0) > 0) {
                    isAssociated = true;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "checkProcessoMapaAssociation", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return isAssociated;
    }

    /**
     * Verifica se o processKey informado está associado ao mapa informado
     *
     * @param processKey
     * @param idWorkflowMapa
     */
    public boolean checkProcessoMapaAssociation(String processKey, String idWorkflowMapa) {
        boolean isAssociated = false;

        // Both the process key and the map id must match; an error during the query returns false.
        String sql = String.format("select count(1) as result from %s where %s = ? and %s = ?", TABLE_NAME, COLUMN_PROCESS_KEY, COLUMN_ID_WORKFLOW_MAPA);

        Cursor cursor = null;
        try {
            open(true);

            cursor = database.rawQuery(sql, new String[]{processKey, idWorkflowMapa});
            if (cursor != null && !cursor.isAfterLast()) {
                cursor.moveToFirst();

                if (cursor.getInt(0) > 0) {
                    isAssociated = true;
                }
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "checkProcessoMapaAssociation", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return isAssociated;
    }
}
