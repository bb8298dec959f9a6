// Stand-in for the ArcGIS Runtime SDK class QueryParameters, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;

/** What a feature table query asks for; the getters serve the stand-in's tables and layers. */
public final class QueryParameters {

    /**
     * Only INTERSECTS exists in this stub, unlike the ArcGIS Runtime enum, which also offers
     * relations such as CONTAINS, WITHIN and TOUCHES.
     */
    public enum SpatialRelationship {
        INTERSECTS
    }

    private String whereClause;
    private Geometry geometry;
    private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
    private boolean returnGeometry = true;
    private SpatialReference outSpatialReference;

    public QueryParameters() {
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
        this.spatialRelationship = spatialRelationship;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }

    public void setOutSpatialReference(SpatialReference sr) {
        this.outSpatialReference = sr;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }
}
