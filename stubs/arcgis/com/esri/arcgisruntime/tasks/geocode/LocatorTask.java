// Stand-in for the ArcGIS Runtime SDK class LocatorTask, written from the app's callers.
package com.esri.arcgisruntime.tasks.geocode;

/** A geocoder. The app only asks a map package for one and uses nothing of it; the stand-in's packages have none. */
public final class LocatorTask {

    /**
     * No instance can be made here, unlike the SDK, whose LocatorTask has public constructors.
     */
    private LocatorTask() {
    }
}
