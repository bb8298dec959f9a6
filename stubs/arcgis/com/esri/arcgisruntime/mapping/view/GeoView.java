// Stand-in for the ArcGIS Runtime SDK class GeoView, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.Viewpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain View holding what the map view shows: graphics overlays, the sketch editor, listeners.
 * It draws nothing. Each change of the view is "drawn" at once: the draw status is IN_PROGRESS until
 * a COMPLETED event, posted to the main thread after an IN_PROGRESS one, reaches the listeners.
 */
public abstract class GeoView extends View {

    private final ListenableList<GraphicsOverlay> graphicsOverlays = new ListenableArrayList<>();
    private final List<DrawStatusChangedListener> drawStatusListeners = new CopyOnWriteArrayList<>();
    private final List<ViewpointChangedListener> viewpointListeners = new CopyOnWriteArrayList<>();
    private final List<NavigationChangedListener> navigationListeners = new CopyOnWriteArrayList<>();
    private volatile DrawStatus drawStatus = DrawStatus.COMPLETED;
    private boolean drawPosted;
    SketchEditor sketchEditor;

    protected GeoView(Context context) {
        super(context);
    }

    protected GeoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenableList<GraphicsOverlay> getGraphicsOverlays() {
        return graphicsOverlays;
    }

    public void setSketchEditor(SketchEditor sketchEditor) {
        if (this.sketchEditor != null) this.sketchEditor.geoView = null;
        this.sketchEditor = sketchEditor;
        if (sketchEditor != null) sketchEditor.geoView = this;
    }

    public abstract void setViewpoint(Viewpoint viewpoint);

    public abstract SpatialReference getSpatialReference();

    /** The map location under a screen position in pixels (null while there is no map). */
    abstract Point toLocation(double screenX, double screenY);

