// Stand-in for the ArcGIS Runtime SDK class PolygonBarrier, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Polygon;

/** An area the route may not cross: every road stretch touching it is closed. */
public final class PolygonBarrier {

    final Polygon polygon;

    public PolygonBarrier(Polygon polygon) {
        this.polygon = polygon;
    }
}
