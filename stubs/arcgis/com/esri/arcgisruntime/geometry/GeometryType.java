// Stand-in for the ArcGIS Runtime SDK enum com.esri.arcgisruntime.geometry.GeometryType, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public enum GeometryType {
    POINT,
    ENVELOPE,
    MULTIPOINT,
    POLYLINE,
    POLYGON
}
