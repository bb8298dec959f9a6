/*
 * Contract for creating, dropping and naming a table and its DDL.
 */
package br.evvotec.gisagri.dao;

import android.database.sqlite.SQLiteDatabase;

public interface ITable {

	void create(SQLiteDatabase db);

	void drop(SQLiteDatabase db);

	String getTableName();

	String getCreateTable();
}
