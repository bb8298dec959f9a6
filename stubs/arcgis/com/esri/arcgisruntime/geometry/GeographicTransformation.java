// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.GeographicTransformation, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class GeographicTransformation extends DatumTransformation {

    private final GeographicTransformationStep step;

    private GeographicTransformation(GeographicTransformationStep step) {
        this.step = step;
    }

    public static GeographicTransformation create(GeographicTransformationStep step) {
        return new GeographicTransformation(step);
    }
}
