// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.PointCollection, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A mutable list of vertices for building geometries. */
public final class PointCollection extends AbstractList<Point> {

    final List<Point> points = new ArrayList<>();
    final SpatialReference spatialReference;

    public PointCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /** Takes its spatial reference from the first point that has one; null points are left out. */
    public PointCollection(Iterable<Point> points) {
        SpatialReference sr = null;
        for (Point p : points) {
            if (p == null) continue;
            this.points.add(p);
            if (sr == null) sr = p.getSpatialReference();
        }
        this.spatialReference = sr;
    }

    @Override
    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public int size() {
        return points.size();
    }

    /**
     * Only insertion works: set and remove throw UnsupportedOperationException here, and there is
     * no add(x, y) as in the SDK.
     */
    @Override
    public void add(int index, Point point) {
        points.add(index, point);
    }
}
