// Stand-in for the ArcGIS Runtime SDK class SelectionProperties, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public final class SelectionProperties {

    private final int color;

    SelectionProperties(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
