// Stand-in for the ArcGIS Runtime SDK class DefaultMapViewOnTouchListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.esri.arcgisruntime.geometry.Point;

/**
 * Turns Android's touch events on the map view into map gestures: a confirmed single tap, long press, drag
 * (pans, and turns auto-pan off), double tap (zooms in), pinch (zooms) and two-finger turn (rotates, angle
 * in degrees counter-clockwise). Subclasses override the gesture methods. A sketch started on the map view
 * takes each tap itself, as a vertex, before the tap method runs and whatever it does.
 */
public class DefaultMapViewOnTouchListener implements View.OnTouchListener {

    protected MapView mMapView;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    private double lastAngle = Double.NaN;
    private boolean navigating;

    public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
        mMapView = mapView;
        // Scroll and double tap are handled inside this detector, so a subclass can't override
        // them, unlike the SDK's listener, which exposes onScroll, onDoubleTap and onFling as
        // overridable methods; no fling is handled here.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                SketchEditor sketchEditor = mMapView.sketchEditor;
                Point p = mMapView.toLocation(e.getX(), e.getY());
                if (sketchEditor != null && sketchEditor.isStarted() && p != null) sketchEditor.addVertex(p);
                return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DefaultMapViewOnTouchListener.this.onLongPress(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Point p = mMapView.toLocation(e.getX(), e.getY());
                if (p != null) mMapView.setViewpointCenterAsync(p, mMapView.getMapScale() / 2);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Point p = mMapView.toLocation(mMapView.viewWidth() / 2 + distanceX, mMapView.viewHeight() / 2 + distanceY);
                if (p == null) return false;
                navigating(true);
                LocationDisplay locationDisplay = mMapView.locationDisplayIfAny();
                if (locationDisplay != null) locationDisplay.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
                mMapView.setViewpointCenterAsync(p, mMapView.getMapScale());
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (detector.getScaleFactor() <= 0) return false;
                navigating(true);
                mMapView.setViewpointScale(mMapView.getMapScale() / detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                DefaultMapViewOnTouchListener.this.onScaleEnd(detector);
            }
        });
    }

    private void navigating(boolean now) {
        if (navigating == now) return;
        navigating = now;
        mMapView.navigationChanged(now);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() == 2 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double angle = Math.toDegrees(Math.atan2(-(event.getY(1) - event.getY(0)), event.getX(1) - event.getX(0)));
            if (!Double.isNaN(lastAngle)) {
                double delta = angle - lastAngle;
                if (delta > 180) delta -= 360;
                if (delta < -180) delta += 360;
                if (delta != 0) onRotate(event, delta);
            }
            lastAngle = angle;
        } else if (event.getPointerCount() != 2 || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            lastAngle = Double.NaN;
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            navigating(false);
        }
        return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /** Turns the map by the angle (degrees, counter-clockwise). */
    public boolean onRotate(MotionEvent event, double rotationAngle) {
        navigating(true);
        mMapView.setViewpointRotationAsync(mMapView.getMapRotation() + rotationAngle);
        return true;
    }
}
