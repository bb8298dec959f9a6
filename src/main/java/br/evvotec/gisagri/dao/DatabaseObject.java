/*
 * Generic table access built on DAO: a subclass supplies the table name, column DDL, primary-key
 * columns with their values for an entity, and the mapping to ContentValues and from a Cursor, and
 * this base turns them into CREATE and DROP, lookups, inserts, updates, deletes, counts and min or
 * max. Most public methods open the connection with foreign keys off and close it in a finally
 * block, so each call stands alone. Overloads taking closeConnection false reuse a connection the
 * caller already opened, which lets several operations share one connection. The list variants
 * open once but call the single-object forms, which open and close again for each element.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.evvotec.gisagri.models.IDatabaseEntity;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the entity one subclass maps onto one table.
 */
public abstract class DatabaseObject<T extends IDatabaseEntity> extends DAO {
    protected abstract String getTableName();
    protected abstract String getColumnsAndTypes();

    protected abstract List<String> getPrimaryKeys();
    protected abstract String[] getPrimaryKeysValues(T obj);

    protected abstract ContentValues getContentValues(T obj);
    protected abstract T getFromCursor(Cursor cursor);

    /**
     * Qualifies a column with this table's name, e.g. field "id" becomes "<table>.id".
     */
    protected String getConcactenatedField(String field) {
        return this.getTableName() + "." + field;
    }

    /**
     * Builds "k1 = ? and k2 = ?" from the key list, e.g. keys [a, b] give "a = ? and b = ?", and
     * an empty list gives an empty string; bind values must come in the same order as
     * getPrimaryKeysValues returns them. Key names must be distinct, since indexOf finds the first
     * match.
     */
    protected String getWhereClause() {
        String where = "";

        for (String key : getPrimaryKeys()){
            where += key + " = ?";

            if (getPrimaryKeys().indexOf(key) != getPrimaryKeys().size() - 1) {
                where += " and ";
            }
        }

        return where;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    protected String getCreateTable() {
        // "if not exists" leaves an existing table, and its columns, unchanged.
        return " create table  if not exists " + getTableName() + " (" + getColumnsAndTypes() + ");";
    }

    /**
     * Runs on the connection passed in rather than this object's own field; errors are logged, not
     * thrown.
     */
    public void create(SQLiteDatabase connection) {
        try {
            connection.execSQL(getCreateTable());
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "create", ex);
        }
    }

