// Stand-in for the ArcGIS Runtime SDK class ViewpointChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public class ViewpointChangedEvent {

    ViewpointChangedEvent() {
    }
}
