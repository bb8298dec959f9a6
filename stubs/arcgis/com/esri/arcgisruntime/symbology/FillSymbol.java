// Stand-in for the ArcGIS Runtime SDK class FillSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

public abstract class FillSymbol extends Symbol {

    final int color;
    LineSymbol outline;

    FillSymbol(int color, LineSymbol outline) {
        this.color = color;
        this.outline = outline;
    }

    public LineSymbol getOutline() {
        return outline;
    }
}
