// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Polygon, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Multipart {

    public Polygon(PointCollection points) {
        this(points(points), points.spatialReference);
    }

    public Polygon(PartCollection parts) {
        this(points(parts), parts.spatialReference);
    }

    Polygon(List<List<Point>> rings, SpatialReference spatialReference) {
        super(rings, sr(spatialReference, rings), true);
    }

    /** The rings as closed paths: each path ends on its first vertex again. */
    public Polyline toPolyline() {
        List<List<Point>> paths = new ArrayList<>();
        for (ImmutablePart part : getParts()) {
            List<Point> path = new ArrayList<>(part.points);
            if (!path.isEmpty()) path.add(path.get(0));
            paths.add(path);
        }
        return new Polyline(paths, spatialReference);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYGON;
    }
}
