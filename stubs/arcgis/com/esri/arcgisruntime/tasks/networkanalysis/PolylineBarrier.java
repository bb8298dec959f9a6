// Stand-in for the ArcGIS Runtime SDK class PolylineBarrier, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Polyline;

/** A line the route may not cross: every road stretch touching it is closed. */
public final class PolylineBarrier {

    final Polyline polyline;

    public PolylineBarrier(Polyline polyline) {
        this.polyline = polyline;
    }
}
