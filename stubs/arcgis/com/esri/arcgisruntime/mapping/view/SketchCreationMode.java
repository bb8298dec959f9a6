// Stand-in for the ArcGIS Runtime SDK enum SketchCreationMode, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

/**
 * The library's enum also has freehand and shape modes; this stub has four.
 */
public enum SketchCreationMode {
    POINT,
    MULTIPOINT,
    POLYLINE,
    POLYGON
}
