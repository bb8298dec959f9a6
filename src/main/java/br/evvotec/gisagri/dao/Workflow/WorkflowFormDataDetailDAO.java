/*
 * Holds the table and column names of formDataDetail, the per-field name/value property table that
 * WorkflowFormDataDAO queries by idFormData and propertyValue; its ITable hooks create and drop
 * nothing and return empty create text.
 */
package br.evvotec.gisagri.dao.Workflow;

import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.DAO;
import br.evvotec.gisagri.dao.ITable;

public class WorkflowFormDataDetailDAO extends DAO implements ITable {

    public static String TABLE_NAME = "formDataDetail";
    public static String COLUMN_ID = "id";
    public static String COLUMN_ID_FORM_DATA = "idFormData";
    public static String COLUMN_PROPERTY_NAME = "propertyName";
    public static String COLUMN_PROPERTY_VALUE = "propertyValue";

    public void create(SQLiteDatabase db) {
    }

    public void drop(SQLiteDatabase db) {

    }

    public String getCreateTable() {
        return "";
    }

    public String getTableName() {
        return TABLE_NAME;
    }
}
