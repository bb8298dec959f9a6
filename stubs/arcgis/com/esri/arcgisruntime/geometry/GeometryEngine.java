// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.GeometryEngine, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.PolygonArea;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Planar work with JTS (in the geometries' own units), geodetic work with GeographicLib on WGS84 after projecting
 * to 4326, projection with proj4j (102100, 102113 and 900913 taken as EPSG:3857). Results keep the callers' types:
 * buffer gives a Polygon, intersection the type of the lower-dimension input, union the higher, difference and
 * simplify the first input's type (an Envelope gives a Polygon).
 */
public final class GeometryEngine {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
    private static final Map<Integer, CoordinateReferenceSystem> CRS_CACHE = new HashMap<>();

    private GeometryEngine() {
    }

    // ---- projection

    public static Geometry project(Geometry geometry, SpatialReference outputSpatialReference) {
        SpatialReference from = geometry.getSpatialReference();
        if (from == null || outputSpatialReference == null || crsCode(from.getWkid()) == crsCode(outputSpatialReference.getWkid())) {
            return reproject(geometry, outputSpatialReference != null ? outputSpatialReference : from, null);
        }
        CoordinateTransform transform = TRANSFORMS.createTransform(crs(from.getWkid()), crs(outputSpatialReference.getWkid()));
        return reproject(geometry, outputSpatialReference, transform);
    }

    /** The transformation is not applied: the app's projections (4326 and Web Mercator) need no datum shift. */
    public static Geometry project(Geometry geometry, SpatialReference outputSpatialReference, DatumTransformation datumTransformation) {
        return project(geometry, outputSpatialReference);
    }

    private static int crsCode(int wkid) {
        return wkid == 102100 || wkid == 102113 || wkid == 900913 ? 3857 : wkid;
    }

    private static synchronized CoordinateReferenceSystem crs(int wkid) {
        int code = crsCode(wkid);
        CoordinateReferenceSystem crs = CRS_CACHE.get(code);
        if (crs == null) {
            try {
                crs = CRS_FACTORY.createFromName("EPSG:" + code);
            } catch (RuntimeException e) {
                try {
                    crs = CRS_FACTORY.createFromName("ESRI:" + code);
                } catch (RuntimeException e2) {
                    throw new IllegalArgumentException("Unsupported spatial reference wkid " + wkid, e2);
                }
            }
            CRS_CACHE.put(code, crs);
        }
        return crs;
    }

    private static Point reproject(Point p, SpatialReference sr, CoordinateTransform transform) {
        if (transform == null || p.isEmpty()) return p.in(sr);
        ProjCoordinate out = new ProjCoordinate();
        transform.transform(new ProjCoordinate(p.getX(), p.getY()), out);
        return new Point(out.x, out.y, p.getZ(), sr);
    }

    private static List<Point> reproject(List<Point> points, SpatialReference sr, CoordinateTransform transform) {
        List<Point> list = new ArrayList<>();
        for (Point p : points) {
            list.add(reproject(p, sr, transform));
        }
        return list;
    }

    private static List<List<Point>> reprojectParts(Multipart multipart, SpatialReference sr, CoordinateTransform transform) {
        List<List<Point>> parts = new ArrayList<>();
        for (ImmutablePart part : multipart.getParts()) {
            parts.add(reproject(part.points, sr, transform));
        }
        return parts;
    }

    private static Geometry reproject(Geometry g, SpatialReference sr, CoordinateTransform transform) {
        if (g instanceof Point) return reproject((Point) g, sr, transform);
        if (g instanceof Multipoint) return new Multipoint(reproject(((Multipoint) g).getPoints(), sr, transform), sr);
        if (g instanceof Polyline) return new Polyline(reprojectParts((Multipart) g, sr, transform), sr);
        if (g instanceof Polygon) return new Polygon(reprojectParts((Multipart) g, sr, transform), sr);
        Envelope e = (Envelope) g;
        if (transform == null || e.isEmpty()) return new Envelope(e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax(), sr);
        // The projected envelope of the edges, densified so that curved edges are covered.
        List<Point> ring = new ArrayList<>();
        for (int i = 0; i <= 16; i++) {
            double t = i / 16.0;
            double x = e.getXMin() + t * (e.getXMax() - e.getXMin());
            double y = e.getYMin() + t * (e.getYMax() - e.getYMin());
            ring.add(new Point(x, e.getYMin()));
            ring.add(new Point(x, e.getYMax()));
            ring.add(new Point(e.getXMin(), y));
            ring.add(new Point(e.getXMax(), y));
        }
        return Geometry.extent(reproject(ring, sr, transform), sr);
    }

    private static Geometry toWgs84(Geometry g) {
        return project(g, SpatialReference.create(4326));
    }

    // ---- measures

    /** Null for a null geometry. */
    public static Polygon buffer(Geometry geometry, double distance) {
        if (geometry == null) return null;
        return (Polygon) Jts.fromJts(BufferOp.bufferOp(Jts.toJts(geometry), distance), GeometryType.POLYGON, geometry.getSpatialReference());
    }

