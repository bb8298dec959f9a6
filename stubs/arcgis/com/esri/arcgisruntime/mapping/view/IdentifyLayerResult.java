// Stand-in for the ArcGIS Runtime SDK class IdentifyLayerResult, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.layers.LayerContent;
import com.esri.arcgisruntime.mapping.GeoElement;

import java.util.List;

/**
 * No popups or sublayer results here, unlike the ArcGIS Runtime class.
 */
public final class IdentifyLayerResult {

    private final LayerContent layerContent;
    private final List<GeoElement> elements;

    IdentifyLayerResult(LayerContent layerContent, List<GeoElement> elements) {
        this.layerContent = layerContent;
        this.elements = elements;
    }

    public List<GeoElement> getElements() {
        return elements;
    }

    public LayerContent getLayerContent() {
        return layerContent;
    }
}
