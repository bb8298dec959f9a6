// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.ImmutablePointCollection, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.List;

public final class ImmutablePointCollection extends AbstractList<Point> {

    private final List<Point> points;

    ImmutablePointCollection(List<Point> points) {
        this.points = points;
    }

    @Override
    public Point get(int index) {
        return points.get(index);
    }

    @Override
    public int size() {
        return points.size();
    }
}
