// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Segment, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** A straight segment between two vertices of a part. */
public abstract class Segment {

    private final Point startPoint;
    private final Point endPoint;

    Segment(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Segment && startPoint.equals(((Segment) o).startPoint) && endPoint.equals(((Segment) o).endPoint);
    }

    @Override
    public int hashCode() {
        return 31 * startPoint.hashCode() + endPoint.hashCode();
    }
}
