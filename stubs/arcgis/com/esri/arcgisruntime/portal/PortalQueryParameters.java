// Stand-in for the ArcGIS Runtime SDK class PortalQueryParameters, written from the app's callers.
package com.esri.arcgisruntime.portal;

public final class PortalQueryParameters {

    public enum SortOrder {
        ASCENDING,
        DESCENDING
    }

    String query = "";
    String sortField = "";
    SortOrder sortOrder = SortOrder.ASCENDING;

    public PortalQueryParameters() {
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public PortalQueryParameters setSortField(String sortField) {
        this.sortField = sortField;
        return this;
    }

    public PortalQueryParameters setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }
}
