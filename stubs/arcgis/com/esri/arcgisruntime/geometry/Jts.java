// Part of the stand-in for the ArcGIS Runtime SDK geometry package: conversion to and from JTS, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.util.GeometryFixer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Polygon rings are read even-odd (any orientation); polygons come back with outer rings clockwise, holes anticlockwise. */
final class Jts {

    static final GeometryFactory FACTORY = new GeometryFactory();

    private Jts() {
    }

    static org.locationtech.jts.geom.Geometry toJts(Geometry g) {
        if (g instanceof Point) {
            Point p = (Point) g;
            return p.isEmpty() ? FACTORY.createPoint() : FACTORY.createPoint(coordinate(p));
        }
        if (g instanceof Envelope) {
            Envelope e = (Envelope) g;
            if (e.isEmpty()) return FACTORY.createPolygon();
            return FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
        }
        if (g instanceof Multipoint) {
            return FACTORY.createMultiPointFromCoords(coordinates(((Multipoint) g).getPoints(), false));
        }
        if (g instanceof Polyline) {
            List<LineString> lines = new ArrayList<>();
            for (ImmutablePart part : ((Polyline) g).getParts()) {
                if (part.points.isEmpty()) continue;
                Coordinate[] c = coordinates(part.points, false);
                if (c.length == 1) c = new Coordinate[]{c[0], c[0].copy()};
                lines.add(FACTORY.createLineString(c));
            }
            return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
        }
        org.locationtech.jts.geom.Geometry result = FACTORY.createPolygon();
        for (ImmutablePart part : ((Polygon) g).getParts()) {
            if (part.points.size() < 3) continue;
            org.locationtech.jts.geom.Geometry ring = FACTORY.createPolygon(coordinates(part.points, true));
            if (!ring.isValid()) ring = GeometryFixer.fix(ring);
            result = result.isEmpty() ? ring : result.symDifference(ring);
        }
        return result;
    }

    private static Coordinate coordinate(Point p) {
        return new Coordinate(p.getX(), p.getY(), p.getZ());
    }

    private static Coordinate[] coordinates(List<Point> points, boolean close) {
        Coordinate[] c = new Coordinate[points.size() + (close ? 1 : 0)];
        for (int i = 0; i < points.size(); i++) {
            c[i] = coordinate(points.get(i));
        }
        if (close) c[c.length - 1] = c[0].copy();
        return c;
    }

    /** The parts of the JTS result of the given type's dimension, as that type (empty when there are none). */
    static Geometry fromJts(org.locationtech.jts.geom.Geometry j, GeometryType type, SpatialReference sr) {
        List<org.locationtech.jts.geom.Geometry> items = new ArrayList<>();
        flatten(j, dimension(type), items);
        switch (type) {
            case POINT:
                return items.isEmpty() ? new Point(Double.NaN, Double.NaN, sr) : point(items.get(0).getCoordinate(), sr);
            case MULTIPOINT: {
                List<Point> points = new ArrayList<>();
                for (org.locationtech.jts.geom.Geometry item : items) {
                    points.add(point(item.getCoordinate(), sr));
                }
                return new Multipoint(points, sr);
            }
            case POLYLINE: {
                List<List<Point>> paths = new ArrayList<>();
                for (org.locationtech.jts.geom.Geometry item : items) {
                    paths.add(points(item.getCoordinates(), sr));
                }
                return new Polyline(paths, sr);
            }
            case ENVELOPE: {
                org.locationtech.jts.geom.Envelope e = j.getEnvelopeInternal();
                return e.isNull() ? new Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, sr)
                        : new Envelope(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY(), sr);
            }
            default: {
                List<List<Point>> rings = new ArrayList<>();
                for (org.locationtech.jts.geom.Geometry item : items) {
                    org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) item;
                    rings.add(ring(polygon.getExteriorRing(), false, sr));
                    for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                        rings.add(ring(polygon.getInteriorRingN(i), true, sr));
                    }
                }
                return new Polygon(rings, sr);
            }
        }
    }

    static int dimension(GeometryType type) {
        switch (type) {
            case POINT:
            case MULTIPOINT:
                return 0;
            case POLYLINE:
                return 1;
            default:
                return 2;
        }
    }

    private static void flatten(org.locationtech.jts.geom.Geometry j, int dimension, List<org.locationtech.jts.geom.Geometry> out) {
        for (int i = 0; i < j.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Geometry item = j.getGeometryN(i);
            if (item != j) {
                flatten(item, dimension, out);
            } else if (!item.isEmpty() && item.getDimension() == dimension) {
                out.add(item);
            }
        }
    }

    private static Point point(Coordinate c, SpatialReference sr) {
        return new Point(c.getX(), c.getY(), c.getZ(), sr);
    }

    private static List<Point> points(Coordinate[] coordinates, SpatialReference sr) {
        List<Point> points = new ArrayList<>();
        for (Coordinate c : coordinates) {
            points.add(point(c, sr));
        }
        return points;
    }

    private static List<Point> ring(LinearRing ring, boolean hole, SpatialReference sr) {
        List<Point> points = points(ring.getCoordinates(), sr);
        if (Orientation.isCCW(ring.getCoordinates()) != hole) Collections.reverse(points);
        return points;
    }
}
