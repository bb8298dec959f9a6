/*
 * Stores answers to questions for a workflow edit item in a SQLite table and reads them back.
 * create runs the DDL and keeps the handle it was given; the other data methods call open before
 * their SQL and close in a finally block. insertOrUpdateWorkflowResposta picks update or insert
 * from the object's key and writes that key back onto the object. Errors are logged through
 * ExceptionManager and not rethrown, so callers see -1, null or a partial list instead of an
 * exception.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class WorkflowRespostaDAO extends DAO implements ITable {

	public static final String TABLE_NAME = "GIS_WORKFLOW_RESPOSTA";
	public static final String COLUMN_CD_WORKFLOW_RESPOSTA = "cd_workflow_resposta";
	public static final String COLUMN_CD_WORKFLOW_ITEM_EDICAO = "cd_workflow_item_edicao";
	public static final String COLUMN_ID_QUESTAO = "id_questao";
	public static final String COLUMN_RESPOSTA = "resposta";

	private final String TAG = "WorkflowRespostaDAO";

	/**
	 * cd_workflow_resposta is autoincrement, so an insert that leaves it out gets a new id from
	 * SQLite.
	 */
	private final String CREATE_TABLE = " create table " + " if not exists " + TABLE_NAME + " (" + COLUMN_CD_WORKFLOW_RESPOSTA + " integer primary key autoincrement, " + " " + COLUMN_CD_WORKFLOW_ITEM_EDICAO
	        + " integer, " + " " + COLUMN_ID_QUESTAO + " text, " + " " + COLUMN_RESPOSTA + " text " + " );";

	public WorkflowRespostaDAO() {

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
	public void create(SQLiteDatabase db) {
		try {
			db.execSQL(CREATE_TABLE);
		} catch (Exception ex) {
			ExceptionManager.writeLog(getClass().getName(), "create", ex);
		} finally {
			// Runs in finally, so the handle is kept even when the CREATE statement fails.
			this.database = db;
		}

	}

	@Override
	public void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} catch (Exception ex) {
			ExceptionManager.writeLog(getClass().getName(), "drop", ex);
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Deletes the item's rows whose id_questao is in a comma list, binding each parsed id as its
	 * own parameter, e.g. "'a','b'" gives "IN (?, ?)" with args a and b.
	 */
	public void removeWorkflowRespostaAnexo(long cdWorkflowItemEdicao, String idQuestoes) {
		try {
			List<String> ids = parseIdList(idQuestoes);
			StringBuilder placeholders = new StringBuilder();
			// One "?" per parsed id, comma-separated, so the placeholder count always equals
			// ids.size().
			for (int i = 0; i < ids.size(); i++) {
				placeholders.append(i == 0 ? "?" : ", ?");
			}

			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("DELETE FROM " + TABLE_NAME + " WHERE ");
			sbQuery.append(COLUMN_ID_QUESTAO + " IN (" + placeholders.toString() + ") ");
			// The item code is a long, so it is concatenated into the SQL rather than bound.
			sbQuery.append("AND " + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = " + cdWorkflowItemEdicao + " \n");

			open(false);
			database.execSQL("" + sbQuery.toString(), ids.toArray());

		} catch (Exception ex) {
			ExceptionManager.writeLog(TAG, "removeWorkflowRespostaAnexo", ex);
		} finally {
			close();
		}
	}

	/**
	 * Splits on commas outside single quotes, drops whitespace outside quotes, and turns a doubled
	 * quote inside quotes into one, e.g. " 'a''b', c ,'' " gives [a'b, c, ""]; null gives an empty
	 * list and ",," adds nothing.
	 */
	private static List<String> parseIdList(String ids) {
		List<String> values = new ArrayList<String>();
		if (ids == null) {
			return values;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		// quoted records that the current value had quotes, so an empty quoted value '' is still
		// added.
		boolean inQuotes = false;
		for (int i = 0; i < ids.length(); i++) {
			char c = ids.charAt(i);
			if (inQuotes) {
				if (c == '\'') {
					if (i + 1 < ids.length() && ids.charAt(i + 1) == '\'') {
						current.append('\'');
						i++;
					} else {
						inQuotes = false;
					}
				} else {
					current.append(c);
				}
			} else if (c == '\'') {
				inQuotes = true;
				quoted = true;
			} else if (c == ',') {
				if (quoted || current.length() > 0) {
					values.add(current.toString());
				}
				current.setLength(0);
				quoted = false;
			} else if (!Character.isWhitespace(c)) {
				current.append(c);
			}
		}
		if (quoted || current.length() > 0) {
			values.add(current.toString());
		}
		return values;
	}

	public void removeWorkflowResposta(long cdWorkflowItemEdicao) {
		try {
			StringBuilder sbQuery = new StringBuilder();
			// Removes only the item's rows whose id_questao is the literal 'file'.
			sbQuery.append("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = " + cdWorkflowItemEdicao + " AND " + COLUMN_ID_QUESTAO + " = 'file'");

			open(false);
			database.execSQL("" + sbQuery.toString());

		} catch (Exception ex) {
			ExceptionManager.writeLog(TAG, "removeWorkflowResposta", ex);
		} finally {
			close();
		}
	}

	/**
	 * Returns the existing key after an update, the new row id after an insert, and -1 for null
	 * input or when an exception is caught.
	 */
	public long insertOrUpdateWorkflowResposta(WorkflowResposta workflowResposta) {
		long cdReturn = -1;

		if (workflowResposta == null) {
			return cdReturn;
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_WORKFLOW_ITEM_EDICAO, workflowResposta.getCdWorkflowItemEdicao());
		values.put(COLUMN_ID_QUESTAO, workflowResposta.getIdQuestao());
		values.put(COLUMN_RESPOSTA, workflowResposta.getResposta());

		try {
			open(true);
			if (workflowResposta.getCdWorkflowResposta() > 0) {
				String whereClause = COLUMN_CD_WORKFLOW_RESPOSTA + " = ?";
				String[] whereArgs = new String[] { String.valueOf(workflowResposta.getCdWorkflowResposta()) };

				database.update(TABLE_NAME, values, whereClause, whereArgs);
				// The row count from update is not checked, so the key is returned even when no
				// row matched.
				cdReturn = workflowResposta.getCdWorkflowResposta();
			} else {
				cdReturn = database.insertOrThrow(TABLE_NAME, null, values);
			}
		} catch (Exception ex) {
			ExceptionManager.writeLog(getClass().getName(), "insertOrUpdateWorkflowResposta", ex);
		} finally {
			// Writes the key back only when one was obtained; on update it is the same value.
			if (cdReturn > -1) {
				workflowResposta.setCdWorkflowResposta(cdReturn);
			}
			close();
		}

		return cdReturn;
	}

	public ArrayList<WorkflowResposta> getListaResposta(long cdWorkflowItemEdicao) {
		// An empty idQuestao adds no question filter, so all answers of the item are returned.
		return getListaResposta("", cdWorkflowItemEdicao);
	}

	public ArrayList<WorkflowResposta> getListaResposta(String idQuestao, long cdWorkflowItemEdicao) {
		ArrayList<WorkflowResposta> lista = new ArrayList<WorkflowResposta>();

		// Code 0 returns null, not an empty list, so callers must handle both.
		if (cdWorkflowItemEdicao == 0) {
			return null;

		}

		Cursor cursor = null;
		try {
			open(true);

			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("SELECT " + COLUMN_CD_WORKFLOW_RESPOSTA + ", \n");
			sbQuery.append(COLUMN_CD_WORKFLOW_ITEM_EDICAO + ", \n");
			sbQuery.append(COLUMN_ID_QUESTAO + ", \n");
			sbQuery.append(COLUMN_RESPOSTA + " \n");
			sbQuery.append("FROM " + TABLE_NAME + " \n");
			sbQuery.append("WHERE \n");

			sbQuery.append(COLUMN_CD_WORKFLOW_ITEM_EDICAO + " = " + cdWorkflowItemEdicao + " \n");

			String[] selectionArgs = null;
			// The question filter is bound as a parameter and added only for a non-null, non-empty
			// id.
			if (idQuestao != null && !idQuestao.equals("")) {
				sbQuery.append(" AND " + COLUMN_ID_QUESTAO + " = ? \n");
				selectionArgs = new String[] { idQuestao };
			}

			cursor = database.rawQuery(sbQuery.toString(), selectionArgs);

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				WorkflowResposta workflowResposta = new WorkflowResposta(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_RESPOSTA)), cursor.getLong(cursor.getColumnIndex(COLUMN_CD_WORKFLOW_ITEM_EDICAO)),
				        cursor.getString(cursor.getColumnIndex(COLUMN_ID_QUESTAO)), cursor.getString(cursor.getColumnIndex(COLUMN_RESPOSTA)), "");

				lista.add(workflowResposta);
			}
		} catch (Exception ex) {
			ExceptionManager.writeLog(getClass().getName(), "getListaResposta", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}

		// After an exception this holds the rows read before the failure, possibly none.
		return lista;
	}

}
