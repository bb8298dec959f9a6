// Stand-in for the ArcGIS Runtime SDK class PortalQueryResultSet, written from the app's callers.
package com.esri.arcgisruntime.portal;

import java.util.Collections;
import java.util.List;

/** The results of a portal search; never made here, as portal searches fail. */
public final class PortalQueryResultSet<T> {

    private PortalQueryResultSet() {
    }

    public List<T> getResults() {
        return Collections.emptyList();
    }
}
