// Stand-in for the ArcGIS Runtime SDK class SelectedVertexChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public class SelectedVertexChangedEvent {

    SelectedVertexChangedEvent() {
    }
}