    public static double area(Geometry geometry) {
        return Jts.dimension(geometry.getGeometryType()) == 2 ? Jts.toJts(geometry).getArea() : 0;
    }

    public static double areaGeodetic(Geometry geometry, AreaUnit unit, GeodeticCurveType curveType) {
        // curveType is ignored, so this stub always measures geodesic area on WGS84; the SDK
        // honours the requested curve type.
        if (Jts.dimension(geometry.getGeometryType()) != 2) return 0;
        org.locationtech.jts.geom.Geometry j = Jts.toJts(toWgs84(geometry));
        double area = 0;
        for (int i = 0; i < j.getNumGeometries(); i++) {
            org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) j.getGeometryN(i);
            area += ringArea(polygon.getExteriorRing());
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                area -= ringArea(polygon.getInteriorRingN(h));
            }
        }
        return area / unit.factor;
    }

    private static double ringArea(LineString ring) {
        PolygonArea polygonArea = new PolygonArea(Geodesic.WGS84, false);
        Coordinate[] c = ring.getCoordinates();
        for (int i = 0; i < c.length - 1; i++) {
            polygonArea.AddPoint(c[i].y, c[i].x);
        }
        return Math.abs(polygonArea.Compute().area);
    }

    public static double length(Geometry geometry) {
        if (geometry instanceof Envelope) return Jts.toJts(geometry).getLength();
        if (!(geometry instanceof Multipart)) return 0;
        double length = 0;
        for (ImmutablePart part : ((Multipart) geometry).getParts()) {
            for (Segment s : part) {
                length += Math.hypot(s.getEndPoint().getX() - s.getStartPoint().getX(), s.getEndPoint().getY() - s.getStartPoint().getY());
            }
        }
        return length;
    }

    public static double lengthGeodetic(Geometry geometry, LinearUnit lengthUnit, GeodeticCurveType curveType) {
        // curveType is ignored, so this stub always sums geodesic segment lengths on WGS84; the
        // SDK honours the requested curve type.
        Geometry g = geometry instanceof Envelope ? Jts.fromJts(Jts.toJts(geometry), GeometryType.POLYGON, geometry.getSpatialReference()) : geometry;
        if (!(g instanceof Multipart)) return 0;
        double length = 0;
        for (ImmutablePart part : ((Multipart) toWgs84(g)).getParts()) {
            for (Segment s : part) {
                length += geodesic(s.getStartPoint(), s.getEndPoint());
            }
        }
        return length / lengthUnit.factor;
    }

    private static double geodesic(Point p1, Point p2) {
        return Geodesic.WGS84.Inverse(p1.getY(), p1.getX(), p2.getY(), p2.getX()).s12;
    }

    public static double distanceBetween(Geometry geometry1, Geometry geometry2) {
        return Jts.toJts(geometry1).distance(Jts.toJts(geometry2));
    }

    public static GeodeticDistanceResult distanceGeodetic(Point point1, Point point2, LinearUnit distanceUnit, AngularUnit azimuthUnit, GeodeticCurveType curveType) {
        // curveType and azimuthUnit are ignored: this stub always gives the WGS84 geodesic
        // distance and computes no azimuths, while the SDK uses the curve type and fills in both
        // azimuths.
        double meters = geodesic((Point) toWgs84(point1), (Point) toWgs84(point2));
        return new GeodeticDistanceResult(meters / distanceUnit.factor);
    }

    // ---- relations

    public static boolean intersects(Geometry geometry1, Geometry geometry2) {
        return Jts.toJts(geometry1).intersects(Jts.toJts(geometry2));
    }

    public static boolean contains(Geometry container, Geometry within) {
        return Jts.toJts(container).contains(Jts.toJts(within));
    }

    public static boolean within(Geometry within, Geometry container) {
        return Jts.toJts(within).within(Jts.toJts(container));
    }

    public static boolean overlaps(Geometry geometry1, Geometry geometry2) {
        return Jts.toJts(geometry1).overlaps(Jts.toJts(geometry2));
    }

    /** Topological equality: the same point set, whatever the vertex order or start. */
    public static boolean equals(Geometry geometry1, Geometry geometry2) {
        org.locationtech.jts.geom.Geometry j1 = Jts.toJts(geometry1);
        org.locationtech.jts.geom.Geometry j2 = Jts.toJts(geometry2);
        if (j1.isEmpty() || j2.isEmpty()) return j1.isEmpty() && j2.isEmpty() && geometry1.getGeometryType() == geometry2.getGeometryType();
        return j1.equalsTopo(j2);
    }

    // ---- overlay

    private static GeometryType resultType(GeometryType type) {
        return type == GeometryType.ENVELOPE ? GeometryType.POLYGON : type;
    }

    private static SpatialReference sr(Geometry geometry1, Geometry geometry2) {
        return geometry1.getSpatialReference() != null ? geometry1.getSpatialReference() : geometry2.getSpatialReference();
    }

    public static Geometry intersection(Geometry geometry1, Geometry geometry2) {
        GeometryType type = Jts.dimension(geometry1.getGeometryType()) <= Jts.dimension(geometry2.getGeometryType())
                ? geometry1.getGeometryType() : geometry2.getGeometryType();
        return Jts.fromJts(Jts.toJts(geometry1).intersection(Jts.toJts(geometry2)), resultType(type), sr(geometry1, geometry2));
    }

    public static Geometry union(Geometry geometry1, Geometry geometry2) {
        List<Geometry> list = new ArrayList<>();
        list.add(geometry1);
        list.add(geometry2);
        return union(list);
    }

    public static Geometry union(Iterable<Geometry> geometries) {
        List<org.locationtech.jts.geom.Geometry> list = new ArrayList<>();
        GeometryType type = null;
        SpatialReference sr = null;
        for (Geometry g : geometries) {
            list.add(Jts.toJts(g));
            if (type == null || Jts.dimension(g.getGeometryType()) > Jts.dimension(type)) type = g.getGeometryType();
            if (sr == null) sr = g.getSpatialReference();
        }
        if (type == null) throw new IllegalArgumentException("geometries cannot be empty");
        if (type == GeometryType.POINT && list.size() > 1) type = GeometryType.MULTIPOINT;
        org.locationtech.jts.geom.Geometry union = UnaryUnionOp.union(list);
        return Jts.fromJts(union == null ? Jts.FACTORY.createGeometryCollection() : union, resultType(type), sr);
    }

    public static Geometry difference(Geometry geometry1, Geometry geometry2) {
        return Jts.fromJts(Jts.toJts(geometry1).difference(Jts.toJts(geometry2)), resultType(geometry1.getGeometryType()), sr(geometry1, geometry2));
    }

    /**
     * Splits a polygon into the faces that the cutter makes inside it, or a polyline at its crossings with the
     * cutter; each piece is one geometry of the input's type. Empty when the cutter splits nothing.
     */
    public static List<Geometry> cut(Geometry geometry, Polyline cutter) {
        List<Geometry> pieces = new ArrayList<>();
        SpatialReference sr = geometry.getSpatialReference();
        org.locationtech.jts.geom.Geometry j = Jts.toJts(geometry);
        org.locationtech.jts.geom.Geometry line = Jts.toJts(cutter);
        if (j.isEmpty() || line.isEmpty() || !j.intersects(line)) return pieces;
        if (geometry instanceof Polygon) {
            Polygonizer polygonizer = new Polygonizer();
            polygonizer.add(j.getBoundary().union(line));
            for (Object face : polygonizer.getPolygons()) {
                org.locationtech.jts.geom.Polygon polygon = (org.locationtech.jts.geom.Polygon) face;
                if (j.contains(polygon.getInteriorPoint())) {
                    pieces.add(Jts.fromJts(polygon, GeometryType.POLYGON, sr));
                }
            }
        } else if (geometry instanceof Polyline) {
            for (int i = 0; i < j.getNumGeometries(); i++) {
                LineString path = (LineString) j.getGeometryN(i);
                LengthIndexedLine indexed = new LengthIndexedLine(path);
                TreeSet<Double> cuts = new TreeSet<>();
                cuts.add(indexed.getStartIndex());
                cuts.add(indexed.getEndIndex());
                for (Coordinate c : path.intersection(line).getCoordinates()) {
                    cuts.add(indexed.project(c));
                }
                Double from = null;
                for (Double to : cuts) {
                    if (from != null) {
                        pieces.add(Jts.fromJts(indexed.extractLine(from, to), GeometryType.POLYLINE, sr));
                    }
                    from = to;
                }
            }
        }
        if (pieces.size() < 2) pieces.clear();
        return pieces;
    }

    public static Geometry simplify(Geometry geometry) {
        if (geometry instanceof Polygon) {
            return Jts.fromJts(Jts.toJts(geometry), GeometryType.POLYGON, geometry.getSpatialReference());
        }
        if (geometry instanceof Polyline || geometry instanceof Multipoint) {
            return Jts.fromJts(GeometryFixer.fix(Jts.toJts(geometry)), geometry.getGeometryType(), geometry.getSpatialReference());
        }
        return geometry;
    }

    public static Envelope combineExtents(Iterable<Geometry> geometries) {
        org.locationtech.jts.geom.Envelope all = new org.locationtech.jts.geom.Envelope();
        SpatialReference sr = null;
        for (Geometry g : geometries) {
            Envelope e = g.getExtent();
            if (!e.isEmpty()) all.expandToInclude(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
            if (sr == null) sr = g.getSpatialReference();
        }
        return all.isNull() ? new Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, sr)
                : new Envelope(all.getMinX(), all.getMinY(), all.getMaxX(), all.getMaxY(), sr);
    }
}
