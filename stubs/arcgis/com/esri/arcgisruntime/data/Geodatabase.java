// Stand-in for the ArcGIS Runtime SDK class Geodatabase, written from the app's callers.
package com.esri.arcgisruntime.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A geodatabase file. The stand-in's format is a SQLite file holding:
 * <ul>
 * <li>{@code GDB_ServiceItems(DatasetName TEXT, ItemInfo TEXT)}: a row per feature table (the app reads this
 * table itself). DatasetName is the table's SQLite table, ItemInfo its JSON: {@code {"id": the service layer id,
 * "name", "description", "defaultVisibility", "geometryType": POINT|MULTIPOINT|POLYLINE|POLYGON (none for a
 * table without geometry), "wkid", "fields": [field JSON, see Field], "typeIdField", "types": [{"id", "name",
 * "templates"}], "templates": [{"name", "attributes": {...}}], "hasAttachments"}};</li>
 * <li>a table per feature table: a column per field, named as the field; the OID field its INTEGER PRIMARY KEY,
 * the GEOMETRY field (else column SHAPE) Esri JSON text, dates epoch milliseconds;</li>
 * <li>{@code GDB_Attachments(AttachmentId INTEGER PRIMARY KEY AUTOINCREMENT, DatasetName, FeatureId, Name,
 * ContentType, Data BLOB)};</li>
 * <li>{@code GDB_Edits(DatasetName, FeatureId, Operation)}: the features added, updated or deleted since the
 * last sync ('add', 'update', 'delete').</li>
 * </ul>
 * The last two are made on load when missing. Every change is in the file itself (no write-ahead log, whose
 * files the app deletes). Loading happens at once, on the calling thread.
 */
public final class Geodatabase {

    static final String ATTACHMENTS = "GDB_Attachments";
    static final String EDITS = "GDB_Edits";
    static final String ADD = "add";
    static final String UPDATE = "update";
    static final String DELETE = "delete";

    private final String path;
    private final List<GeodatabaseFeatureTable> tables = new ArrayList<>();
    private final LoadState loadState = new LoadState();
    private SQLiteDatabase database;

    public Geodatabase(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public ArcGISRuntimeException getLoadError() {
        return loadState.error();
    }

    public void loadAsync() {
        if (!loadState.begin()) return;
        ArcGISRuntimeException error = null;
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            database.disableWriteAheadLogging();
            database.execSQL("CREATE TABLE IF NOT EXISTS " + ATTACHMENTS + " (AttachmentId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " DatasetName TEXT, FeatureId INTEGER, Name TEXT, ContentType TEXT, Data BLOB)");
            database.execSQL("CREATE TABLE IF NOT EXISTS " + EDITS + " (DatasetName TEXT, FeatureId INTEGER, Operation TEXT)");
            try (Cursor c = database.rawQuery("SELECT DatasetName, ItemInfo FROM GDB_ServiceItems WHERE DatasetName <> '' ORDER BY rowid", null)) {
                while (c.moveToNext()) {
                    tables.add(new GeodatabaseFeatureTable(this, c.getString(0), new JSONObject(c.getString(1))));
                }
            }
        } catch (Exception e) {
            tables.clear();
            if (database != null) database.close();
            error = new ArcGISRuntimeException("Geodatabase can't be opened: " + path, e);
        }
        loadState.end(error);
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    /** The feature tables, in the order of their GDB_ServiceItems rows (none until loaded). */
    public List<GeodatabaseFeatureTable> getGeodatabaseFeatureTables() {
        return Collections.unmodifiableList(tables);
    }

    SQLiteDatabase getDatabase() {
        return database;
    }

    /** Notes an edit for the next sync; a feature added and deleted before it leaves no trace. */
    synchronized void noteEdit(String table, long featureId, String operation) {
        String[] key = {table, String.valueOf(featureId)};
        String noted = null;
        try (Cursor c = database.rawQuery("SELECT Operation FROM " + EDITS + " WHERE DatasetName = ? AND FeatureId = ?", key)) {
            if (c.moveToNext()) noted = c.getString(0);
        }
        if (UPDATE.equals(operation) && noted != null) return;
        database.delete(EDITS, "DatasetName = ? AND FeatureId = ?", key);
        if (DELETE.equals(operation) && ADD.equals(noted)) return;
        ContentValues values = new ContentValues();
        values.put("DatasetName", table);
        values.put("FeatureId", featureId);
        values.put("Operation", operation);
        database.insertOrThrow(EDITS, null, values);
    }

    /**
     * The edits since the last sync of the tables with these service layer ids, for the stand-in's sync task:
     * {@code [{"id", "adds": [feature], "updates": [feature], "deletes": [object id]}]}, a feature being
     * {@code {"attributes", "geometry", "attachments": [{"name", "contentType", "data" (base64)}]}}.
     */
    public synchronized String getLocalEditsJson(List<Long> layerIds) {
        try {
            Map<String, JSONObject> layers = new LinkedHashMap<>();
            try (Cursor c = database.rawQuery("SELECT DatasetName, FeatureId, Operation FROM " + EDITS + " ORDER BY rowid", null)) {
                while (c.moveToNext()) {
                    GeodatabaseFeatureTable table = table(c.getString(0));
                    if (table == null || !layerIds.contains(table.getServiceLayerId())) continue;
                    JSONObject layer = layers.get(table.getTableName());
                    if (layer == null) {
                        layer = new JSONObject().put("id", table.getServiceLayerId()).put("adds", new JSONArray())
                                .put("updates", new JSONArray()).put("deletes", new JSONArray());
                        layers.put(table.getTableName(), layer);
                    }
                    long id = c.getLong(1);
                    String operation = c.getString(2);
                    if (DELETE.equals(operation)) layer.getJSONArray("deletes").put(id);
                    else layer.getJSONArray(ADD.equals(operation) ? "adds" : "updates").put(table.toSyncJson(id));
                }
            }
            return new JSONArray(layers.values()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the edits of the tables with these service layer ids, once a sync has sent them. */
    public synchronized void clearLocalEdits(List<Long> layerIds) {
        for (GeodatabaseFeatureTable table : tables) {
            if (layerIds.contains(table.getServiceLayerId())) {
                database.delete(EDITS, "DatasetName = ?", new String[]{table.getTableName()});
            }
        }
    }

    private GeodatabaseFeatureTable table(String name) {
        for (GeodatabaseFeatureTable table : tables) {
            if (table.getTableName().equals(name)) return table;
        }
        return null;
    }
}
