/*
 * Stores groups of management units (a code and a description) in GIS_GRUPO_UNIDADE_GESTAO and
 * answers group queries joined through two association tables. insertAndAssociate writes the
 * groups, their units and each group–unit link. Each read method opens the connection, walks a
 * cursor into a list and closes both in finally; errors are logged, and the rows read so far are
 * returned. The groups come either from the logged user's unit associations or from the code set
 * in offline preferences, and getGrupoUnidadeGestaoOrdered combines both with the preference
 * groups first.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import br.evvotec.gisagri.models.AssocGrupoUnidadeGestao;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.UnidadeGestao;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GrupoUnidadeGestaoDAO extends DatabaseObject<GrupoUnidadeGestao> implements ITable {

	/**
	 * Column names are instance fields read by the schema, mapping and query builders below; the
	 * code column is the one key listed by getPrimaryKeys.
	 */
	public String COLUMN_CD_GRUPO_UNIDADE_GESTAO = "cd_grupo_unidade_gestao";
	public String COLUMN_DCR_GRUPO_UNIDADE_GESTAO = "dcr_grupo_unidade_gestao";

	@Override
	protected String getColumnsAndTypes() {
		// The code column is declared integer primary key, which matches the single key returned
		// by getPrimaryKeys and getPrimaryKeysValues.
		return COLUMN_CD_GRUPO_UNIDADE_GESTAO + " integer primary key, " + COLUMN_DCR_GRUPO_UNIDADE_GESTAO + " text ";
	}

	@Override
	public String getTableName() {
		return "GIS_GRUPO_UNIDADE_GESTAO";
	}

	@Override
	public String getCreateTable() {
		return super.getCreateTable();
	}

	@Override
	protected ContentValues getContentValues(GrupoUnidadeGestao grupoUnidadeGestao) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_GRUPO_UNIDADE_GESTAO, grupoUnidadeGestao.getCdGrupoUnidadeGestao());
		values.put(COLUMN_DCR_GRUPO_UNIDADE_GESTAO, grupoUnidadeGestao.getDcrGrupoUnidadeGestao());
		return values;
	}

	@Override
	protected GrupoUnidadeGestao getFromCursor(Cursor cursor) {
		// Columns are looked up by name, so this works both for SELECT * and for the explicit
		// two-column selects below.
		return new GrupoUnidadeGestao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GRUPO_UNIDADE_GESTAO)),
				cursor.getString(cursor.getColumnIndex(COLUMN_DCR_GRUPO_UNIDADE_GESTAO)));
	}

	@Override
	protected List<String> getPrimaryKeys() {
		return new ArrayList<String>() {{
			add(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
		}};
	}

	@Override
	protected String[] getPrimaryKeysValues(GrupoUnidadeGestao grupoUnidadeGestao) {
		// Key values are returned as strings in the same order as getPrimaryKeys, one entry for
		// the code.
		return new String[]{
			String.valueOf(grupoUnidadeGestao.getCdGrupoUnidadeGestao())
		};
	}

	/**
	 * Upserts the groups first. Only if that succeeds does it walk each group's units, upserting
	 * each unit into the unit table and then a (group code, unit code) association row. The return
	 * value depends only on the group upsert; the per-unit calls' results are not checked.
	 */
	public boolean insertAndAssociate(List<GrupoUnidadeGestao> listGrupoUnidadeGestao) {
		if (insertOrUpdateIfExists(listGrupoUnidadeGestao)) {
			for (GrupoUnidadeGestao grupoUnidadeGestao : listGrupoUnidadeGestao) {
				for (UnidadeGestao unidadeGestao : grupoUnidadeGestao.getListUnidadeGestao()) {
					// Insere na tabela
					Database.TABLE_CFG_UNIDADE_GESTAO.insertOrUpdateIfExists(unidadeGestao);
					// Cria a associacao
					AssocGrupoUnidadeGestao associtaion = new AssocGrupoUnidadeGestao(
							grupoUnidadeGestao.getCdGrupoUnidadeGestao(),
							unidadeGestao.getCdUnidadeGestao());
					// Insere na tabela
					Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.insertOrUpdateIfExists(associtaion);
				}
			}
			return true;
		}
		return false;
	}

	public ArrayList<GrupoUnidadeGestao> getGrupoUnidadeGestaoByLoggedUser() {
		// Delegates to getGrupoUnidadeGestaoByUser with the code of the application's logged user.
		return getGrupoUnidadeGestaoByUser(GISagriApplication.getLoggedUser().getCdUsuario());
	}

	/**
	 * Selects the groups whose codes are stored in the offline preferences set.
	 */
	public List<GrupoUnidadeGestao> getGrupoUnidadeGestaoByPreferences() {
		Set<String> lstGrupoUnidadeGestaoPreference = PreferenceManager.getInstance()
				.getOfflinePreferences();
		List<GrupoUnidadeGestao> listResult = new ArrayList<>();
		Cursor cursor = null;

		try {
			open(true);

			// The codes are joined into the IN list as text, e.g. the set {"3","7"} gives "WHERE
			// cd_grupo_unidade_gestao IN (3,7)". The query has no ORDER BY.
			String query = String.format(
					"SELECT * FROM %s WHERE %s IN (%s)", getTableName(),
					COLUMN_CD_GRUPO_UNIDADE_GESTAO, TextUtils.join(",", lstGrupoUnidadeGestaoPreference));
			cursor = database.rawQuery(query, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				listResult.add(getFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			ExceptionManager.writeLog(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}

		return listResult;
	}

	public List<GrupoUnidadeGestao> getGrupoUnidadeGestaoOrdered() {
		long cdUsuarioLogado = GISagriApplication.getLoggedUser().getCdUsuario();
		List<GrupoUnidadeGestao> listaGUG = new ArrayList<>();
		Set<String> listaGrupoUnidadeGestaoPreference = PreferenceManager.getInstance().getOfflinePreferences();
		int cdClienteCorrente = PreferenceManager.getInstance().getCurrentClientCode();

		Cursor cursor = null;

		try {
			open(true);
			StringBuilder sql = new StringBuilder();
			sql.append("select ").append(COLUMN_CD_GRUPO_UNIDADE_GESTAO).append(", ").append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
			sql.append(" from ").append(getTableName()).append(" where ").append(COLUMN_CD_GRUPO_UNIDADE_GESTAO).append(" in (");
			// Each code gets a trailing ", ". For {5, 9} this gives "in (5, 9, ", and the deletion
			// below removes the last comma, leaving "in (5, 9 )" once the closing parenthesis is
			// added. When the set is empty nothing is removed and the list stays "in ()".
			for (String cdGrupo : listaGrupoUnidadeGestaoPreference) {
				sql.append(cdGrupo).append(", ");
			}
			if (!listaGrupoUnidadeGestaoPreference.isEmpty()) {
				sql.deleteCharAt(sql.lastIndexOf(","));
			}
			sql.append(") order by ").append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
			cursor = database.rawQuery(sql.toString(), null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				listaGUG.add(getFromCursor(cursor));
				cursor.moveToNext();
			}

			// Move o cliente corrente para o inicio da lista
			for (GrupoUnidadeGestao grupoUnidadeGestao : listaGUG) {
				if (grupoUnidadeGestao.getCdGrupoUnidadeGestao() == cdClienteCorrente) {
					if (listaGUG.indexOf(grupoUnidadeGestao) != 0) {
						listaGUG.remove(grupoUnidadeGestao);
						listaGUG.add(0, grupoUnidadeGestao);
					}
					// Leaving the loop right after remove/add is required, because continuing a
					// for-each over a list that was just changed structurally would throw
					// ConcurrentModificationException.
					break;
				}
			}

			// The second query finds groups linked to units the user is associated with, excluding
			// the preference codes already listed, so no group appears twice.
			sql = new StringBuilder();
			sql.append("select ").append(COLUMN_CD_GRUPO_UNIDADE_GESTAO).append(", ").append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
			sql.append(" from ").append(getTableName()).append(" where ").append(COLUMN_CD_GRUPO_UNIDADE_GESTAO);
			sql.append(" in (select ").append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO);
			sql.append(" from ").append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName());
			sql.append(" where ").append(Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO);
			sql.append(" in (select ").append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO);
			sql.append(" from ").append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName());
			sql.append(" where ").append(Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO).append(" = ?)) and ");
			sql.append(COLUMN_CD_GRUPO_UNIDADE_GESTAO).append(" not in (");
			for (String cdGrupo : listaGrupoUnidadeGestaoPreference) {
				sql.append(cdGrupo).append(", ");
			}
			if (!listaGrupoUnidadeGestaoPreference.isEmpty()) {
				sql.deleteCharAt(sql.lastIndexOf(","));
			}
			sql.append(") order by ").append(COLUMN_DCR_GRUPO_UNIDADE_GESTAO);
			// The user code is bound as the only ? parameter, and these rows are appended after
			// the first query's rows.
			cursor = database.rawQuery(sql.toString(), new String[]{String.valueOf(cdUsuarioLogado)});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				listaGUG.add(getFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			ExceptionManager.writeLog(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}

		return listaGUG;
	}

	/**
	 * Resolves groups in three nested steps: the user's unit codes from the user–unit association
	 * table, then the group codes linked to those units, then the matching group rows sorted by
	 * description. A group reached through several units is listed once, because the outer query
	 * filters the group table with IN.
	 */
	public ArrayList<GrupoUnidadeGestao> getGrupoUnidadeGestaoByUser(long cdUsuario) {
		ArrayList<GrupoUnidadeGestao> listResult = new ArrayList<>();
		Cursor cursor = null;

		try {
			open();

			String query = "select " + COLUMN_CD_GRUPO_UNIDADE_GESTAO + ", "
					+ COLUMN_DCR_GRUPO_UNIDADE_GESTAO + " from " + getTableName()
					// Relacao com associacao
					+ " where " + COLUMN_CD_GRUPO_UNIDADE_GESTAO
					+ " in (select "
					+ Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_GRUPO
					+ " from "
					+ Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.getTableName()
					// Relacao com associacao
					+ " where " + Database.TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.COLUMN_CD_UNIDADE_GESTAO
					+ " in (select " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_UNIDADE_GESTAO
					// Filtro
					+ " from " + Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.getTableName() + " where "
					+ Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + " = ?" + ")) "
					// Ordenacao
					+ "ORDER BY " + COLUMN_DCR_GRUPO_UNIDADE_GESTAO;
			// The user code is passed as a bound parameter rather than concatenated into the SQL.
			cursor = database.rawQuery(query, new String[]{
					String.valueOf(cdUsuario)
			});
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				listResult.add(getFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			ExceptionManager.writeLog(getClass().getName(), "getGrupoUnidadeGestaoByUser", e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}

		return listResult;
	}
}
