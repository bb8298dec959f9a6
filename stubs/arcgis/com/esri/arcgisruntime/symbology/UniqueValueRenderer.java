// Stand-in for the ArcGIS Runtime SDK class UniqueValueRenderer, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.GeoElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One symbol per value of a field (values compared as text), the default symbol for any other value: what a
 * feature layer draws its table's feature types with (FeatureLayer.getRenderer).
 */
public final class UniqueValueRenderer extends Renderer {

    private final String fieldName;
    private final Symbol defaultSymbol;
    private final Map<String, Symbol> symbols = new LinkedHashMap<>();

    /**
     * The SDK's constructor takes a list of field names and a list of labelled UniqueValue
     * entries; here one field is given and the values come through addValue.
     */
    public UniqueValueRenderer(String fieldName, Symbol defaultSymbol) {
        this.fieldName = fieldName;
        this.defaultSymbol = defaultSymbol;
    }

    /** Features whose field holds this value are drawn with this symbol. */
    public void addValue(Object value, Symbol symbol) {
        symbols.put(String.valueOf(value), symbol);
    }

    @Override
    public Symbol getSymbol(GeoElement geoElement) {
        Symbol symbol = geoElement == null ? null : symbols.get(String.valueOf(geoElement.getAttributes().get(fieldName)));
        return symbol != null ? symbol : defaultSymbol;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<String, Symbol> e : symbols.entrySet()) values.put(e.getKey(), e.getValue().toJsonObject());
        return new JSONObject().put("type", "uniqueValue").put("field", fieldName).put("defaultSymbol", defaultSymbol.toJsonObject())
                .put("values", values);
    }

    static UniqueValueRenderer fromJsonObject(JSONObject o) throws JSONException {
        UniqueValueRenderer renderer = new UniqueValueRenderer(o.getString("field"), Symbol.fromJsonObject(o.getJSONObject("defaultSymbol")));
        JSONObject values = o.getJSONObject("values");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String value = keys.next();
            renderer.addValue(value, Symbol.fromJsonObject(values.getJSONObject(value)));
        }
        return renderer;
    }
}