    public void drop(SQLiteDatabase connection) {
        try {
            connection.execSQL("DROP TABLE IF EXISTS " + getTableName());
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "drop", ex);
        }
    }

    public Boolean any() {
        return count() > 0;
    }

    public Boolean any(String where, String[] args) {
        return count(where, args) > 0;
    }

    public T getFirst() {
        return getFirst(true);
    }

    /**
     * With closeConnection false the caller must have opened the connection first; it is reopened
     * only if it is closed, and it stays open afterwards.
     */
    public T getFirst(Boolean closeConnection) {
        T obj = null;

        try {
            if (closeConnection || !database.isOpen()) open(false);

            String query = " SELECT * FROM " + getTableName();
            Cursor cursor = database.rawQuery(query, null);

            // An empty table gives null.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    obj = getFromCursor(cursor);
                }
            }

            if (cursor != null) cursor.close();
        } finally {
            if (closeConnection) close();
        }

        return obj;
    }

    public T getFirst(String where, String[] args) {
        return getFirst(where, args, true);
    }

    public T getFirst(String where, String[] args, Boolean closeConnection) {
        T obj = null;

        try {
            if (closeConnection || !database.isOpen()) open(false);

            // where is inserted verbatim, and args fill its "?" placeholders in order.
            String query = " SELECT * FROM " + getTableName() + " WHERE " + where;
            Cursor cursor = database.rawQuery(query, args);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    obj = getFromCursor(cursor);
                }
            }

            if (cursor != null) cursor.close();
        } finally {
            if (closeConnection) close();
        }

        return obj;
    }

    /**
     * whereValues must list primary-key values in getPrimaryKeys order.
     */
    public T get(String[] whereValues) {
        T obj = null;

        try {
            open(false);

            String query = " SELECT * FROM " + getTableName() + " WHERE " + getWhereClause();
            Cursor cursor = database.rawQuery(query, whereValues);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    obj = getFromCursor(cursor);
                }
            }

            if (cursor != null) cursor.close();
        } finally {
            close();
        }

        return obj;
    }

    public Boolean insert(T obj) {
        return insert(obj, true);
    }

    public Boolean insert(T obj, Boolean closeConnection) {
        try {
            if (closeConnection || !database.isOpen()) open(false);
            // SQLiteDatabase.insert returns -1 on failure, which maps to false here.
            return database.insert(getTableName(), null, getContentValues(obj)) != -1;
        } catch (SQLException ex) {
            Log.e("insert(" + getTableName() + ")", ex.getMessage());
            return false;
        } finally {
            if (closeConnection) close();
        }
    }

    /**
     * Returns true for any non-empty list whatever each insert returned, and false for a null or
     * empty list; each insert(obj) opens and closes on its own.
     */
    public Boolean insert(List<T> lstObj) {
        try {
            open(false);
            boolean hasResult = false;

            if (lstObj != null && lstObj.size() > 0) {
                for(T obj : lstObj) {
                    insert(obj);
                }

                hasResult = true;
            }

            return hasResult;
        } finally {
            close();
        }
    }

    public Boolean insertIfNotExists(List<T> lstObj) {
        try {
            open(false);
            boolean hasResult = false;

            if (lstObj != null && lstObj.size() > 0) {
                for(T obj : lstObj) {
                    insertIfNotExists(obj);
                }

                hasResult = true;
            }

            return hasResult;
        } finally {
            close();
        }
    }

    public Boolean insertIfNotExists(T obj) {
        // An existing row counts as success; the check and the insert each open and close the
        // connection.
        return !exists(obj) ? insert(obj) : true;
    }

    public Boolean update(T obj) {
        try {
            open(false);
            // The affected-row count is ignored, so true is returned even when no row matched;
            // only an exception gives false.
            database.update(getTableName(), getContentValues(obj), getWhereClause(), getPrimaryKeysValues(obj));
            return true;
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "update", ex);
            return false;
        } finally {
            close();
        }
    }

    /**
     * Chooses update or insert from a primary-key count, e.g. a matching key present leads to
     * update.
     */
    public Boolean insertOrUpdateIfExists(T obj) {
        if (exists(obj))
            return update(obj);
        else
            return insert(obj);
    }

    public Boolean insertOrUpdateIfExists(List<T> lstObj) {
        try {
            open(false);
            boolean hasResult = false;

            if (lstObj != null && lstObj.size() > 0) {
                for(T obj : lstObj) {
                    insertOrUpdateIfExists(obj);
                }

                hasResult = true;
            }

            return hasResult;
        } finally {
            close();
        }
    }

    public Boolean exists(T obj) {
        boolean exists = false;

        try {
            open(false);

            // COUNT(*) always yields one row, so moveToFirst and getInt need no empty check.
            Cursor cursor = database.rawQuery("SELECT COUNT(*) AS QTD FROM " + getTableName() + " where " + getWhereClause(), getPrimaryKeysValues(obj));
            cursor.moveToFirst();
            exists = cursor.getInt(cursor.getColumnIndex("QTD")) > 0;
            cursor.close();
        } finally {
            close();
        }

        return exists;
    }

    public Boolean delete(T obj) {
        return delete(obj, true);
    }

    public Boolean delete(T obj, Boolean closeConnection) {
        try {
            if (closeConnection || !database.isOpen()) open(false);

            // Returns true even if nothing matched; exceptions are not caught and propagate after
            // close.
            database.delete(getTableName(), getWhereClause(), getPrimaryKeysValues(obj));
            return true;
        } finally {
            if (closeConnection) close();
        }
    }

    public Boolean delete(List<T> lstObj) {
        try {
            open(false);
            boolean hasResult = false;

            if (lstObj != null && lstObj.size() > 0) {
                for(T obj : lstObj) {
                    delete(obj);
                }

                hasResult = true;
            }

            return hasResult;
        } finally {
            close();
        }
    }

    public Boolean deleteAll() {
        try {
            open(false);
            // A null where clause deletes every row of the table.
            database.delete(getTableName(), null, null);
            return true;
        } finally {
            close();
        }
    }

    /**
     * Unlike deleteAll(), this overload catches errors and returns false.
     */
    public Boolean deleteAll(String where, String[] whereValues) {
        try {
            open(false);
            database.delete(getTableName(), where, whereValues);
            return true;
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "deleteAll", ex);
            return false;
        } finally {
            close();
        }
    }

    public int count() {
        int count;

        try {
            open(false);

            String query = "SELECT COUNT(*) AS QTD FROM " + getTableName();
            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("QTD"));
            cursor.close();
        } finally {
            close();
        }

        return count;
    }

    public int count(String where, String[] whereValues) {
        int count;

        try {
            open(false);

            // where is inserted verbatim; whereValues fill its placeholders.
            String query = "SELECT COUNT(*) AS QTD FROM " + getTableName() + " WHERE " + where;
            Cursor cursor = database.rawQuery(query, whereValues);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("QTD"));
            cursor.close();
        } finally {
            close();
        }

        return count;
    }

    public List<T> listAll() {
        List<T> lst;

        try {
            open(false);

            String query = " SELECT * FROM " + getTableName();
            Cursor cursor = database.rawQuery(query, null);
            lst = new ArrayList<>();

            // The cursor starts before the first row, so moveToNext visits every row and an empty
            // result gives an empty list.
            while (cursor.moveToNext()) {
                T obj = getFromCursor(cursor);
                lst.add(obj);
            }

            cursor.close();
        } finally {
            close();
        }

        return lst;
    }

    public List<T> listAll(String where, String[] whereValues) {
        List<T> lst;

        try {
            open(false);

            String query = " SELECT * FROM " + getTableName() + " WHERE " + where;
            Cursor cursor = database.rawQuery(query, whereValues);
            lst = new ArrayList<>();

            while (cursor.moveToNext()) {
                T obj = getFromCursor(cursor);
                lst.add(obj);
            }

            cursor.close();
        } finally {
            close();
        }

        return lst;
    }

    public int max(String field) {
        int max;

        try {
            open(false);

            // field is concatenated into the query, so it may be any column expression.
            String query = "SELECT max(" + field + ") AS MAX_VALUE FROM " + getTableName();
            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            max = cursor.getInt(cursor.getColumnIndex("MAX_VALUE"));
            cursor.close();
        } finally {
            close();
        }

        return max;
    }

    public int min(String field) {
        int min;

        try {
            open(false);

            String query = "SELECT min(" + field + ") AS MIN_VALUE FROM " + getTableName();
            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            min = cursor.getInt(cursor.getColumnIndex("MIN_VALUE"));
            cursor.close();
        } finally {
            close();
        }

        return min;
    }
}
