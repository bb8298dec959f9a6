// Stand-in for the ArcGIS Runtime SDK class GraphicsOverlay, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.symbology.Renderer;

import java.util.List;

public final class GraphicsOverlay {

    private final ListenableList<Graphic> graphics = new ListenableArrayList<>();

    public GraphicsOverlay() {
    }

    public ListenableList<Graphic> getGraphics() {
        return graphics;
    }

    // Nothing is drawn, so the selection, renderer and selection colour are not kept.

    public void selectGraphics(List<Graphic> graphics) {
    }

    public void clearSelection() {
    }

    public void setRenderer(Renderer renderer) {
    }

    public void setSelectionColor(int color) {
    }
}
