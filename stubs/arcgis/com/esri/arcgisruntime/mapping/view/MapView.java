// Stand-in for the ArcGIS Runtime SDK class MapView, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map view: a plain View that keeps its map and viewpoint (centre in the map's spatial reference,
 * scale, rotation in degrees counter-clockwise) and draws nothing. Screen and map are related by
 * an affine transform: the centre sits in the middle of the view (its laid-out size, else the
 * display's), a pixel is scale x 0.0254 / dpi metres, and the map is turned by the rotation.
 */
public class MapView extends GeoView {

    private static final double METERS_PER_INCH = 0.0254;
    private static final double METERS_PER_DEGREE = 111319.49079327357;
    private static final double DEFAULT_SCALE = 5e8;

    private final List<MapScaleChangedListener> mapScaleListeners = new CopyOnWriteArrayList<>();
    private final SelectionProperties selectionProperties = new SelectionProperties(Color.CYAN);
    private ArcGISMap map;
    private volatile Point center;
    private volatile double scale = DEFAULT_SCALE;
    private volatile double rotation;
    private OnTouchListener onTouchListener;
    private LocationDisplay locationDisplay;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    /**
     * This gives null until a listener is set, because the stub has no gesture handling. The SDK's
     * MapView starts with its own default touch listener, which pans and zooms the map.
     */
    public OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public ArcGISMap getMap() {
        return map;
    }

    /** A viewpoint set before the first map is kept; otherwise the view goes to the map's initial viewpoint or first extent. */
    public void setMap(ArcGISMap map) {
        boolean keep = this.map == null && center != null;
        this.map = map;
        if (map == null) {
            redraw();
            return;
        }
        if (keep) {
            Point c = center;
            center = project(c);
            viewpointChanged();
            return;
        }
        center = null;
        Viewpoint initial = map.getInitialViewpoint();
        Envelope extent = map.firstExtent();
        if (initial != null) setViewpoint(initial);
        else if (extent != null) setViewpoint(new Viewpoint(extent));
        else setViewpoint(new Viewpoint(new Point(0, 0, map.getSpatialReference()), DEFAULT_SCALE));
    }

    @Override
    public SpatialReference getSpatialReference() {
        return map != null ? map.getSpatialReference() : null;
    }

    private <G extends Geometry> G project(G geometry) {
        SpatialReference sr = getSpatialReference();
        if (geometry == null || sr == null || geometry.getSpatialReference() == null || sr.equals(geometry.getSpatialReference())) {
            return geometry;
        }
        @SuppressWarnings("unchecked") G projected = (G) GeometryEngine.project(geometry, sr);
        return projected;
    }

    double viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    double viewHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Only the wkid range decides the unit here: 4000 to 4999 count as degrees and every other
     * reference counts as metres, so a reference in feet is treated as metres. The SDK takes the
     * unit from the spatial reference itself.
     */
    private static double metersPerUnit(SpatialReference sr) {
        int wkid = sr != null ? sr.getWkid() : 0;
        return wkid >= 4000 && wkid < 5000 ? METERS_PER_DEGREE : 1;
    }

    private double dpi() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.densityDpi > 0 ? metrics.densityDpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    @Override
    double unitsPerPixel() {
        Point c = center;
        return scale * METERS_PER_INCH / dpi() / metersPerUnit(c != null ? c.getSpatialReference() : getSpatialReference());
    }

    @Override
    public void setViewpoint(Viewpoint viewpoint) {
        Geometry target = project(viewpoint.getTargetGeometry());
        if (target == null || target.isEmpty()) return;
        if (!Double.isNaN(viewpoint.getTargetScale())) {
            apply((Point) target, viewpoint.getTargetScale(), viewpoint.getRotation());
            return;
        }
        Envelope extent = target.getExtent();
        double w = extent.getXMax() - extent.getXMin();
        double h = extent.getYMax() - extent.getYMin();
        double newScale = scale;
        if (w > 0 || h > 0) {
            double unitsPerPixel = Math.max(w / viewWidth(), h / viewHeight());
            newScale = unitsPerPixel * metersPerUnit(extent.getSpatialReference()) * dpi() / METERS_PER_INCH;
        }
        apply(extent.getCenter(), newScale, viewpoint.getRotation());
    }

    private void apply(Point newCenter, double newScale, double newRotation) {
        if (map != null && map.getMinScale() > 0) newScale = Math.min(newScale, map.getMinScale());
        if (map != null && map.getMaxScale() > 0) newScale = Math.max(newScale, map.getMaxScale());
        boolean scaleChanged = newScale != scale;
        center = newCenter;
        scale = newScale;
        rotation = newRotation;
        viewpointChanged();
        if (scaleChanged) {
            for (MapScaleChangedListener l : mapScaleListeners) {
                SettableListenableFuture.dispatch(() -> l.mapScaleChanged(new MapScaleChangedEvent()));
            }
        }
    }

    public ListenableFuture<Boolean> setViewpointGeometryAsync(Geometry boundingGeometry) {
        setViewpoint(new Viewpoint(boundingGeometry, rotation));
        return SettableListenableFuture.completed(Boolean.TRUE);
    }

    /**
     * The move is applied at once and reported done, whereas the SDK animates to the new centre
     * and scale before completing the future.
     */
    public ListenableFuture<Boolean> setViewpointCenterAsync(Point center, double scale) {
        Point c = project(center);
        if (c != null && !c.isEmpty()) apply(c, scale, rotation);
        return SettableListenableFuture.completed(Boolean.TRUE);
    }

    void setViewpointScale(double newScale) {
        Point c = center;
        if (c != null) apply(c, newScale, rotation);
    }

    /**
     * The rotation changes at once here, while the SDK animates the turn before completing.
     */
    public ListenableFuture<Boolean> setViewpointRotationAsync(double angleDegrees) {
        Point c = center;
        if (c != null && rotation != angleDegrees) apply(c, scale, angleDegrees);
        return SettableListenableFuture.completed(Boolean.TRUE);
    }

    public double getMapScale() {
        return scale;
    }

    public double getMapRotation() {
        return rotation;
    }

    @Override
    Point toLocation(double screenX, double screenY) {
        Point c = center;
        if (c == null) return null;
        double upp = unitsPerPixel();
        double dx = screenX - viewWidth() / 2;
        double dy = viewHeight() / 2 - screenY;
        double r = Math.toRadians(rotation);
        double x = c.getX() + upp * (dx * Math.cos(r) + dy * Math.sin(r));
        double y = c.getY() + upp * (-dx * Math.sin(r) + dy * Math.cos(r));
        return new Point(x, y, c.getSpatialReference());
    }

    public Point screenToLocation(android.graphics.Point screenPoint) {
        return toLocation(screenPoint.x, screenPoint.y);
    }

    public android.graphics.Point locationToScreen(Point mapPoint) {
        Point c = center;
        if (c == null || mapPoint == null) return null;
        Point p = mapPoint;
        if (p.getSpatialReference() != null && c.getSpatialReference() != null && !p.getSpatialReference().equals(c.getSpatialReference())) {
            p = (Point) GeometryEngine.project(p, c.getSpatialReference());
        }
        double upp = unitsPerPixel();
        double vx = (p.getX() - c.getX()) / upp;
        double vy = (p.getY() - c.getY()) / upp;
        double r = Math.toRadians(rotation);
        double sx = vx * Math.cos(r) - vy * Math.sin(r);
        double sy = vx * Math.sin(r) + vy * Math.cos(r);
        return new android.graphics.Point((int) Math.round(viewWidth() / 2 + sx), (int) Math.round(viewHeight() / 2 - sy));
    }

    /** The view's four corners on the map (null while there is no map). */
    public Polygon getVisibleArea() {
        if (center == null) return null;
        double w = viewWidth();
        double h = viewHeight();
        PointCollection corners = new PointCollection(center.getSpatialReference());
        corners.add(toLocation(0, h));
        corners.add(toLocation(w, h));
        corners.add(toLocation(w, 0));
        corners.add(toLocation(0, 0));
        return new Polygon(corners);
    }

    public LocationDisplay getLocationDisplay() {
        if (locationDisplay == null) locationDisplay = new LocationDisplay(this);
        return locationDisplay;
    }

    LocationDisplay locationDisplayIfAny() {
        return locationDisplay;
    }

    public void addMapScaleChangedListener(MapScaleChangedListener listener) {
        mapScaleListeners.add(listener);
    }

    public boolean removeMapScaleChangedListener(MapScaleChangedListener listener) {
        return mapScaleListeners.remove(listener);
    }

    /** Nothing is drawn: the grid and the wrap-around mode are not kept. */
    public void setBackgroundGrid(BackgroundGrid grid) {
    }

    public void setWrapAroundMode(WrapAroundMode mode) {
    }

    public SelectionProperties getSelectionProperties() {
        return selectionProperties;
    }

    /**
     * Only the location display is stopped here, whereas the SDK's dispose releases all of the
     * view's resources.
     */
    @Override
    public void dispose() {
        if (locationDisplay != null) locationDisplay.stop();
    }
}
