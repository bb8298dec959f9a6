// Stand-in for the ArcGIS Runtime SDK class SketchGeometryChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;

public class SketchGeometryChangedEvent {

    private final Geometry geometry;

    SketchGeometryChangedEvent(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
