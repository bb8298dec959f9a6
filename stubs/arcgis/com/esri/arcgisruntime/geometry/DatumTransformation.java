// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.DatumTransformation, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public abstract class DatumTransformation {

    DatumTransformation() {
    }
}
