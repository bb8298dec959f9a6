// Stand-in for the ArcGIS Runtime SDK interface MapScaleChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface MapScaleChangedListener {

    void mapScaleChanged(MapScaleChangedEvent event);
}
