// Stand-in for the ArcGIS Runtime SDK class LocationDisplay, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.location.LocationDataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's position on the map view. Fixes come from Android's LocationManager (GPS and network
 * providers, on the main looper; under Robolectric a test feeds them through the shadow LocationManager).
 * With auto-pan on, each fix recentres the view; panning by hand turns auto-pan off.
 */
public final class LocationDisplay {

    public enum AutoPanMode {
        OFF,
        RECENTER,
        NAVIGATION,
        COMPASS_NAVIGATION
    }

    public interface LocationChangedListener {
        void onLocationChanged(LocationChangedEvent locationChangedEvent);
    }

    public static class LocationChangedEvent {

        private final LocationDataSource.Location location;

        LocationChangedEvent(LocationDataSource.Location location) {
            this.location = location;
        }

        public LocationDataSource.Location getLocation() {
            return location;
        }
    }

    private final MapView mapView;
    private final List<LocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            fix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private volatile boolean started;
    private volatile AutoPanMode autoPanMode = AutoPanMode.OFF;
    private volatile LocationDataSource.Location location;

    LocationDisplay(MapView mapView) {
        this.mapView = mapView;
    }

    private LocationManager locationManager() {
        return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fails (and stays stopped) without a GPS or network provider or without the location permission. */
    public ListenableFuture<Void> startAsync() {
        SettableListenableFuture<Void> future = new SettableListenableFuture<>();
        if (started) {
            future.set(null);
            return future;
        }
        try {
            LocationManager manager = locationManager();
            List<String> providers = manager.getAllProviders();
            boolean any = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!providers.contains(provider)) continue;
                manager.requestLocationUpdates(provider, 1000L, 0f, androidListener, Looper.getMainLooper());
                any = true;
            }
            if (!any) throw new IllegalStateException("No location provider");
            started = true;
            android.location.Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) fix(last);
            future.set(null);
        } catch (RuntimeException e) {
            future.setException(e);
        }
        return future;
    }

    public void stop() {
        if (!started) return;
        started = false;
        locationManager().removeUpdates(androidListener);
    }

    public boolean isStarted() {
        return started;
    }

    public AutoPanMode getAutoPanMode() {
        return autoPanMode;
    }

    /**
     * Every mode other than OFF only recentres at the current scale here. In the SDK, NAVIGATION
     * also moves the position toward the bottom of the view and turns the map to the direction of
     * travel, and COMPASS_NAVIGATION turns the map by the compass heading.
     */
    public void setAutoPanMode(AutoPanMode autoPanMode) {
        this.autoPanMode = autoPanMode;
        if (autoPanMode != AutoPanMode.OFF) recenter();
    }

    public LocationDataSource.Location getLocation() {
        return location;
    }

    /** The last fix in the map view's spatial reference. */
    public Point getMapLocation() {
        LocationDataSource.Location l = location;
        if (l == null) return null;
        SpatialReference sr = mapView.getSpatialReference();
        Point p = l.getPosition();
        return sr == null || sr.equals(p.getSpatialReference()) ? p : (Point) GeometryEngine.project(p, sr);
    }

    public void addLocationChangedListener(LocationChangedListener listener) {
        listeners.add(listener);
    }

    public boolean removeLocationChangedListener(LocationChangedListener listener) {
        return listeners.remove(listener);
    }

    /** Nothing is drawn, so the location symbol's visibility is not kept. */
    public void setShowLocation(boolean show) {
    }

    private void fix(android.location.Location a) {
        if (!started) return;
        Point position = a.hasAltitude()
                ? new Point(a.getLongitude(), a.getLatitude(), a.getAltitude(), SpatialReference.create(4326))
                : new Point(a.getLongitude(), a.getLatitude(), SpatialReference.create(4326));
        double verticalAccuracy = Build.VERSION.SDK_INT >= 26 && a.hasVerticalAccuracy() ? a.getVerticalAccuracyMeters() : Double.NaN;
        LocationDataSource.Location l = new LocationDataSource.Location(position, a.hasSpeed() ? a.getSpeed() : 0, verticalAccuracy);
        location = l;
        if (autoPanMode != AutoPanMode.OFF) recenter();
        for (LocationChangedListener listener : listeners) {
            SettableListenableFuture.dispatch(() -> listener.onLocationChanged(new LocationChangedEvent(l)));
        }
    }

    private void recenter() {
        Point p = getMapLocation();
        if (p != null) mapView.setViewpointCenterAsync(p, mapView.getMapScale());
    }
}
