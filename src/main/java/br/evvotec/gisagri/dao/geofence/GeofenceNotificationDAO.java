/*
 * Maps geofence notifications to rows of the GEOFENCE_NOTIFICATION table on top of the generic
 * DatabaseObject base, which uses the column, conversion and key methods defined here. Rows are
 * keyed by feature id, geofence code and level together, and the two flags are stored as integers
 * 1 or 0. Custom queries find a lower level for the same feature and geofence, list rows not yet
 * dismissed or notified in GeofenceComparator order, prune higher levels, and mark every row
 * notified. The raw SQL methods open the database and close it in finally.
 */
package br.evvotec.gisagri.dao.geofence;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.dao.DatabaseObject;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.modules.geofence.GeofenceComparator;
import br.evvotec.gisagri.modules.geofence.GeofenceNotification;
import br.evvotec.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofenceNotificationDAO extends DatabaseObject<GeofenceNotification> implements ITable  {
    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    public String getTableName() {
        return "GEOFENCE_NOTIFICATION";
    }

    /**
     * These names are shared by the column definitions, ContentValues, cursor reads and raw SQL,
     * so a name must stay the same across all of them.
     */
    public String COLUMN_NAME = "name";
    public String COLUMN_DESCRIPTION = "description";
    public String COLUMN_ICON = "icon";
    public String COLUMN_MESSAGE = "message";
    public String COLUMN_ID_FEATURE = "id_feature";
    public String COLUMN_CD_GEOFENCE = "cd_geofence";
    public String COLUMN_TYPE = "type";
    public String COLUMN_LEVEL = "level";
    public String COLUMN_DISTANCE = "distance";
    public String COLUMN_NOTIFIED = "notified";
    public String COLUMN_DISMISSED = "dismissed";

    @Override
    protected String getColumnsAndTypes() {
        // The flag columns are integers holding the 1 or 0 written by getContentValues.
        return COLUMN_NAME + " text, " +
                COLUMN_DESCRIPTION + " text, " +
                COLUMN_ICON + " text, " +
                COLUMN_MESSAGE + " text, " +
                COLUMN_ID_FEATURE + " integer, " +
                COLUMN_CD_GEOFENCE + " integer, " +
                COLUMN_TYPE + " integer, " +
                COLUMN_LEVEL + " integer, " +
                COLUMN_DISTANCE + " integer, " +
                COLUMN_NOTIFIED + " integer, " +
                COLUMN_DISMISSED + " integer";
    }

    @Override
    protected ContentValues getContentValues(GeofenceNotification gn) {
        ContentValues v = new ContentValues();
        v.put(COLUMN_NAME, gn.getName());
        v.put(COLUMN_DESCRIPTION, gn.getDescription());
        v.put(COLUMN_ICON, gn.getIcon());
        v.put(COLUMN_MESSAGE, gn.getMessage());
        v.put(COLUMN_ID_FEATURE, gn.getIdFeature());
        v.put(COLUMN_CD_GEOFENCE, gn.getCdGeofence());
        v.put(COLUMN_TYPE, gn.getType());
        v.put(COLUMN_LEVEL, gn.getLevel());
        v.put(COLUMN_DISTANCE, gn.getDistance());
        // Booleans become 1 or 0 because the columns are integers, and getFromCursor turns only 1
        // back into true.
        v.put(COLUMN_NOTIFIED, gn.isNotified() ? 1 : 0);
        v.put(COLUMN_DISMISSED, gn.isDismissed() ? 1 : 0);
        return v;
    }

    @Override
    protected GeofenceNotification getFromCursor(Cursor cursor) {
        GeofenceNotification gn = new GeofenceNotification();
        gn.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        gn.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        gn.setIcon(cursor.getString(cursor.getColumnIndex(COLUMN_ICON)));
        gn.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE)));
        gn.setIdFeature(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_FEATURE)));
        gn.setCdGeofence(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOFENCE)));
        gn.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE)));
        gn.setLevel(cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL)));
        gn.setDistance(cursor.getInt(cursor.getColumnIndex(COLUMN_DISTANCE)));
        // Any stored value other than 1 reads as false.
        gn.setNotified(cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFIED)) == 1);
        gn.setDismissed(cursor.getInt(cursor.getColumnIndex(COLUMN_DISMISSED)) == 1);
        return gn;
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // The key is the three columns together, and getPrimaryKeysValues must list its values in
        // this same order.
        return new ArrayList<String>()
                {{
                    add(COLUMN_ID_FEATURE);
                    add(COLUMN_CD_GEOFENCE);
                    add(COLUMN_LEVEL);
                }};
    }

    @Override
    public String[] getPrimaryKeysValues(GeofenceNotification object) {

        return new String[]{
            String.valueOf(object.getIdFeature()),
            String.valueOf(object.getCdGeofence()),
            String.valueOf(object.getLevel())
        };
    }

    /**
     * Deletes each row for which more than one row with the same feature and geofence has a lower
     * level. For levels 1, 2 and 3, level 3 has two lower rows and is deleted, while level 2 has
     * one lower row and level 1 has none, so both stay. Failures are logged and not rethrown.
     */
    public void deleteHigherLevels(){
        try {
            open(false);
            database.execSQL(
                "delete from " + getTableName() + " as a " +
                    "where (select count(0) from " + getTableName() + " b " +
                        "where a." + COLUMN_ID_FEATURE + " = b." + COLUMN_ID_FEATURE + " " +
                            "and a." + COLUMN_CD_GEOFENCE + " = b." + COLUMN_CD_GEOFENCE + " " +
                            "and a." + COLUMN_LEVEL + " > b." + COLUMN_LEVEL + ")> 1");
        }catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "deleteHigherLevels", ex);
        }finally {
            // Runs after success or failure, so the database opened above is always closed.
            close();
        }
    }

    /**
     * Matches rows with the same feature and geofence and a strictly lower level than gn. No order
     * is given, so when several levels are lower, which row comes back depends on getFirst.
     */
    public GeofenceNotification getLessLevel(GeofenceNotification gn){
        return getFirst(COLUMN_ID_FEATURE + " =? and " + COLUMN_CD_GEOFENCE + " =? and " + COLUMN_LEVEL + " < ?",
                new String[] {String.valueOf(gn.getIdFeature()), String.valueOf(gn.getCdGeofence()), String.valueOf(gn.getLevel())}, false);
    }

    public List<GeofenceNotification> getNotDismissed(){
         // The query sets no order, so the rows whose dismissed flag is 0 are sorted in memory
         // with GeofenceComparator.
         List<GeofenceNotification> list = listAll(COLUMN_DISMISSED + " =?", new String[] { "0" });
         Collections.sort(list, new GeofenceComparator());
         return list;
    }

    public List<GeofenceNotification> getNotNotified(){
        // Same as getNotDismissed, but filters on the notified flag.
        List<GeofenceNotification> list = listAll(COLUMN_NOTIFIED + " =?", new String[] { "0" });
        Collections.sort(list, new GeofenceComparator());
        return list;
    }

    public void setAllNotified() {
        try {
            open(false);
            // With no where clause, every row is marked notified, including rows that are already
            // notified or dismissed.
            database.execSQL("update " + getTableName() + " set " + COLUMN_NOTIFIED + "=1");
        }catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "setAllNotified", ex);
        }finally {
            close();
        }
    }
}
