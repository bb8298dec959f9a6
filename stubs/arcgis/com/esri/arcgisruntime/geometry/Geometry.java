// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Geometry, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** Immutable geometry; equal when of the same type with the same Esri JSON. */
public abstract class Geometry {

    final SpatialReference spatialReference;

    Geometry(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    public abstract GeometryType getGeometryType();

    public abstract Envelope getExtent();

    public abstract boolean isEmpty();

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public String toJson() {
        return EsriJson.write(this);
    }

    public static Geometry fromJson(String json) {
        return EsriJson.read(json, null);
    }

    /** The given spatial reference is used when the JSON has none. */
    public static Geometry fromJson(String json, SpatialReference sr) {
        return EsriJson.read(json, sr);
    }

    /** The smallest envelope around the points; NaN bounds when there are none. */
    static Envelope extent(Iterable<Point> points, SpatialReference spatialReference) {
        double xMin = Double.NaN, yMin = Double.NaN, xMax = Double.NaN, yMax = Double.NaN;
        for (Point p : points) {
            if (Double.isNaN(xMin) || p.getX() < xMin) xMin = p.getX();
            if (Double.isNaN(yMin) || p.getY() < yMin) yMin = p.getY();
            if (Double.isNaN(xMax) || p.getX() > xMax) xMax = p.getX();
            if (Double.isNaN(yMax) || p.getY() > yMax) yMax = p.getY();
        }
        return new Envelope(xMin, yMin, xMax, yMax, spatialReference);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Geometry && o.getClass() == getClass() && toJson().equals(((Geometry) o).toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
