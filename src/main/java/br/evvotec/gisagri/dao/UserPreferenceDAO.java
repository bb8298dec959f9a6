/*
 * Stores per-user preferences as a key row in USER_PREFERENCE plus one row per value in
 * USER_PREFERENCE_VALUE, linked by the key row's generated id. The inner PreferenceValueDAO only
 * holds the value table's names and create statement, so create and drop handle both tables
 * together and every value read or write goes through this class. Inserting parses JSON into
 * UserPreference objects, writes the key row for the logged-in user, then writes its values on the
 * same open connection. Reading loads each key row of that user, then its values, before the
 * connection is closed.
 */
package br.evvotec.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.UserPreference;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Banco de dados USER_PREFERENCE
 */
public class UserPreferenceDAO extends DAO implements ITable {
    public String TABLE_NAME = "USER_PREFERENCE";
    public String COLUMN_CD_USER_PREFERENCE = "cd_user_preference";
    public String COLUMN_CD_USUARIO = "cd_usuario";


    public String COLUMN_PREFERENCE_KEY = "preference_key";

    private String CREATE_TABLE = " create table  if not exists "
            + TABLE_NAME + " ("
            + COLUMN_CD_USER_PREFERENCE + " integer primary key autoincrement,  "
            + COLUMN_CD_USUARIO + " integer,  "
            + COLUMN_PREFERENCE_KEY + " text" +
            ");";


    /**
     * A single instance per DAO, used only for the value table's name, columns and create
     * statement.
     */
    private PreferenceValueDAO preferenceValueDAO = new PreferenceValueDAO();

