// Stand-in for the ArcGIS Runtime SDK class GeodatabaseFeatureTable, written from the app's callers.
package com.esri.arcgisruntime.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of a geodatabase file (the format is at the top of Geodatabase): its schema comes from
 * its row in GDB_ServiceItems, its features from its own SQLite table, and every edit writes the file
 * and is noted in GDB_Edits for the next sync.
 */
public final class GeodatabaseFeatureTable extends ArcGISFeatureTable {

    private final Geodatabase geodatabase;
    private final String tableName;
    private final JSONObject info;
    private final List<Field> fields = new ArrayList<>();
    private final GeometryType geometryType;
    private final SpatialReference spatialReference;
    private final List<FeatureType> featureTypes = new ArrayList<>();
    private final List<FeatureTemplate> featureTemplates = new ArrayList<>();
    private String oidField = "OBJECTID";
    private String geometryField = "SHAPE";
    private final SettableListenableFuture<Void> loading = new SettableListenableFuture<>();
    private volatile LoadStatus loadStatus = LoadStatus.NOT_LOADED;

    GeodatabaseFeatureTable(Geodatabase geodatabase, String tableName, JSONObject info) throws JSONException {
        this.geodatabase = geodatabase;
        this.tableName = tableName;
        this.info = info;
        JSONArray f = info.getJSONArray("fields");
        for (int i = 0; i < f.length(); i++) {
            Field field = Field.fromJson(f.getJSONObject(i));
            fields.add(field);
            if (field.getFieldType() == Field.Type.OID) oidField = field.getName();
            if (field.getFieldType() == Field.Type.GEOMETRY) geometryField = field.getName();
        }
        String type = info.optString("geometryType", "");
        geometryType = type.isEmpty() ? null : GeometryType.valueOf(type);
        int wkid = info.optInt("wkid", 0);
        spatialReference = wkid == 0 ? null : SpatialReference.create(wkid);
        featureTemplates.addAll(templates(info.optJSONArray("templates")));
        JSONArray types = info.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            featureTypes.add(new FeatureType(fromJson(t.get("id"), getField(getTypeIdField())), t.getString("name"),
                    templates(t.optJSONArray("templates"))));
        }
    }

    private List<FeatureTemplate> templates(JSONArray array) throws JSONException {
        List<FeatureTemplate> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.getJSONObject(i);
            Map<String, Object> attributes = new LinkedHashMap<>();
            JSONObject a = t.optJSONObject("attributes");
            for (Iterator<String> keys = a == null ? Collections.<String>emptyIterator() : a.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, fromJson(a.get(key), getField(key)));
            }
            list.add(new FeatureTemplate(t.getString("name"), attributes));
        }
        return list;
    }

    /** A JSON value as the field's type holds it (numbers as Short, Integer, Long or Double; dates as calendars). */
    private static Object fromJson(Object value, Field field) {
        if (value == null || value == JSONObject.NULL) return null;
        if (!(value instanceof Number) || field == null) return value;
        Number n = (Number) value;
        switch (field.getFieldType()) {
            case SHORT: return n.shortValue();
            case INTEGER: return n.intValue();
            case OID: return n.longValue();
            case DOUBLE: return n.doubleValue();
            case DATE: return calendar(n.longValue());
            default: return value;
        }
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private SQLiteDatabase db() {
        return geodatabase.getDatabase();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    /**
     * Sets LOADED and completes the future that the done-loading listeners wait on at once,
     * reading nothing and never failing; the SDK's loadAsync loads in the background and can end
     * in FAILED_TO_LOAD with a load error.
     */
    @Override
    public void loadAsync() {
        loadStatus = LoadStatus.LOADED;
        loading.set(null);
    }

    @Override
    public void addDoneLoadingListener(Runnable listener) {
        loading.addDoneListener(listener);
    }

    @Override
    public ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters queryParameters) {
        return SettableListenableFuture.run(() -> new FeatureQueryResult(query(queryParameters)));
    }

    @Override
    public ListenableFuture<Envelope> queryExtentAsync(QueryParameters queryParameters) {
        return SettableListenableFuture.run(() -> extent(query(queryParameters)));
    }

    private static Envelope extent(List<Feature> features) {
        List<Geometry> geometries = new ArrayList<>();
        for (Feature feature : features) {
            if (feature.getGeometry() != null && !feature.getGeometry().isEmpty()) geometries.add(feature.getGeometry());
        }
        return geometries.isEmpty() ? null : GeometryEngine.combineExtents(geometries);
    }

    /**
     * Only the where clause, the geometry, the return-geometry flag and the output spatial
     * reference are read from the parameters. Unlike the SDK, the spatial test is always
     * intersects, and settings such as maximum features, result offset, object ids and order-by
     * fields have no effect.
     */
    List<Feature> query(QueryParameters parameters) {
        String where = parameters == null ? null : parameters.getWhereClause();
        Geometry filter = parameters == null ? null : parameters.getGeometry();
        if (filter != null && spatialReference != null && filter.getSpatialReference() != null
                && !spatialReference.equals(filter.getSpatialReference())) {
            filter = GeometryEngine.project(filter, spatialReference);
        }
        List<Feature> features = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT * FROM " + quote(tableName)
                + (where == null || where.trim().isEmpty() ? "" : " WHERE " + where), null)) {
            while (c.moveToNext()) {
                ArcGISFeature feature = read(c);
                Geometry geometry = feature.getGeometry();
                if (filter != null && (geometry == null || !GeometryEngine.intersects(filter, geometry))) continue;
                if (parameters != null && !parameters.isReturnGeometry()) {
                    feature.setGeometry(null);
                } else if (geometry != null && parameters != null && parameters.getOutSpatialReference() != null) {
                    feature.setGeometry(GeometryEngine.project(geometry, parameters.getOutSpatialReference()));
                }
                features.add(feature);
            }
        }
        return features;
    }

    private ArcGISFeature read(Cursor c) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (Field field : fields) {
            if (field.getFieldType() == Field.Type.GEOMETRY) continue;
            int i = c.getColumnIndex(field.getName());
            attributes.put(field.getName(), i < 0 || c.isNull(i) ? null : read(c, i, field.getFieldType()));
        }
        int g = c.getColumnIndex(geometryField);
        Geometry geometry = g < 0 || c.isNull(g) ? null : Geometry.fromJson(c.getString(g), spatialReference);
        return new ArcGISFeature(this, attributes, geometry);
    }

    private static Object read(Cursor c, int i, Field.Type type) {
        switch (type) {
            case OID: return c.getLong(i);
            case SHORT: return c.getShort(i);
            case INTEGER: return c.getInt(i);
            case DOUBLE: return c.getDouble(i);
            case DATE: return calendar(c.getLong(i));
            case BLOB:
            case RASTER: return c.getBlob(i);
            default: return c.getString(i);
        }
    }

    private ContentValues values(Feature feature) {
        ContentValues values = new ContentValues();
        for (Field field : fields) {
            String name = field.getName();
            if (field.getFieldType() == Field.Type.OID || field.getFieldType() == Field.Type.GEOMETRY
                    || !feature.getAttributes().containsKey(name)) continue;
            Object v = feature.getAttributes().get(name);
            if (v == null) values.putNull(name);
            else if (v instanceof Calendar) values.put(name, ((Calendar) v).getTimeInMillis());
            else if (v instanceof Date) values.put(name, ((Date) v).getTime());
            else if (v instanceof Double || v instanceof Float) values.put(name, ((Number) v).doubleValue());
            else if (v instanceof Number) values.put(name, ((Number) v).longValue());
            else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
            else if (v instanceof byte[]) values.put(name, (byte[]) v);
            else values.put(name, v.toString());
        }
        if (hasGeometry()) {
            Geometry geometry = feature.getGeometry();
            if (geometry != null && spatialReference != null && geometry.getSpatialReference() != null
                    && !spatialReference.equals(geometry.getSpatialReference())) {
                geometry = GeometryEngine.project(geometry, spatialReference);
            }
            values.put(geometryField, geometry == null ? null : geometry.toJson());
        }
        return values;
    }

    private long oid(Feature feature) {
        Object oid = feature.getAttributes().get(oidField);
        if (!(oid instanceof Number)) throw new IllegalArgumentException("The feature is not in the table.");
        return ((Number) oid).longValue();
    }

    @Override
    public ListenableFuture<Void> addFeatureAsync(Feature feature) {
        return SettableListenableFuture.run(() -> {
            long oid = db().insertOrThrow(quote(tableName), null, values(feature));
            feature.getAttributes().put(oidField, oid);
            geodatabase.noteEdit(tableName, oid, Geodatabase.ADD);
            return null;
        });
    }

    @Override
    public ListenableFuture<Void> updateFeatureAsync(Feature feature) {
        return SettableListenableFuture.run(() -> {
            long oid = oid(feature);
            db().update(quote(tableName), values(feature), quote(oidField) + " = ?", new String[]{String.valueOf(oid)});
            geodatabase.noteEdit(tableName, oid, Geodatabase.UPDATE);
            return null;
        });
    }

    @Override
    public ListenableFuture<Void> deleteFeatureAsync(Feature feature) {
        return SettableListenableFuture.run(() -> {
            long oid = oid(feature);
            String[] args = {String.valueOf(oid)};
            db().delete(quote(tableName), quote(oidField) + " = ?", args);
            db().delete(Geodatabase.ATTACHMENTS, "DatasetName = ? AND FeatureId = ?", new String[]{tableName, args[0]});
            geodatabase.noteEdit(tableName, oid, Geodatabase.DELETE);
            return null;
        });
    }

    @Override
    public Feature createFeature(Map<String, Object> attributes, Geometry geometry) {
        Map<String, Object> all = new LinkedHashMap<>();
        for (Field field : fields) {
            if (field.getFieldType() != Field.Type.GEOMETRY) all.put(field.getName(), null);
        }
        if (attributes != null) all.putAll(attributes);
        return new ArcGISFeature(this, all, geometry);
    }

    @Override
    public Feature createFeature(FeatureTemplate template) {
        return createFeature(template.getPrototypeAttributes(), null);
    }

    List<Attachment> fetchAttachments(ArcGISFeature feature) {
        List<Attachment> attachments = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT AttachmentId, Name FROM " + Geodatabase.ATTACHMENTS
                + " WHERE DatasetName = ? AND FeatureId = ? ORDER BY AttachmentId", new String[]{tableName, String.valueOf(oid(feature))})) {
            while (c.moveToNext()) attachments.add(new Attachment(this, c.getLong(0), c.getString(1)));
        }
        return attachments;
    }

    Attachment addAttachment(ArcGISFeature feature, byte[] data, String contentType, String name) {
        long oid = oid(feature);
        ContentValues values = new ContentValues();
        values.put("DatasetName", tableName);
        values.put("FeatureId", oid);
        values.put("Name", name);
        values.put("ContentType", contentType);
        values.put("Data", data);
        long id = db().insertOrThrow(Geodatabase.ATTACHMENTS, null, values);
        geodatabase.noteEdit(tableName, oid, Geodatabase.UPDATE);
        return new Attachment(this, id, name);
    }

    void deleteAttachment(ArcGISFeature feature, Attachment attachment) {
        db().delete(Geodatabase.ATTACHMENTS, "AttachmentId = ?", new String[]{String.valueOf(attachment.getId())});
        geodatabase.noteEdit(tableName, oid(feature), Geodatabase.UPDATE);
    }

    byte[] fetchAttachmentData(long id) {
        try (Cursor c = db().rawQuery("SELECT Data FROM " + Geodatabase.ATTACHMENTS + " WHERE AttachmentId = ?",
                new String[]{String.valueOf(id)})) {
            if (!c.moveToNext()) throw new IllegalArgumentException("No such attachment.");
            return c.getBlob(0);
        }
    }

    /** The feature's row as JSON for a sync: attributes (dates in epoch ms), Esri JSON geometry, attachments in base64. */
    JSONObject toSyncJson(long oid) throws JSONException {
        JSONObject json = new JSONObject();
        Feature feature;
        try (Cursor c = db().rawQuery("SELECT * FROM " + quote(tableName) + " WHERE " + quote(oidField) + " = ?",
                new String[]{String.valueOf(oid)})) {
            if (!c.moveToFirst()) return json;
            feature = read(c);
        }
        JSONObject attributes = new JSONObject();
        for (Map.Entry<String, Object> a : feature.getAttributes().entrySet()) {
            Object v = a.getValue();
            attributes.put(a.getKey(), v instanceof Calendar ? ((Calendar) v).getTimeInMillis()
                    : v instanceof byte[] ? Base64.encodeToString((byte[]) v, Base64.NO_WRAP) : v == null ? JSONObject.NULL : v);
        }
        json.put("attributes", attributes);
        if (feature.getGeometry() != null) json.put("geometry", new JSONObject(feature.getGeometry().toJson()));
        JSONArray attachments = new JSONArray();
        try (Cursor c = db().rawQuery("SELECT Name, ContentType, Data FROM " + Geodatabase.ATTACHMENTS
                + " WHERE DatasetName = ? AND FeatureId = ? ORDER BY AttachmentId", new String[]{tableName, String.valueOf(oid)})) {
            while (c.moveToNext()) {
                attachments.put(new JSONObject().put("name", c.getString(0)).put("contentType", c.getString(1))
                        .put("data", Base64.encodeToString(c.getBlob(2), Base64.NO_WRAP)));
            }
        }
        json.put("attachments", attachments);
        return json;
    }

    @Override
    public List<Field> getFields() {
        return fields;
    }

    @Override
    public Field getField(String fieldName) {
        for (Field field : fields) {
            if (field.getName().equalsIgnoreCase(fieldName)) return field;
        }
        return null;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @Override
    public boolean hasGeometry() {
        return geometryType != null;
    }

    @Override
    public Envelope getExtent() {
        return extent(query(null));
    }

    @Override
    public long getTotalFeatureCount() {
        try (Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + quote(tableName), null)) {
            return c.moveToNext() ? c.getLong(0) : 0;
        }
    }

    @Override
    public List<FeatureType> getFeatureTypes() {
        return featureTypes;
    }

    @Override
    public List<FeatureTemplate> getFeatureTemplates() {
        return featureTemplates;
    }

    @Override
    public ArcGISFeatureLayerInfo getLayerInfo() {
        return ArcGISFeatureLayerInfo.fromJson(info.toString());
    }

    @Override
    public String getTypeIdField() {
        return info.optString("typeIdField", "");
    }

    @Override
    public boolean hasAttachments() {
        return info.optBoolean("hasAttachments", false);
    }

    @Override
    public long getServiceLayerId() {
        return info.optLong("id", 0);
    }
}
