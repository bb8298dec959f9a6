// Stand-in for the ArcGIS Runtime SDK interface NavigationChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface NavigationChangedListener {

    void navigationChanged(NavigationChangedEvent navigationChangedEvent);
}
