// Stand-in for the ArcGIS Runtime SDK enum com.esri.arcgisruntime.geometry.LinearUnitId, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/**
 * Only four units are defined here; the SDK enum has more, such as FEET and YARDS.
 */
public enum LinearUnitId {
    INCHES(109008, "in", 0.0254),
    KILOMETERS(9036, "km", 1000.0),
    METERS(9001, "m", 1.0),
    MILES(9093, "mi", 1609.344);

    final int id;
    final String abbreviation;
    final double meters;

    LinearUnitId(int id, String abbreviation, double meters) {
        this.id = id;
        this.abbreviation = abbreviation;
        this.meters = meters;
    }
}
