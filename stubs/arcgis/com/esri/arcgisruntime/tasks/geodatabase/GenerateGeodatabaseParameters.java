// Stand-in for the ArcGIS Runtime SDK class GenerateGeodatabaseParameters, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;

/** What a replica is asked for; GeodatabaseSyncTask sends these to the service. */
public final class GenerateGeodatabaseParameters {

    Geometry extent;
    SpatialReference outSpatialReference;
    boolean returnAttachments;

    /**
     * Only the task's default-parameters call makes these here; the SDK also has a public
     * constructor.
     */
    GenerateGeodatabaseParameters() {
    }

    public void setExtent(Geometry extent) {
        this.extent = extent;
    }

    public void setOutSpatialReference(SpatialReference sr) {
        this.outSpatialReference = sr;
    }

    public void setReturnAttachments(boolean returnAttachments) {
        this.returnAttachments = returnAttachments;
    }
}
