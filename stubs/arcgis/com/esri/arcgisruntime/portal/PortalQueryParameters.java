// Stand-in for the ArcGIS Runtime SDK class PortalQueryParameters, written from the app's callers.
package com.esri.arcgisruntime.portal;

public final class PortalQueryParameters {

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    // A portal here never loads, so no search runs and the query is not kept.

    public PortalQueryParameters() {
    }

    public void setQuery(String query) {
    }

    public PortalQueryParameters setSortField(String sortField) {
        return this;
    }

    public PortalQueryParameters setSortOrder(SortOrder sortOrder) {
        return this;
    }
}
