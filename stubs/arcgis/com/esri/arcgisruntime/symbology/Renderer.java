// Stand-in for the ArcGIS Runtime SDK class Renderer, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.GeoElement;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Renderer {

    Renderer() {
    }

    abstract JSONObject toJsonObject() throws JSONException;

    public abstract Symbol getSymbol(GeoElement geoElement);

    public String toJson() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Renderer fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            if ("simple".equals(o.getString("type"))) {
                return new SimpleRenderer(Symbol.fromJsonObject(o.getJSONObject("symbol")));
            }
            if ("uniqueValue".equals(o.getString("type"))) return UniqueValueRenderer.fromJsonObject(o);
            // Only simple and uniqueValue types are read here; others, such as classBreaks, which
            // the ArcGIS Runtime reads, throw.
            throw new JSONException("unknown renderer type " + o.getString("type"));
        } catch (JSONException | RuntimeException e) {
            throw new IllegalArgumentException("invalid renderer JSON", e);
        }
    }
}
