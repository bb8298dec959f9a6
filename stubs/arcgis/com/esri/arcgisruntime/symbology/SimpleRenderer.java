// Stand-in for the ArcGIS Runtime SDK class SimpleRenderer, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.mapping.GeoElement;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleRenderer extends Renderer {

    private final Symbol symbol;

    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    @Override
    public Symbol getSymbol(GeoElement geoElement) {
        return symbol;
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("type", "simple").put("symbol", symbol.toJsonObject());
    }
}
