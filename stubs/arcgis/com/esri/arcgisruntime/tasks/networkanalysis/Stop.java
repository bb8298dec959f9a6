// Stand-in for the ArcGIS Runtime SDK class Stop, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Point;

public final class Stop {

    final Point point;

    public Stop(Point point) {
        this.point = point;
    }
}
