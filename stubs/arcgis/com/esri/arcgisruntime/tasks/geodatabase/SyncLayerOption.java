// Stand-in for the ArcGIS Runtime SDK class SyncLayerOption, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

/** A layer (by its service layer id) whose edits a sync sends. */
public final class SyncLayerOption {

    final long layerId;

    public SyncLayerOption(long layerId) {
        this.layerId = layerId;
    }
}
