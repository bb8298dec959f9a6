// Stand-in for the ArcGIS Runtime SDK class SketchEditor, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;


import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sketch's geometry, of the creation mode's type, with a history for undo and redo. Vertices
 * are added (after the selected one; a tap on the map view does this), moved and removed; each edit
 * makes the edited vertex the selected one and tells both kinds of listener.
 */
public final class SketchEditor {

    private final List<SketchGeometryChangedListener> geometryListeners = new CopyOnWriteArrayList<>();
    private final List<SelectedVertexChangedListener> vertexListeners = new CopyOnWriteArrayList<>();
    private final List<Geometry> history = new ArrayList<>();
    private int current = -1;
    private int selectedVertex = -1;
    private SketchCreationMode creationMode;
    GeoView geoView;

    public SketchEditor() {
    }

    private SpatialReference spatialReference() {
        return geoView != null ? geoView.getSpatialReference() : null;
    }

    public void start(SketchCreationMode creationMode) {
        this.creationMode = creationMode;
        history.clear();
        history.add(build(new ArrayList<>()));
        current = 0;
        selectedVertex = -1;
    }

    public void start(Geometry geometry) {
        switch (geometry.getGeometryType()) {
            case POINT: creationMode = SketchCreationMode.POINT; break;
            case MULTIPOINT: creationMode = SketchCreationMode.MULTIPOINT; break;
            case POLYLINE: creationMode = SketchCreationMode.POLYLINE; break;
            default: creationMode = SketchCreationMode.POLYGON; break;
        }
        history.clear();
        history.add(geometry);
        current = 0;
        selectedVertex = vertices().size() - 1;
    }

    public void stop() {
        history.clear();
        current = -1;
        selectedVertex = -1;
    }

    boolean isStarted() {
        return current >= 0;
    }

    public Geometry getGeometry() {
        return current >= 0 ? history.get(current) : null;
    }

    public SketchCreationMode getSketchCreationMode() {
        return creationMode;
    }

    public void clearGeometry() {
        if (current < 0) return;
        selectedVertex = -1;
        push(build(new ArrayList<>()));
    }

    public void replaceGeometry(Geometry geometry) {
        if (current < 0) return;
        push(geometry);
        selectedVertex = vertices().size() - 1;
    }

    public void addVertex(Point point) {
        if (current < 0) return;
        List<Point> points = vertices();
        if (creationMode == SketchCreationMode.POINT) points.clear();
        int at = Math.min(selectedVertex + 1, points.size());
        if (creationMode == SketchCreationMode.POINT || selectedVertex < 0) at = points.size();
        points.add(at, point);
        selectedVertex = at;
        push(build(points));
    }

    public void moveSelectedVertex(Point point) {
        List<Point> points = vertices();
        if (current < 0 || selectedVertex < 0 || selectedVertex >= points.size()) return;
        points.set(selectedVertex, point);
        push(build(points));
    }

    public void removeSelectedVertex() {
        List<Point> points = vertices();
        if (current < 0 || selectedVertex < 0 || selectedVertex >= points.size()) return;
        points.remove(selectedVertex);
        selectedVertex = Math.min(selectedVertex, points.size()) - 1;
        push(build(points));
    }

    public boolean undo() {
        if (!canUndo()) return false;
        current--;
        selectedVertex = vertices().size() - 1;
        changed();
        return true;
    }

    public boolean redo() {
        if (!canRedo()) return false;
        current++;
        selectedVertex = vertices().size() - 1;
        changed();
        return true;
    }

    public boolean canUndo() {
        return current > 0;
    }

    public boolean canRedo() {
        return current >= 0 && current < history.size() - 1;
    }

    /** POINT and MULTIPOINT need a point, POLYLINE two, POLYGON three. */
    public boolean isSketchValid() {
        if (current < 0 || creationMode == null) return false;
        int n = vertices().size();
        switch (creationMode) {
            case POLYLINE: return n >= 2;
            case POLYGON: return n >= 3;
            default: return n >= 1;
        }
    }

    public void addGeometryChangedListener(SketchGeometryChangedListener listener) {
        geometryListeners.add(listener);
    }

    public void addSelectedVertexChangedListener(SelectedVertexChangedListener listener) {
        vertexListeners.add(listener);
    }

    private void push(Geometry geometry) {
        while (history.size() > current + 1) history.remove(history.size() - 1);
        history.add(geometry);
        current++;
        changed();
    }

    /** The listeners are told afterwards, on the main thread, as the view's other events are. */
    private void changed() {
        Geometry geometry = getGeometry();
        for (SketchGeometryChangedListener l : geometryListeners) {
            SettableListenableFuture.post(() -> l.geometryChanged(new SketchGeometryChangedEvent(geometry)));
        }
        for (SelectedVertexChangedListener l : vertexListeners) {
            // The event carries no vertex in this stub, while the library's
            // SelectedVertexChangedEvent reports the selected vertex.
            SettableListenableFuture.post(() -> l.selectedVertexChanged(new SelectedVertexChangedEvent()));
        }
        if (geoView != null) geoView.redraw();
    }

    /** The current geometry's vertices, all parts in order (a copy). */
    private List<Point> vertices() {
        List<Point> points = new ArrayList<>();
        Geometry geometry = getGeometry();
        if (geometry == null || geometry.isEmpty()) return points;
        if (geometry instanceof Point) {
            points.add((Point) geometry);
        } else if (geometry instanceof Multipoint) {
            points.addAll(((Multipoint) geometry).getPoints());
        } else if (geometry instanceof Multipart) {
            for (Point p : ((Multipart) geometry).getParts().getPartsAsPoints()) points.add(p);
        }
        return points;
    }

    private Geometry build(List<Point> points) {
        SpatialReference sr = !points.isEmpty() && points.get(0).getSpatialReference() != null
                ? points.get(0).getSpatialReference() : spatialReference();
        if (creationMode == SketchCreationMode.POINT) {
            return points.isEmpty() ? new Point(Double.NaN, Double.NaN, sr) : points.get(points.size() - 1);
        }
        PointCollection collection = new PointCollection(sr);
        collection.addAll(points);
        switch (creationMode) {
            case MULTIPOINT: return new Multipoint(collection);
            case POLYLINE: return new Polyline(collection);
            default: return new Polygon(collection);
        }
    }
}
