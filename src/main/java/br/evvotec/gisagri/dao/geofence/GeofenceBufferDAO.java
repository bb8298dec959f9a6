/*
 * Maps GeofenceBuffer objects to GEOFENCE_BUFFER rows by filling the DatabaseObject hooks: table
 * name, column declarations, ContentValues conversion, cursor reading and the primary key with its
 * values. insert gives an object a key before handing it to the inherited insert.
 */
package br.evvotec.gisagri.dao.geofence;

import android.content.ContentValues;
import android.database.Cursor;

import br.evvotec.gisagri.dao.DatabaseObject;
import br.evvotec.gisagri.dao.ITable;
import br.evvotec.gisagri.models.GeofenceBuffer;

import java.util.ArrayList;
import java.util.List;

public class GeofenceBufferDAO extends DatabaseObject<GeofenceBuffer> implements ITable {

    public String COLUMN_CD_GEOFENCE_BUFFER = "cd_geofence_buffer";
    public String COLUMN_CD_GEOFENCE = "cd_geofence";
    public String COLUMN_VALUE = "value";

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    public String getTableName() {
        return "GEOFENCE_BUFFER";
    }

    @Override
    protected String getColumnsAndTypes() {
        // The key is a plain integer primary key without autoincrement, which is why insert
        // assigns one.
        return COLUMN_CD_GEOFENCE_BUFFER + " integer  primary key, " +
                COLUMN_CD_GEOFENCE + " integer, " +
                COLUMN_VALUE + " integer";
    }

    @Override
    protected ContentValues getContentValues(GeofenceBuffer object) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_GEOFENCE_BUFFER, object.getCdGeofenceBuffer());
        cv.put(COLUMN_CD_GEOFENCE, object.getCdGeofence());
        cv.put(COLUMN_VALUE, object.getValue());
        return cv;
    }

    @Override
    protected GeofenceBuffer getFromCursor(Cursor cursor) {
        GeofenceBuffer object = new GeofenceBuffer();
        object.setCdGeofenceBuffer(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOFENCE_BUFFER)));
        object.setCdGeofence(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_GEOFENCE)));
        object.setValue(cursor.getInt(cursor.getColumnIndex(COLUMN_VALUE)));
        return object;
    }

    @Override
    protected List<String> getPrimaryKeys() {
        return new ArrayList<String>() {{
            add(COLUMN_CD_GEOFENCE_BUFFER);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(GeofenceBuffer object) {
        // One value per name in getPrimaryKeys, in the same order.
        return new String[]{String.valueOf(object.getCdGeofenceBuffer())};
    }

    @Override
    public Boolean insert(GeofenceBuffer object) {
        // A key below 1 counts as unset and becomes max(cd_geofence_buffer) plus one, e.g. 7 gives
        // 8.
        if (object.getCdGeofenceBuffer() < 1) {
            object.setCdGeofenceBuffer(max(COLUMN_CD_GEOFENCE_BUFFER)+1);
        }
        return super.insert(object);
    }
}