    /** Map units per screen pixel. */
    abstract double unitsPerPixel();

    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
        setViewpoint(viewpoint);
        return SettableListenableFuture.completed(Boolean.TRUE);
    }

    public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint, float durationSeconds) {
        return setViewpointAsync(viewpoint);
    }

    /** The tapped point buffered by the tolerance (dp, at least a pixel), or null while there is no map. */
    private Polygon tapArea(android.graphics.Point screenPoint, double tolerance) {
        Point location = toLocation(screenPoint.x, screenPoint.y);
        if (location == null) return null;
        double pixels = Math.max(tolerance * getResources().getDisplayMetrics().density, 1);
        return GeometryEngine.buffer(location, pixels * unitsPerPixel());
    }

    public ListenableFuture<IdentifyLayerResult> identifyLayerAsync(Layer layer, android.graphics.Point screenPoint,
                                                                    double tolerance, boolean returnPopupsOnly) {
        return identifyLayerAsync(layer, screenPoint, tolerance, returnPopupsOnly, Integer.MAX_VALUE);
    }

    /**
     * Feature layers are queried with the tapped area (and their definition expression); other layers find nothing.
     * What is under the finger comes first, then the rest by distance from it.
     * The result is there at once for get(), but done listeners run afterwards, on the main thread: a caller may
     * report "nothing found" right after asking and take the results when they come.
     */
    public ListenableFuture<IdentifyLayerResult> identifyLayerAsync(Layer layer, android.graphics.Point screenPoint,
                                                                    double tolerance, boolean returnPopupsOnly, int maximumResults) {
        SettableListenableFuture<IdentifyLayerResult> future = new SettableListenableFuture<IdentifyLayerResult>() {
            @Override
            public void addDoneListener(Runnable listener) {
                SettableListenableFuture.post(() -> super.addDoneListener(listener));
            }
        };
        List<GeoElement> elements = new ArrayList<>();
        try {
            Polygon area = tapArea(screenPoint, tolerance);
            if (area != null && layer instanceof FeatureLayer && layer.isVisible()) {
                FeatureLayer featureLayer = (FeatureLayer) layer;
                QueryParameters query = new QueryParameters();
                query.setGeometry(area);
                query.setReturnGeometry(true);
                query.setOutSpatialReference(getSpatialReference());
                Point tapped = toLocation(screenPoint.x, screenPoint.y);
                for (Feature feature : featureLayer.getFeatureTable().queryFeaturesAsync(featureLayer.filtered(query)).get()) {
                    elements.add(feature);
                }
                elements.sort(Comparator.comparingDouble(e -> GeometryEngine.distanceBetween(tapped, e.getGeometry())));
                if (elements.size() > maximumResults) elements.subList(maximumResults, elements.size()).clear();
            }
            future.set(new IdentifyLayerResult(layer, elements));
        } catch (Exception e) {
            future.setException(e.getCause() != null && !(e instanceof RuntimeException) ? e.getCause() : e);
        }
        return future;
    }

    /** The overlay's graphics whose geometry meets the tapped area, topmost (last added) first. */
    public ListenableFuture<IdentifyGraphicsOverlayResult> identifyGraphicsOverlayAsync(GraphicsOverlay graphicsOverlay,
            android.graphics.Point screenPoint, double tolerance, boolean returnPopupsOnly, int maximumResults) {
        SettableListenableFuture<IdentifyGraphicsOverlayResult> future = new SettableListenableFuture<>();
        List<Graphic> found = new ArrayList<>();
        try {
            Polygon area = tapArea(screenPoint, tolerance);
            List<Graphic> graphics = new ArrayList<>(graphicsOverlay.getGraphics());
            for (int i = graphics.size() - 1; area != null && i >= 0 && found.size() < maximumResults; i--) {
                Geometry geometry = graphics.get(i).getGeometry();
                if (geometry == null || geometry.isEmpty()) continue;
                Geometry a = area;
                if (geometry.getSpatialReference() != null && !geometry.getSpatialReference().equals(area.getSpatialReference())) {
                    a = GeometryEngine.project(area, geometry.getSpatialReference());
                }
                if (GeometryEngine.intersects(a, geometry)) found.add(graphics.get(i));
            }
            future.set(new IdentifyGraphicsOverlayResult(found));
        } catch (RuntimeException e) {
            future.setException(e);
        }
        return future;
    }

    public void addDrawStatusChangedListener(DrawStatusChangedListener listener) {
        drawStatusListeners.add(listener);
    }

    public boolean removeDrawStatusChangedListener(DrawStatusChangedListener listener) {
        return drawStatusListeners.remove(listener);
    }

    public void addViewpointChangedListener(ViewpointChangedListener listener) {
        viewpointListeners.add(listener);
    }

    public boolean removeViewpointChangedListener(ViewpointChangedListener listener) {
        return viewpointListeners.remove(listener);
    }

    public void addNavigationChangedListener(NavigationChangedListener listener) {
        navigationListeners.add(listener);
    }

    public DrawStatus getDrawStatus() {
        return drawStatus;
    }

    /**
     * Tells the viewpoint listeners and "draws" the new view. The listeners are told afterwards, on
     * the main thread, as a view's drawing reports its changes.
     */
    void viewpointChanged() {
        for (ViewpointChangedListener l : viewpointListeners) {
            SettableListenableFuture.post(() -> l.viewpointChanged(new ViewpointChangedEvent()));
        }
        redraw();
    }

    void redraw() {
        synchronized (this) {
            drawStatus = DrawStatus.IN_PROGRESS;
            if (drawPosted) return;
            drawPosted = true;
        }
        SettableListenableFuture.post(() -> {
            for (DrawStatusChangedListener l : drawStatusListeners) {
                l.drawStatusChanged(new DrawStatusChangedEvent(DrawStatus.IN_PROGRESS));
            }
        });
        Runnable complete = () -> {
            synchronized (this) {
                drawPosted = false;
                drawStatus = DrawStatus.COMPLETED;
            }
            for (DrawStatusChangedListener l : drawStatusListeners) {
                l.drawStatusChanged(new DrawStatusChangedEvent(DrawStatus.COMPLETED));
            }
        };
        SettableListenableFuture.post(complete);
    }

    void navigationChanged(boolean navigating) {
        for (NavigationChangedListener l : navigationListeners) {
            SettableListenableFuture.dispatch(() -> l.navigationChanged(new NavigationChangedEvent(navigating)));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void dispose() {
    }

    /** Nothing is drawn, so there is no attribution text. */
    public void setAttributionTextVisible(boolean visible) {
    }
}
