// Stand-in for the ArcGIS Runtime SDK class Graphic, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.HashMap;
import java.util.Map;

public final class Graphic implements GeoElement {

    private final Geometry geometry;
    private final Map<String, Object> attributes = new HashMap<>();

    public Graphic(Geometry geometry) {
        this(geometry, null, null);
    }

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, null, symbol);
    }

    public Graphic(Geometry geometry, Map<String, Object> attributes) {
        this(geometry, attributes, null);
    }

    /**
     * The symbol argument is dropped, whereas the SDK's Graphic keeps it and returns it from
     * getSymbol.
     */
    public Graphic(Geometry geometry, Map<String, Object> attributes, Symbol symbol) {
        this.geometry = geometry;
        if (attributes != null) this.attributes.putAll(attributes);
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /** Nothing is drawn, so the symbol is not kept. */
    public void setSymbol(Symbol symbol) {
    }

    public int getZIndex() {
        return 0;
    }
}
