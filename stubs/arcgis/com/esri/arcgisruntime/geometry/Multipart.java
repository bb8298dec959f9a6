// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Multipart, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Base of Polyline (open paths) and Polygon (rings kept without their closing vertex). */
public abstract class Multipart extends Geometry {

    private final ImmutablePartCollection parts;

    Multipart(List<List<Point>> partPoints, SpatialReference spatialReference, boolean closed) {
        super(spatialReference);
        List<ImmutablePart> list = new ArrayList<>();
        for (List<Point> source : partPoints) {
            List<Point> pts = new ArrayList<>();
            for (Point p : source) {
                pts.add(p.in(spatialReference));
            }
            if (closed && pts.size() > 1 && sameXY(pts.get(0), pts.get(pts.size() - 1))) {
                pts.remove(pts.size() - 1);
            }
            list.add(new ImmutablePart(Collections.unmodifiableList(pts), closed));
        }
        this.parts = new ImmutablePartCollection(Collections.unmodifiableList(list));
    }

    static List<List<Point>> points(PointCollection points) {
        return Collections.singletonList(points.points);
    }

    static List<List<Point>> points(PartCollection parts) {
        List<List<Point>> list = new ArrayList<>();
        for (Part part : parts) {
            list.add(part.points);
        }
        return list;
    }

    static SpatialReference sr(SpatialReference sr, Iterable<? extends Iterable<Point>> parts) {
        if (sr != null) return sr;
        for (Iterable<Point> part : parts) {
            for (Point p : part) {
                if (p.getSpatialReference() != null) return p.getSpatialReference();
            }
        }
        return null;
    }

    private static boolean sameXY(Point a, Point b) {
        return a.getX() == b.getX() && a.getY() == b.getY();
    }

    public ImmutablePartCollection getParts() {
        return parts;
    }

    @Override
    public Envelope getExtent() {
        return extent(parts.getPartsAsPoints(), spatialReference);
    }

    @Override
    public boolean isEmpty() {
        for (ImmutablePart part : parts) {
            if (!part.points.isEmpty()) return false;
        }
        return true;
    }
}
