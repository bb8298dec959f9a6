// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.CoordinateFormatter, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.Locale;

public final class CoordinateFormatter {

    public enum LatitudeLongitudeFormat {
        DECIMAL_DEGREES
    }

    private CoordinateFormatter() {
    }

    /** "&lt;lat&gt;&lt;N|S&gt; &lt;lon&gt;&lt;E|W&gt;" with unsigned, zero-padded degrees, e.g. "23.550520000S 046.633309000W". */
    public static String toLatitudeLongitude(Point point, LatitudeLongitudeFormat format, int decimalPlaces) {
        // The format argument is ignored, so output is always decimal degrees; the SDK can also
        // write degrees-minutes and degrees-minutes-seconds.
        Point p = (Point) GeometryEngine.project(point, SpatialReference.create(4326));
        int d = Math.max(decimalPlaces, 0);
        String lat = String.format(Locale.US, "%0" + (d > 0 ? d + 3 : 2) + "." + d + "f", Math.abs(p.getY()));
        String lon = String.format(Locale.US, "%0" + (d > 0 ? d + 4 : 3) + "." + d + "f", Math.abs(p.getX()));
        return lat + (p.getY() < 0 ? "S" : "N") + " " + lon + (p.getX() < 0 ? "W" : "E");
    }
}
