// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Polyline, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.List;

public final class Polyline extends Multipart {

    public Polyline(PointCollection points) {
        this(points(points), points.spatialReference);
    }

    public Polyline(PartCollection parts) {
        this(points(parts), parts.spatialReference);
    }

    Polyline(List<List<Point>> paths, SpatialReference spatialReference) {
        super(paths, sr(spatialReference, paths), false);
    }

    @Override
    public GeometryType getGeometryType() {
        return GeometryType.POLYLINE;
    }
}
