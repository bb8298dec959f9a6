// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Point, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.Objects;

public final class Point extends Geometry {

    private final double x;
    private final double y;
    private final double z;

    public Point(double x, double y) {
        this(x, y, Double.NaN, null);
    }

    public Point(double x, double y, SpatialReference spatialReference) {
        this(x, y, Double.NaN, spatialReference);
    }

    /** z is NaN when the point has none. */
    public Point(double x, double y, double z, SpatialReference spatialReference) {
        super(spatialReference);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Package-private here, while in the SDK hasZ is public on Geometry.
     */
    boolean hasZ() {
        return !Double.isNaN(z);
    }

    /** The same coordinates in the given spatial reference (no projection). */
    Point in(SpatialReference sr) {
        return Objects.equals(sr, spatialReference) ? this : new Point(x, y, z, sr);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POINT;
    }

    @Override
    public Envelope getExtent() {
        return new Envelope(x, y, x, y, spatialReference);
    }

    @Override
    public boolean isEmpty() {
        return Double.isNaN(x) || Double.isNaN(y);
    }
}
