// Stand-in for the ArcGIS Runtime SDK interface DrawStatusChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface DrawStatusChangedListener {

    void drawStatusChanged(DrawStatusChangedEvent drawStatusChangedEvent);
}
