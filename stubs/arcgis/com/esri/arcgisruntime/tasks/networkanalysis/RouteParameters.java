// Stand-in for the ArcGIS Runtime SDK class RouteParameters, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.ArrayList;
import java.util.List;

public final class RouteParameters {

    final List<Stop> stops = new ArrayList<>();
    final List<PolygonBarrier> polygonBarriers = new ArrayList<>();
    final List<PolylineBarrier> polylineBarriers = new ArrayList<>();
    boolean returnDirections;
    TravelMode travelMode;

    RouteParameters(TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    public void setStops(Iterable<Stop> stops) {
        this.stops.clear();
        for (Stop stop : stops) this.stops.add(stop);
    }

    public void clearStops() {
        stops.clear();
    }

    public void setPolygonBarriers(Iterable<PolygonBarrier> barriers) {
        polygonBarriers.clear();
        for (PolygonBarrier barrier : barriers) polygonBarriers.add(barrier);
    }

    public void clearPolygonBarriers() {
        polygonBarriers.clear();
    }

    public void setPolylineBarriers(Iterable<PolylineBarrier> barriers) {
        polylineBarriers.clear();
        for (PolylineBarrier barrier : barriers) polylineBarriers.add(barrier);
    }

    public void clearPolylineBarriers() {
        polylineBarriers.clear();
    }

    public void setReturnDirections(boolean returnDirections) {
        this.returnDirections = returnDirections;
    }

    public void setTravelMode(TravelMode travelMode) {
        this.travelMode = travelMode;
    }
}
