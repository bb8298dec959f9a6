// Stand-in for the ArcGIS Runtime SDK class TravelMode, written from the app's callers.
package com.esri.arcgisruntime.tasks.networkanalysis;

/** How a route travels: by time, at each road's MAX_SPEED (km/h) or at the mode's speed where a road has none. */
public final class TravelMode {

    private final String name;
    /**
     * The SDK's TravelMode has no speed field like this one.
     */
    final double defaultSpeed;

    TravelMode(String name, double defaultSpeed) {
        this.name = name;
        this.defaultSpeed = defaultSpeed;
    }

    public String getName() {
        return name;
    }
}
