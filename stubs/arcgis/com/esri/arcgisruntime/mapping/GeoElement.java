// Stand-in for the ArcGIS Runtime SDK interface GeoElement, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Geometry;

import java.util.Map;

public interface GeoElement {

    Map<String, Object> getAttributes();

    Geometry getGeometry();
}
