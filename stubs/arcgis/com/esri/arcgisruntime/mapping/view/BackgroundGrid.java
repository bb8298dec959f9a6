// Stand-in for the ArcGIS Runtime SDK class BackgroundGrid, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

/** Nothing is drawn, so the grid's colours and sizes are not kept. */
public final class BackgroundGrid {

    public BackgroundGrid(int color, int gridLineColor, float gridLineWidth, float gridSize) {
    }
}
