// Stand-in for the ArcGIS Runtime SDK class NavigationChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public class NavigationChangedEvent {

    private final boolean navigating;

    NavigationChangedEvent(boolean navigating) {
        this.navigating = navigating;
    }

    public boolean isNavigating() {
        return navigating;
    }
}
