// Stand-in for the ArcGIS Runtime SDK class RouteTaskInfo, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.Collections;
import java.util.List;

/** The stand-in's networks have one travel mode, which is the default. */
public final class RouteTaskInfo {

    private final TravelMode travelMode;

    RouteTaskInfo(TravelMode travelMode) {
        this.travelMode = travelMode;
    }

    public String getDefaultTravelModeName() {
        return travelMode.getName();
    }

    /**
     * The SDK returns every travel mode the network dataset defines; this list always holds just
     * one.
     */
    public List<TravelMode> getTravelModes() {
        return Collections.singletonList(travelMode);
    }
}
