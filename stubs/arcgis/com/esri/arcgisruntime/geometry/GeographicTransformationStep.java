// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.GeographicTransformationStep, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** Kept only as a handle: the projections the app makes (4326 to and from Web Mercator) need no datum shift. */
public final class GeographicTransformationStep {

    private GeographicTransformationStep() {
    }

    public static GeographicTransformationStep create(int wkid) {
        // The wkid is ignored and every call succeeds; the SDK builds the step that the wkid
        // names.
        return new GeographicTransformationStep();
    }
}
