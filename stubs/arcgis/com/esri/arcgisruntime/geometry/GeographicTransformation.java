// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.GeographicTransformation, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class GeographicTransformation extends DatumTransformation {

    private GeographicTransformation() {
    }

    /** The step is not kept: projections here apply no datum shift. */
    public static GeographicTransformation create(GeographicTransformationStep step) {
        return new GeographicTransformation();
    }
}
