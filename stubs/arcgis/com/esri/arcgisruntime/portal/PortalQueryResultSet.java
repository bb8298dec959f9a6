// Stand-in for the ArcGIS Runtime SDK class PortalQueryResultSet, written from the app's callers.
package com.esri.arcgisruntime.portal;

import java.util.List;

/** The results of a portal search. */
public final class PortalQueryResultSet<T> {

    private final List<T> results;

    PortalQueryResultSet(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }
}
