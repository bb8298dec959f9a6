// Stand-in for the ArcGIS Runtime SDK class Route, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import com.esri.arcgisruntime.geometry.Polyline;

import java.util.List;

/** A solved route, in the network's spatial reference: length in metres, time in minutes. */
public final class Route {

    private final Polyline routeGeometry;
    private final List<DirectionManeuver> directionManeuvers;
    private final double totalLength;
    private final double totalTime;

    Route(Polyline routeGeometry, List<DirectionManeuver> directionManeuvers, double totalLength, double totalTime) {
        this.routeGeometry = routeGeometry;
        this.directionManeuvers = directionManeuvers;
        this.totalLength = totalLength;
        this.totalTime = totalTime;
    }

    public Polyline getRouteGeometry() {
        return routeGeometry;
    }

    /** The maneuvers, when directions were asked for (else none). */
    public List<DirectionManeuver> getDirectionManeuvers() {
        return directionManeuvers;
    }

    public double getTotalLength() {
        return totalLength;
    }

    public double getTotalTime() {
        return totalTime;
    }
}
