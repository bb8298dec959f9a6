// Stand-in for the ArcGIS Runtime SDK class BackgroundGrid, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

/** Kept by the map view; nothing is drawn. */
public final class BackgroundGrid {

    private final int color;
    private final int gridLineColor;
    private final float gridLineWidth;
    private final float gridSize;

    public BackgroundGrid(int color, int gridLineColor, float gridLineWidth, float gridSize) {
        this.color = color;
        this.gridLineColor = gridLineColor;
        this.gridLineWidth = gridLineWidth;
        this.gridSize = gridSize;
    }
}
