// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.ImmutablePart, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.List;

/** A part of a built geometry. It extends Part so that callers may iterate getParts() as Part; it cannot change. */
public class ImmutablePart extends Part {

    ImmutablePart(List<Point> points, boolean closed) {
        super(points, closed);
    }

    public Point getPoint(int index) {
        return points.get(index);
    }

    public int getPointCount() {
        return points.size();
    }

    public Point getStartPoint() {
        return points.isEmpty() ? null : points.get(0);
    }

    public Point getEndPoint() {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }
}
