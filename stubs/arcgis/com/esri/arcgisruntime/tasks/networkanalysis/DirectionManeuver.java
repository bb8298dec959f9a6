// Stand-in for the ArcGIS Runtime SDK class DirectionManeuver, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Geometry;

/** A step of a route: a stretch along one road (a polyline), or the arrival (a point). */
public final class DirectionManeuver {

    private final String directionText;
    private final double length;
    private final Geometry geometry;

    DirectionManeuver(String directionText, double length, Geometry geometry) {
        this.directionText = directionText;
        this.length = length;
        this.geometry = geometry;
    }

    /** The time zone shift at arrival, in minutes: always 0, as the stand-in's networks lie in one zone. */
    public double getEstimatedArrivalTimeShift() {
        return 0;
    }

    public String getDirectionText() {
        return directionText;
    }

    /** In metres. */
    public double getLength() {
        return length;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
