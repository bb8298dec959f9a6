// Stand-in for the ArcGIS Runtime SDK class MapScaleChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public class MapScaleChangedEvent {

    MapScaleChangedEvent() {
    }
}
