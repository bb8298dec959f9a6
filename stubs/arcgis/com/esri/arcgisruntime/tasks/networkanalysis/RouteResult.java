// Stand-in for the ArcGIS Runtime SDK class RouteResult, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import java.util.Collections;
import java.util.List;

/** A solve's result: one route through all the stops, in their order. */
public final class RouteResult {

    private final Route route;

    RouteResult(Route route) {
        this.route = route;
    }

    public List<Route> getRoutes() {
        return Collections.singletonList(route);
    }
}
