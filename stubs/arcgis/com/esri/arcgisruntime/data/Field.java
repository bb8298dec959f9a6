// Stand-in for the ArcGIS Runtime SDK class Field, written from the app's callers.
package com.esri.arcgisruntime.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table's field, read from its JSON in the geodatabase (see Geodatabase), which toJson gives back:
 * {@code {"name", "alias", "type": a Field.Type name, "length", "editable", "nullable",
 * "domain"?: {"type": "codedValue", "name", "codedValues": [{"name", "code"}]} | {"type": "range", "name"},
 * "range"?: {"minValue", "maxValue"}}} (a range domain's bounds at the top level, epoch ms for dates).
 */
public final class Field {

    /**
     * The enum lacks the SDK's FLOAT and GLOBALID field types, so a field JSON naming either makes
     * Type.valueOf throw IllegalArgumentException where the SDK would read the field.
     */
    public enum Type {
        BLOB,
        DATE,
        DOUBLE,
        GEOMETRY,
        GUID,
        INTEGER,
        OID,
        RASTER,
        SHORT,
        TEXT,
        XML
    }

    private final JSONObject json;
    private final Type type;
    private final Domain domain;

    private Field(JSONObject json) throws JSONException {
        this.json = json;
        this.type = Type.valueOf(json.getString("type"));
        JSONObject d = json.optJSONObject("domain");
        if (d == null) {
            domain = null;
        } else if ("codedValue".equals(d.optString("type"))) {
            List<CodedValue> values = new ArrayList<>();
            JSONArray coded = d.getJSONArray("codedValues");
            for (int i = 0; i < coded.length(); i++) {
                values.add(new CodedValue(coded.getJSONObject(i).getString("name")));
            }
            domain = new CodedValueDomain(values);
        } else {
            domain = new RangeDomain();
        }
    }

    static Field fromJson(JSONObject json) throws JSONException {
        return new Field(json);
    }

    public String toJson() {
        return json.toString();
    }

    public String getName() {
        return json.optString("name");
    }

    public String getAlias() {
        return json.optString("alias", getName());
    }

    public Type getFieldType() {
        return type;
    }

    public Domain getDomain() {
        return domain;
    }

    public int getLength() {
        return json.optInt("length", 0);
    }

    public boolean isEditable() {
        return json.optBoolean("editable", type != Type.OID && type != Type.GEOMETRY);
    }

    public boolean isNullable() {
        return json.optBoolean("nullable", true);
    }
}
