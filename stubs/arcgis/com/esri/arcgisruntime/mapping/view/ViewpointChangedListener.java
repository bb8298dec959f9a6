// Stand-in for the ArcGIS Runtime SDK interface ViewpointChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface ViewpointChangedListener {

    void viewpointChanged(ViewpointChangedEvent viewpointChangedEvent);
}
