// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Multipoint, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Multipoint extends Geometry {

    private final ImmutablePointCollection points;

    public Multipoint(PointCollection points) {
        this(points.points, points.spatialReference);
    }

    public Multipoint(Iterable<Point> points) {
        this(points, null);
    }

    Multipoint(Iterable<Point> points, SpatialReference spatialReference) {
        super(Multipart.sr(spatialReference, Collections.singletonList(points)));
        List<Point> list = new ArrayList<>();
        for (Point p : points) {
            list.add(p.in(this.spatialReference));
        }
        this.points = new ImmutablePointCollection(Collections.unmodifiableList(list));
    }

    public ImmutablePointCollection getPoints() {
        return points;
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.MULTIPOINT;
    }

    @Override
    public Envelope getExtent() {
        return extent(points, spatialReference);
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty();
    }
}
