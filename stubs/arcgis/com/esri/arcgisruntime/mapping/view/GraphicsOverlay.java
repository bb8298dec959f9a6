// Stand-in for the ArcGIS Runtime SDK class GraphicsOverlay, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.symbology.Renderer;

import java.util.List;

public final class GraphicsOverlay {

    private final ListenableList<Graphic> graphics = new ListenableArrayList<>();
    private Renderer renderer;
    private int selectionColor;

    public GraphicsOverlay() {
    }

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    public void selectGraphics(List<Graphic> graphics) {
        for (Graphic g : graphics) g.selected = true;
    }

    public void clearSelection() {
        for (Graphic g : graphics) g.selected = false;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setSelectionColor(int color) {
        this.selectionColor = color;
    }
}
