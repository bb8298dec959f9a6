// Stand-in for the ArcGIS Runtime SDK enum com.esri.arcgisruntime.geometry.AreaUnitId, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/**
 * This stub has four units only; the SDK enum also has others, such as SQUARE_FEET and
 * SQUARE_MILES.
 */
public enum AreaUnitId {
    ACRES(109402, "ac", 4046.8564224),
    HECTARES(109401, "ha", 10000.0),
    SQUARE_KILOMETERS(109414, "km²", 1000000.0),
    SQUARE_METERS(109404, "m²", 1.0);

    final int id;
    final String abbreviation;
    final double squareMeters;

    AreaUnitId(int id, String abbreviation, double squareMeters) {
        this.id = id;
        this.abbreviation = abbreviation;
        this.squareMeters = squareMeters;
    }
}
