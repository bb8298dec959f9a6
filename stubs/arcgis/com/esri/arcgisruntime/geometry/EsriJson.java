// Part of the stand-in for the ArcGIS Runtime SDK geometry package: Esri JSON reading and writing, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Esri JSON in one fixed key order, so that equal geometries give equal strings:
 * {"x":..,"y":..[,"z":..]}, {["hasZ":true,]"points"|"paths"|"rings":[..]} (rings closed),
 * {"xmin":..,"ymin":..,"xmax":..,"ymax":..}, each followed by "spatialReference":{"wkid":..} when it has one.
 */
final class EsriJson {

    private EsriJson() {
    }

    static String write(Geometry geometry) {
        StringBuilder sb = new StringBuilder("{");
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            sb.append("\"x\":").append(num(p.getX())).append(",\"y\":").append(num(p.getY()));
            if (p.hasZ()) sb.append(",\"z\":").append(num(p.getZ()));
        } else if (geometry instanceof Envelope) {
            Envelope e = (Envelope) geometry;
            sb.append("\"xmin\":").append(num(e.getXMin())).append(",\"ymin\":").append(num(e.getYMin()))
                    .append(",\"xmax\":").append(num(e.getXMax())).append(",\"ymax\":").append(num(e.getYMax()));
        } else if (geometry instanceof Multipoint) {
            List<Point> points = ((Multipoint) geometry).getPoints();
            boolean hasZ = hasZ(points);
            if (hasZ) sb.append("\"hasZ\":true,");
            sb.append("\"points\":");
            path(sb, points, false, hasZ);
        } else {
            Multipart multipart = (Multipart) geometry;
            boolean closed = geometry instanceof Polygon;
            boolean hasZ = hasZ(multipart.getParts().getPartsAsPoints());
            if (hasZ) sb.append("\"hasZ\":true,");
            sb.append(closed ? "\"rings\":[" : "\"paths\":[");
            boolean first = true;
            for (ImmutablePart part : multipart.getParts()) {
                if (!first) sb.append(',');
                first = false;
                path(sb, part.points, closed, hasZ);
            }
            sb.append(']');
        }
        if (geometry.spatialReference != null) {
            sb.append(",\"spatialReference\":{\"wkid\":").append(geometry.spatialReference.getWkid()).append('}');
        }
        return sb.append('}').toString();
    }

    private static boolean hasZ(Iterable<Point> points) {
        for (Point p : points) {
            if (p.hasZ()) return true;
        }
        return false;
    }

    private static void path(StringBuilder sb, List<Point> points, boolean closed, boolean hasZ) {
        sb.append('[');
        int n = points.size();
        int count = closed && n > 0 ? n + 1 : n;
        for (int i = 0; i < count; i++) {
            Point p = points.get(i % n);
            if (i > 0) sb.append(',');
            sb.append('[').append(num(p.getX())).append(',').append(num(p.getY()));
            if (hasZ) sb.append(',').append(num(p.getZ()));
            sb.append(']');
        }
        sb.append(']');
    }

    private static String num(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return "null";
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return BigDecimal.valueOf(d).toPlainString();
    }

    /** sr is used when the JSON names no spatial reference. */
    static Geometry read(String json, SpatialReference sr) {
        if (json == null || json.trim().isEmpty()) {
            throw new IllegalArgumentException("json cannot be null or empty");
        }
        JsonObject o;
        try {
            o = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ArcGISRuntimeException("Invalid JSON geometry: " + e.getMessage(), e);
        }
        JsonElement srJson = o.get("spatialReference");
        if (srJson != null && srJson.isJsonObject()) {
            JsonObject s = srJson.getAsJsonObject();
            double wkid = dbl(s.get("wkid"));
            if (Double.isNaN(wkid)) wkid = dbl(s.get("latestWkid"));
            if (!Double.isNaN(wkid)) sr = SpatialReference.create((int) wkid);
        }
        // M values are dropped: with hasM and no hasZ the third coordinate is skipped, and with
        // both only three are read, whereas SDK points keep their M values.
        boolean hasZ = o.has("hasZ") ? bool(o.get("hasZ")) : !bool(o.get("hasM"));
        if (o.has("x")) {
            return new Point(dbl(o.get("x")), dbl(o.get("y")), dbl(o.get("z")), sr);
        }
        if (o.has("xmin")) {
            return new Envelope(dbl(o.get("xmin")), dbl(o.get("ymin")), dbl(o.get("xmax")), dbl(o.get("ymax")), sr);
        }
        if (o.has("points")) {
            return new Multipoint(points(o.getAsJsonArray("points"), sr, hasZ), sr);
        }
        if (o.has("paths")) {
            return new Polyline(parts(o.getAsJsonArray("paths"), sr, hasZ), sr);
        }
        if (o.has("rings")) {
            return new Polygon(parts(o.getAsJsonArray("rings"), sr, hasZ), sr);
        }
        throw new ArcGISRuntimeException("Unknown JSON geometry");
    }

    private static List<List<Point>> parts(JsonArray array, SpatialReference sr, boolean hasZ) {
        List<List<Point>> parts = new ArrayList<>();
        for (JsonElement part : array) {
            parts.add(points(part.getAsJsonArray(), sr, hasZ));
        }
        return parts;
    }

    private static List<Point> points(JsonArray array, SpatialReference sr, boolean hasZ) {
        List<Point> points = new ArrayList<>();
        for (JsonElement e : array) {
            JsonArray c = e.getAsJsonArray();
            double z = hasZ && c.size() > 2 ? dbl(c.get(2)) : Double.NaN;
            points.add(new Point(dbl(c.get(0)), dbl(c.get(1)), z, sr));
        }
        return points;
    }

    private static double dbl(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return Double.NaN;
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return Double.NaN;
        }
    }

    private static boolean bool(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }
}
