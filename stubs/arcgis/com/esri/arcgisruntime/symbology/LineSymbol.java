// Stand-in for the ArcGIS Runtime SDK class LineSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

public abstract class LineSymbol extends Symbol {

    final int color;
    final float width;

    LineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }
}
