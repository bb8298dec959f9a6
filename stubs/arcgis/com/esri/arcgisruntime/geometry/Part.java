// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Part, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * A path or ring as a list of segments. A ring (closed) holds its vertices without repeating the first one,
 * and its last segment runs from the last vertex back to the first.
 */
public class Part extends AbstractList<Segment> {

    final List<Point> points;
    final boolean closed;

    /**
     * No public constructor or point-adding methods here, unlike the SDK Part, which can be built
     * and extended point by point.
     */
    Part(List<Point> points, boolean closed) {
        this.points = points;
        this.closed = closed;
    }

    @Override
    public Segment get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        return new Segment(points.get(index), points.get((index + 1) % points.size())) {
        };
    }

    @Override
    public int size() {
        int n = points.size();
        return closed ? (n < 2 ? 0 : n) : Math.max(n - 1, 0);
    }

    public Iterable<Point> getPoints() {
        return Collections.unmodifiableList(points);
    }
}