    @Override
    public String getCreateTable() {
        return CREATE_TABLE;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void create(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE);
            // The value table is created right after the key table; if the first statement fails,
            // the second is skipped and only the error is logged.
            database.execSQL(preferenceValueDAO.CREATE_TABLE);
        } catch (Exception e) {
            ExceptionManager.writeLog("UserPreferenceDAO", "create", e);
        }
    }

    @Override
    public void drop(SQLiteDatabase database) {
        try {
            String dropTable = "DROP TABLE IF EXISTS " + TABLE_NAME;
            database.execSQL(dropTable);
            dropTable = "DROP TABLE IF EXISTS " + preferenceValueDAO.TABLE_NAME;
            // Both tables are dropped together, the key table first.
            database.execSQL(dropTable);
        } catch (Exception e) {
            ExceptionManager.writeLog("AcaoDAO", "drop", e);
        }
    }

    public void clear() {
    }

    /**
     * Insert in the table the data of an jsonArray
     *
     * @param jsonObject jsonObject containing the jsonArray
     * @throws JSONException
     */
    public void insert(JSONObject jsonObject) throws JSONException {
        // The records are expected under the "obj" key; org.json throws JSONException if that key
        // is missing or is not an array.
        JSONArray jsonArray = jsonObject.getJSONArray("obj");
        insert(jsonArray);
    }

    /**
     * Insert in the table the data of an jsonArray
     *
     * @param jsonArray jsonArray containing the register
     * @throws JSONException
     */
    public void insert(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is parsed and inserted on its own, opening and closing the connection
            // per record. A JSONException while reading an element ends the loop, and the records
            // before it stay written.
            UserPreference userPreference = UserPreference.fromJson(jsonArray.getJSONObject(i));
            insert(userPreference);
        }
    }

    /**
     * Insert in the table an object data
     *
     * @param userPreference object to insert
     */
    public void insert(UserPreference userPreference) {

        if (userPreference == null) {
            return;
        }

        long success = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PREFERENCE_KEY, userPreference.getPreferenceKey());
        // The owner is the logged-in user, not a value taken from the preference object.
        contentValues.put(COLUMN_CD_USUARIO, GISagriApplication.getLoggedUser().getCdUsuario());

        try {
            open(true);
            success = database.insertOrThrow(TABLE_NAME, null, contentValues);
            // The generated row id becomes the preference id and is set on the object before its
            // values are written, since value rows refer to it. This must run before the close in
            // finally.
            if (success > 0) {
                userPreference.setId((int) success);
                insertPreferenceValue(userPreference);
            }
        } catch (SQLException ex) {
            ExceptionManager.writeLog("UserPreferenceDAO", "insert", ex);
        } finally {
            close();
        }
    }

    private void insertPreferenceValue(UserPreference userPreference) {
        ContentValues contentValues = new ContentValues();

        // One ContentValues is reused and cleared after each value, so each insert carries only
        // that value's pair; id 12 with values "a" and "b" gives rows (12, "a") and (12, "b").
        for (String value : userPreference.getPreferenceValues()) {

            contentValues.put(preferenceValueDAO.COLUMN_CD_USER_PREFERENCE, userPreference.getId());
            contentValues.put(preferenceValueDAO.COLUMN_PREFERENCE_VALUE, value);
            try {
                // Values are written only while the connection opened by insert is still open; a
                // failed value is logged and the loop moves on to the next.
                if (database.isOpen())
                    database.insertOrThrow(preferenceValueDAO.TABLE_NAME, null, contentValues);
            } catch (SQLException ex) {
                ExceptionManager.writeLog("UserPreferenceDAO", "insertPreferenceValue", ex);
            } finally {
                contentValues.clear();
            }
        }
    }


    /**
     * Get the preferences of the logged user, with their values
     *
     * @return List with the logged user's preferences
     */
    public List<UserPreference> getLoggedUserPreference() {
        List<UserPreference> userPreferenceList = new ArrayList<>();
        Cursor cursor = null;
        try {
            open(true);

            // The numeric user code is concatenated into the statement, so the empty argument
            // array binds nothing.
            String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_CD_USUARIO + "=" + GISagriApplication.getLoggedUser().getCdUsuario();
            cursor = database.rawQuery(sql, new String[]{});

            UserPreference userPreference;
            // From the start position moveToNext visits every row, and it does nothing on an empty
            // result.
            while (cursor.moveToNext()) {
                userPreference = new UserPreference();
                userPreference.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USER_PREFERENCE)));
                userPreference.setPreferenceKey(cursor.getString(cursor.getColumnIndex(COLUMN_PREFERENCE_KEY)));
                // Values are loaded while this method still holds the connection open;
                // getUserPreferencesValues neither opens nor closes it.
                getUserPreferencesValues(userPreference);
                userPreferenceList.add(userPreference);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("UserPreferenceDAO", "getLoggedUserPreference", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }

        return userPreferenceList;
    }

    private void getUserPreferencesValues(UserPreference userPreference) {
        // The caller must already have the connection open. With a null preference or a closed
        // connection, this returns with no values added.
        if (userPreference == null || !database.isOpen())
            return;

        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM " + preferenceValueDAO.TABLE_NAME
                    + " WHERE "
                    + preferenceValueDAO.COLUMN_CD_USER_PREFERENCE
                    + " = "
                    + userPreference.getId();

            cursor = database.rawQuery(sql, new String[]{});

            while (cursor.moveToNext()) {
                // Values are appended to the list the object already holds, in row order.
                userPreference.getPreferenceValues().add(cursor.getString(cursor.getColumnIndex(preferenceValueDAO.COLUMN_PREFERENCE_VALUE)));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("UserPreferenceDAO", "getUserPreferencesValues", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Not a DAO on its own: it holds only the value table's name, columns and create statement,
     * and its cd_user_preference column holds the id of the owning USER_PREFERENCE row.
     */
    class PreferenceValueDAO {
        public String TABLE_NAME = "USER_PREFERENCE_VALUE";
        public String COLUMN_CD_PREFERENCE_VALUE = "cd_user_preference_value";
        public String COLUMN_CD_USER_PREFERENCE = "cd_user_preference";
        public String COLUMN_PREFERENCE_VALUE = "preference_value";

        public String CREATE_TABLE = " create table  if not exists "
                + TABLE_NAME + " ("
                + COLUMN_CD_PREFERENCE_VALUE + " integer primary key autoincrement,  "
                + COLUMN_CD_USER_PREFERENCE + " integer,  "
                + COLUMN_PREFERENCE_VALUE + " text" +
                ");";
    }
}
