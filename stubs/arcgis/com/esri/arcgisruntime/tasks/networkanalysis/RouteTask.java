// Stand-in for the ArcGIS Runtime SDK class RouteTask, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

import android.content.Context;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;

import org.jgrapht.Graph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.AsGraphUnion;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.MaskSubgraph;
import org.jgrapht.graph.WeightedPseudograph;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Routes on a network of roads: a table of polylines in a geodatabase file (the format at the top of
 * Geodatabase), the table named as the network (else the file's first polyline table). Roads are two-way;
 * they join where they share a vertex. A road's speed is its MAX_SPEED (km/h), else the travel mode's;
 * its name, for the directions, is its NOME or NAME. The shortest path by time comes from JGraphT's
 * Dijkstra; each stop is located on the nearest point of the nearest road stretch, which is split there.
 * Barriers close the road stretches they touch.
 * Loading reads the network on a background thread (its done listeners run on the main thread);
 * solving happens at once, on the calling thread.
 */
public final class RouteTask {

    private static final TravelMode DRIVING = new TravelMode("Driving Time", 40);
    /** Metres within which a stop on a stretch is at the stretch's end (a geodatabase's usual XY tolerance). */
    private static final double TOLERANCE = 0.001;

    /** A stretch of road between two neighbouring vertices. */
    static final class Link extends DefaultWeightedEdge {
        final Point from;
        final Point to;
        final double metres;
        final double kmPerHour;
        final String road;
        final String group;

        Link(Point from, Point to, double metres, double kmPerHour, String road, String group) {
            this.from = from;
            this.to = to;
            this.metres = metres;
            this.kmPerHour = kmPerHour;
            this.road = road;
            this.group = group;
        }

        double minutes(TravelMode mode) {
            return metres / 1000 / (kmPerHour > 0 ? kmPerHour : mode.defaultSpeed) * 60;
        }
    }

    private final String databasePath;
    private final String networkName;
    private final Graph<Integer, Link> graph = new WeightedPseudograph<>(Link.class);
    private final List<Point> vertices = new ArrayList<>();
    private final Map<String, Integer> vertexIds = new HashMap<>();
    private SpatialReference spatialReference;
    private int roadCount;
    private RouteTaskInfo routeTaskInfo;
    private final LoadState loadState = new LoadState();

    public RouteTask(Context context, TransportationNetworkDataset dataset) {
        this(context, dataset.getGeodatabasePath(), dataset.getName());
    }

    public RouteTask(Context context, String databasePath, String networkName) {
        this.databasePath = databasePath;
        this.networkName = networkName;
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public ArcGISRuntimeException getLoadError() {
        return loadState.error();
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    public RouteTaskInfo getRouteTaskInfo() {
        return routeTaskInfo;
    }

    public void loadAsync() {
        if (!loadState.begin()) return;
        new Thread(this::load).start();
    }

    private void load() {
        ArcGISRuntimeException error = null;
        try {
            Geodatabase geodatabase = new Geodatabase(databasePath);
            geodatabase.loadAsync();
            if (geodatabase.getLoadStatus() != LoadStatus.LOADED) throw geodatabase.getLoadError();
            GeodatabaseFeatureTable roads = null;
            for (GeodatabaseFeatureTable table : geodatabase.getGeodatabaseFeatureTables()) {
                if (table.getTableName().equalsIgnoreCase(networkName)) roads = table;
            }
            for (GeodatabaseFeatureTable table : geodatabase.getGeodatabaseFeatureTables()) {
                if (roads == null && table.getGeometryType() == GeometryType.POLYLINE) roads = table;
            }
            if (roads == null) throw new ArcGISRuntimeException("No network of roads in " + databasePath);
            for (Feature road : roads.queryFeaturesAsync(new QueryParameters()).get()) addRoad(road);
            // The task info offers only the built-in driving mode at 40 km/h, where the SDK reads
            // the travel modes defined in the network dataset.
            routeTaskInfo = new RouteTaskInfo(DRIVING);
        } catch (Exception e) {
            error = e instanceof ArcGISRuntimeException ? (ArcGISRuntimeException) e
                    : new ArcGISRuntimeException("The network can't be loaded: " + e.getMessage(), e);
        }
        loadState.end(error);
    }

    /**
     * No restriction attributes are read, where the SDK applies the one-way and other restrictions
     * that the network dataset defines for the travel mode.
     */
    private void addRoad(Feature road) {
        if (!(road.getGeometry() instanceof Polyline)) return;
        String name = "";
        double speed = 0;
        for (Map.Entry<String, Object> a : road.getAttributes().entrySet()) {
            if (a.getValue() == null) continue;
            if (a.getKey().equalsIgnoreCase("MAX_SPEED") && a.getValue() instanceof Number) speed = ((Number) a.getValue()).doubleValue();
            if (a.getKey().equalsIgnoreCase("NOME") || a.getKey().equalsIgnoreCase("NAME")) name = a.getValue().toString();
        }
        if (spatialReference == null) spatialReference = road.getGeometry().getSpatialReference();
        roadCount++;
        for (ImmutablePart part : ((Polyline) road.getGeometry()).getParts()) {
            List<Point> points = new ArrayList<>();
            for (Point p : part.getPoints()) points.add(new Point(p.getX(), p.getY(), spatialReference));
            double planar = 0;
            for (int i = 1; i < points.size(); i++) planar += planar(points.get(i - 1), points.get(i));
            if (planar == 0) continue;
            double scale = spatialReference == null ? 1 : GeometryEngine.lengthGeodetic(line(points),
                    new LinearUnit(LinearUnitId.METERS), GeodeticCurveType.GEODESIC) / planar;
            for (int i = 1; i < points.size(); i++) {
                Point a = points.get(i - 1);
                Point b = points.get(i);
                if (planar(a, b) == 0) continue;
                Link link = new Link(a, b, planar(a, b) * scale, speed, name, name.isEmpty() ? "#" + roadCount : name);
                graph.addEdge(vertex(a), vertex(b), link);
                graph.setEdgeWeight(link, link.minutes(DRIVING));
            }
        }
    }

    /** The graph's vertex at that place (roads meet where their vertices have the same coordinates). */
    private int vertex(Point p) {
        String key = p.getX() + " " + p.getY();
        Integer id = vertexIds.get(key);
        if (id == null) {
            id = vertices.size();
            vertices.add(p);
            vertexIds.put(key, id);
            graph.addVertex(id);
        }
        return id;
    }

    private static double planar(Point a, Point b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }

    private static Polyline line(List<Point> points) {
        return new Polyline(new PointCollection(points));
    }

    public ListenableFuture<RouteParameters> createDefaultParametersAsync() {
        return SettableListenableFuture.completed(new RouteParameters(DRIVING));
    }

    public ListenableFuture<RouteResult> solveRouteAsync(RouteParameters routeParameters) {
        return SettableListenableFuture.run(() -> solve(routeParameters));
    }

    private RouteResult solve(RouteParameters parameters) {
        if (loadState.status() != LoadStatus.LOADED) throw new ArcGISRuntimeException("The route task is not loaded.");
        if (parameters.stops.size() < 2) throw new ArcGISRuntimeException("A route needs at least two stops.");
        TravelMode mode = parameters.travelMode == null ? DRIVING : parameters.travelMode;
        List<Point> places = new ArrayList<>(vertices);
        Map<Link, TreeMap<Double, Integer>> splits = new HashMap<>();
        int[] stops = new int[parameters.stops.size()];
        for (int i = 0; i < stops.length; i++) stops[i] = locate(parameters.stops.get(i).point, places, splits);
        Graph<Integer, Link> network = new AsGraphUnion<>(graph, pieces(splits, places));
        Set<Link> closed = closedLinks(parameters, network);
        closed.addAll(splits.keySet());
        Graph<Integer, Link> open = new MaskSubgraph<>(network, v -> false, closed::contains);
        DijkstraShortestPath<Integer, Link> dijkstra = new DijkstraShortestPath<>(open);
        List<Point> path = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        for (int i = 1; i < stops.length; i++) {
            GraphPath<Integer, Link> leg = stops[i - 1] == stops[i] ? null : dijkstra.getPath(stops[i - 1], stops[i]);
            if (leg == null) throw new ArcGISRuntimeException("No route found between the stops.");
            List<Integer> ids = leg.getVertexList();
            for (int id : path.isEmpty() ? ids : ids.subList(1, ids.size())) path.add(places.get(id));
            links.addAll(leg.getEdgeList());
        }
        double metres = 0;
        double minutes = 0;
        for (Link link : links) {
            metres += link.metres;
            minutes += link.minutes(mode);
        }
        List<DirectionManeuver> maneuvers = parameters.returnDirections ? directions(path, links) : new ArrayList<>();
        return new RouteResult(new Route(line(path), maneuvers, metres, minutes));
    }

    /**
     * The vertex of a stop: the nearest point of the nearest road stretch; unless at one of its ends (within the
     * tolerance) it is a new place (added to places), kept by the stretch's fraction in splits.
     */
    private int locate(Point stop, List<Point> places, Map<Link, TreeMap<Double, Integer>> splits) {
        Point p = project(stop);
        Coordinate c = new Coordinate(p.getX(), p.getY());
        Link nearest = null;
        double distance = Double.MAX_VALUE;
        for (Link link : graph.edgeSet()) {
            double d = segment(link).distance(c);
            if (d < distance) {
                nearest = link;
                distance = d;
            }
        }
        if (nearest == null) throw new ArcGISRuntimeException("The network has no roads.");
        double fraction = segment(nearest).segmentFraction(c);
        if (fraction * nearest.metres <= TOLERANCE) return graph.getEdgeSource(nearest);
        if ((1 - fraction) * nearest.metres <= TOLERANCE) return graph.getEdgeTarget(nearest);
        Integer id = splits.computeIfAbsent(nearest, l -> new TreeMap<>()).get(fraction);
        if (id == null) {
            id = places.size();
            Coordinate at = segment(nearest).pointAlong(fraction);
            places.add(new Point(at.x, at.y, spatialReference));
            splits.get(nearest).put(fraction, id);
        }
        return id;
    }

    private static LineSegment segment(Link link) {
        return new LineSegment(link.from.getX(), link.from.getY(), link.to.getX(), link.to.getY());
    }

    /** The stretches that the stops split, each as its pieces between its ends and the stops on it. */
    private Graph<Integer, Link> pieces(Map<Link, TreeMap<Double, Integer>> splits, List<Point> places) {
        Graph<Integer, Link> pieces = new WeightedPseudograph<>(Link.class);
        for (Map.Entry<Link, TreeMap<Double, Integer>> split : splits.entrySet()) {
            Link link = split.getKey();
            TreeMap<Double, Integer> cuts = new TreeMap<>(split.getValue());
            cuts.put(1.0, graph.getEdgeTarget(link));
            int from = graph.getEdgeSource(link);
            double fraction = 0;
            for (Map.Entry<Double, Integer> cut : cuts.entrySet()) {
                Link piece = new Link(places.get(from), places.get(cut.getValue()), link.metres * (cut.getKey() - fraction),
                        link.kmPerHour, link.road, link.group);
                pieces.addVertex(from);
                pieces.addVertex(cut.getValue());
                pieces.addEdge(from, cut.getValue(), piece);
                pieces.setEdgeWeight(piece, piece.minutes(DRIVING));
                from = cut.getValue();
                fraction = cut.getKey();
            }
        }
        return pieces;
    }

    private <G extends Geometry> G project(G geometry) {
        if (spatialReference == null || geometry.getSpatialReference() == null
                || spatialReference.equals(geometry.getSpatialReference())) return geometry;
        @SuppressWarnings("unchecked") G projected = (G) GeometryEngine.project(geometry, spatialReference);
        return projected;
    }

    private Set<Link> closedLinks(RouteParameters parameters, Graph<Integer, Link> network) {
        List<Geometry> barriers = new ArrayList<>();
        for (PolygonBarrier b : parameters.polygonBarriers) barriers.add(project(b.polygon));
        for (PolylineBarrier b : parameters.polylineBarriers) barriers.add(project(b.polyline));
        Set<Link> closed = new HashSet<>();
        for (Geometry barrier : barriers) {
            Envelope e = barrier.getExtent();
            for (Link link : network.edgeSet()) {
                if (Math.max(link.from.getX(), link.to.getX()) < e.getXMin() || Math.min(link.from.getX(), link.to.getX()) > e.getXMax()
                        || Math.max(link.from.getY(), link.to.getY()) < e.getYMin() || Math.min(link.from.getY(), link.to.getY()) > e.getYMax()) {
                    continue;
                }
                if (GeometryEngine.intersects(barrier, line(Arrays.asList(link.from, link.to)))) closed.add(link);
            }
        }
        return closed;
    }

    /** A maneuver per road followed (consecutive stretches of one road), then the arrival. */
    private static List<DirectionManeuver> directions(List<Point> vertices, List<Link> links) {
        List<DirectionManeuver> maneuvers = new ArrayList<>();
        int start = 0;
        for (int i = 1; i <= links.size(); i++) {
            if (i < links.size() && links.get(i).group.equals(links.get(start).group)) continue;
            double metres = 0;
            for (Link link : links.subList(start, i)) metres += link.metres;
            String road = links.get(start).road;
            String text;
            // The texts are fixed Portuguese phrases, where the SDK builds directions from the
            // network's direction settings in the language chosen on RouteParameters.
            if (start == 0) {
                text = road.isEmpty() ? "Siga em frente" : "Siga por " + road;
            } else {
                double turn = Math.toDegrees(heading(vertices.get(start), vertices.get(start + 1))
                        - heading(vertices.get(start - 1), vertices.get(start)));
                turn = ((turn % 360) + 540) % 360 - 180;
                text = (turn > 30 ? "Vire à esquerda" : turn < -30 ? "Vire à direita" : "Continue") + (road.isEmpty() ? "" : " em " + road);
            }
            maneuvers.add(new DirectionManeuver(text, metres, line(vertices.subList(start, i + 1))));
            start = i;
        }
        maneuvers.add(new DirectionManeuver("Você chegou ao destino", 0, vertices.get(vertices.size() - 1)));
        return maneuvers;
    }

    private static double heading(Point a, Point b) {
        return Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
    }
}
