/*
 * Stores localities (an integer code and a description) in CFG_LOCALIDADE, with create, drop,
 * clear, existence check, upsert and a name listing. Each data method opens the connection itself
 * and closes it before returning. insertUpdateLocalidade first calls checkLocalidadeExists, which
 * opens and closes its own connection, and then opens again for the write. Exceptions are logged
 * rather than thrown and show up as false or as an empty or partial result.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Localidade;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class LocalidadeDAO extends DAO implements ITable {

	public String TABLE_NAME = "CFG_LOCALIDADE";
			
	public String COLUMN_CD_LOCALIDADE = "cd_localidade";
	public String COLUMN_DCR_LOCALIDADE = "dcr_localidade";
	
		
	// Database creation SQL statement
	private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME 
			+ " (" 
			+ COLUMN_CD_LOCALIDADE 
				+ " integer primary key,  "
				+ COLUMN_DCR_LOCALIDADE + " text  " 
			+ ");";			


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
			// SQL errors are logged here rather than passed to the caller of create.
			db.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDao","create", e);
		}
		
	}

	@Override
	public void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDao","drop", e);
		}
		
	}


	/***
	 * Limpa os dados da tabela
	 * 
	 * @return True / False
	 */
	public Boolean deleteAllLocalidade() {
		try {
			open(true);
			// A null where clause deletes every row; the close in finally still runs after return
			// true.
			database.delete(TABLE_NAME, null, null);
			return true;
		} catch (SQLException e) {
			ExceptionManager.writeLog("LocalidadeDao","deleteAllLocalidade", e);
		} catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDao","deleteAllLocalidade", e);
		} finally {
			close();
		}
		
		return false;
	}	


	/**
	 * Verifica se uma Localidade já foi inserida na tabela
	 * @param pLocalidade
	 * @return True / False
	 */
	public Boolean checkLocalidadeExists(Localidade pLocalidade) {
		// Null input returns false without touching the database.
		if (pLocalidade == null)
			return false;

		Cursor cursor = null;
		try {
			open(true);
			
			String sql = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_LOCALIDADE + " = ? ";
			// The code is bound as a string parameter; selecting the constant 1 is enough because
			// only the row count matters.
			String[] args = {"" + pLocalidade.getCdLocalidade()};
			
			cursor = database.rawQuery(sql, args);
			if (cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDao","checkLocalidadeExists", e);
			return false;
		}
		finally {
			if (cursor != null)
				cursor.close();
			close();
		}			
		
		
	}

	
	/**
	 * Inseri ou atualiza uma Localidde no banco de dados
	 * @param pLocalidade
	 * @return True / False.
	 */
	public Boolean insertUpdateLocalidade(Localidade pLocalidade) {
		
		if (pLocalidade == null)
			return false;
		
		// Stays -1 when any step throws, which makes the method return false.
		long lRetorno = -1;

		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_LOCALIDADE, Long.valueOf(pLocalidade.getCdLocalidade()));
		values.put(COLUMN_DCR_LOCALIDADE, pLocalidade.getDcrLocalidade());
		
		try {
			// Chooses between update and insert. checkLocalidadeExists closes the connection, so
			// each branch reopens it.
			if (checkLocalidadeExists(pLocalidade)) {
				// se Localidade já existe no banco, faz o update

				open(true);
				
				database.beginTransaction();
				
    			String[] args = {"" + pLocalidade.getCdLocalidade()};	    			
    			// update returns the number of rows changed, which is 1 when the code's row
    			// exists.
    			lRetorno =database.update(TABLE_NAME, values, COLUMN_CD_LOCALIDADE + " = ?", args);    			
    			database.setTransactionSuccessful();
    		    database.endTransaction();

				close();
			
			} else {
				// se Localidade não existe, faz o insert
				
				open(true);
				
				database.beginTransaction();
				
				// insertOrThrow throws on a constraint failure instead of returning -1. For an
				// integer primary key the returned row id equals the code, e.g. 12 for code 12.
				lRetorno = database.insertOrThrow(TABLE_NAME, null, values);
				
    			database.setTransactionSuccessful();
    		    database.endTransaction();	
    			
				close();
			}
		} catch (SQLException e) {
			ExceptionManager.writeLog("LocalidadeDao", "insertUpdateLocalidade", e);
			// A transaction still open and never marked successful is ended here, which rolls back
			// its write, before the connection is closed.
			if (database != null && database.isOpen() && database.inTransaction())
				database.endTransaction();
			close();
		} catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDao", "insertUpdateLocalidade", e);
			if (database != null && database.isOpen() && database.inTransaction())
				database.endTransaction();
			close();
		}

		// True only when an update touched a row or the insert returned a positive id.
		if (lRetorno > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Retorna lista com todos o nome Localidades
	 * @return List<String>
	 */
	public List<String> getAllLocalidadeName() {
		Cursor cursor = null;
		List<String> listLocalidades = new ArrayList<String>();

		try {
			open(true);
			
			// There is no ORDER BY, so names come in the order SQLite returns them, and duplicate
			// descriptions are kept.
			String sqlquery = "select " + COLUMN_DCR_LOCALIDADE + " from " + TABLE_NAME + " A ";
			cursor = database.rawQuery(sqlquery, null);

			// From the before-first position moveToNext lands on the first row; on an empty table
			// isAfterLast is already true and the list stays empty.
			cursor.moveToNext();
			
			while (!cursor.isAfterLast()) {
				String lStr = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_LOCALIDADE));			
				listLocalidades.add(lStr);				
				cursor.moveToNext();
			}		
		} catch (Exception e) {
			ExceptionManager.writeLog("LocalidadeDAO","getAllLocalidadeName", e);
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}

		return listLocalidades;
	}	
	
	
}
