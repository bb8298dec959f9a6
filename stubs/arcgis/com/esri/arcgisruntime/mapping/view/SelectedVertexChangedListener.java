// Stand-in for the ArcGIS Runtime SDK interface SelectedVertexChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface SelectedVertexChangedListener {

    void selectedVertexChanged(SelectedVertexChangedEvent event);
}
