// Stand-in for the ArcGIS Runtime SDK class SyncGeodatabaseParameters, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

import java.util.ArrayList;
import java.util.List;

public final class SyncGeodatabaseParameters {

    /**
     * Only BIDIRECTIONAL exists here, where the SDK also has NONE, DOWNLOAD and UPLOAD.
     */
    public enum SyncDirection {
        BIDIRECTIONAL
    }

    private final List<SyncLayerOption> layerOptions = new ArrayList<>();
    SyncDirection syncDirection = SyncDirection.BIDIRECTIONAL;

    public SyncGeodatabaseParameters() {
    }

    public List<SyncLayerOption> getLayerOptions() {
        return layerOptions;
    }

    public void setSyncDirection(SyncDirection direction) {
        this.syncDirection = direction;
    }
}
