// Stand-in for the ArcGIS Runtime SDK class CompositeSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class CompositeSymbol extends Symbol {

    private final List<Symbol> symbols;

    public CompositeSymbol(List<Symbol> symbols) {
        this.symbols = new ArrayList<>(symbols);
    }

    @Override
    JSONObject toJsonObject() throws JSONException {
        JSONArray array = new JSONArray();
        for (Symbol s : symbols) array.put(s.toJsonObject());
        return new JSONObject().put("type", "composite").put("symbols", array);
    }

    static CompositeSymbol fromJsonObject(JSONObject o) throws JSONException {
        JSONArray array = o.getJSONArray("symbols");
        List<Symbol> symbols = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) symbols.add(Symbol.fromJsonObject(array.getJSONObject(i)));
        return new CompositeSymbol(symbols);
    }

    @Override
    void drawSwatch(Canvas canvas, RectF area) {
        for (Symbol s : symbols) s.drawSwatch(canvas, area);
    }
}
