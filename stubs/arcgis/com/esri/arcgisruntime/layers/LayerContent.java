// Stand-in for the ArcGIS Runtime SDK interface LayerContent, written from the app's callers.
package com.esri.arcgisruntime.layers;

/**
 * Declares nothing here; the SDK interface declares getName, isVisible, setVisible and
 * fetchLegendInfosAsync.
 */
public interface LayerContent {
}
