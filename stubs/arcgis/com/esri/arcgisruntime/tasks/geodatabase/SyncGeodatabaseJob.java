// Stand-in for the ArcGIS Runtime SDK class SyncGeodatabaseJob, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.loadable.LoadStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Sends the geodatabase's local edits of the chosen layers to the service (see GeodatabaseSyncTask). */
public final class SyncGeodatabaseJob extends Job {

    private final GeodatabaseSyncTask task;
    private final SyncGeodatabaseParameters parameters;
    private final Geodatabase geodatabase;

    SyncGeodatabaseJob(GeodatabaseSyncTask task, SyncGeodatabaseParameters parameters, Geodatabase geodatabase) {
        this.task = task;
        this.parameters = parameters;
        this.geodatabase = geodatabase;
    }

    @Override
    protected void execute() {
        new Thread(() -> {
            try {
                geodatabase.loadAsync();
                if (geodatabase.getLoadStatus() != LoadStatus.LOADED) throw geodatabase.getLoadError();
                List<Long> layerIds = new ArrayList<>();
                for (SyncLayerOption option : parameters.getLayerOptions()) layerIds.add(option.layerId);
                String body = new JSONObject().put("syncDirection", parameters.syncDirection.name())
                        .put("edits", new JSONArray(geodatabase.getLocalEditsJson(layerIds))).toString();
                task.request("/sync", "f=json", body);
                // The sent edits are dropped even for BIDIRECTIONAL, with nothing applied locally,
                // where the SDK also downloads the service's changes into the geodatabase.
                geodatabase.clearLocalEdits(layerIds);
                done(null);
            } catch (Exception e) {
                done(GeodatabaseSyncTask.failure("The geodatabase can't be synced", e));
            }
        }).start();
    }
}
