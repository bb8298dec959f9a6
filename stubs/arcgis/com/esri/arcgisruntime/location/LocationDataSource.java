// Stand-in for the ArcGIS Runtime SDK class LocationDataSource, written from the app's callers.
package com.esri.arcgisruntime.location;

import com.esri.arcgisruntime.geometry.Point;

/** Only its Location value class is used; the stand-in's LocationDisplay reads Android's LocationManager. */
public abstract class LocationDataSource {

    LocationDataSource() {
    }

    /** A fix: position in WGS84 (z the altitude when known), velocity in m/s, vertical accuracy in m (NaN when unknown). */
    public static class Location {

        private final Point position;
        private final double velocity;
        private final double verticalAccuracy;

        public Location(Point position, double velocity, double verticalAccuracy) {
            this.position = position;
            this.velocity = velocity;
            this.verticalAccuracy = verticalAccuracy;
        }

        public Point getPosition() {
            return position;
        }

        public double getVelocity() {
            return velocity;
        }

        public double getVerticalAccuracy() {
            return verticalAccuracy;
        }
    }
}
