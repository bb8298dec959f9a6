// Stand-in for the ArcGIS Runtime SDK enum com.esri.arcgisruntime.geometry.GeodeticCurveType, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/**
 * Only GEODESIC exists here; the SDK enum also has LOXODROME, GREAT_ELLIPTIC, NORMAL_SECTION and
 * SHAPE_PRESERVING.
 */
public enum GeodeticCurveType {
    GEODESIC
}
