// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.GeodeticDistanceResult, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class GeodeticDistanceResult {

    /**
     * This stub keeps only the distance; the SDK result also gives both azimuths and their units.
     */
    private final double distance;

    GeodeticDistanceResult(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
