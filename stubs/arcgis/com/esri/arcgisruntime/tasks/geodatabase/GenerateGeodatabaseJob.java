// Stand-in for the ArcGIS Runtime SDK class GenerateGeodatabaseJob, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

import com.esri.arcgisruntime.concurrent.Job;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/** Fetches the service's replica file to the path and opens it (see GeodatabaseSyncTask). */
public final class GenerateGeodatabaseJob extends Job {

    private final GeodatabaseSyncTask task;
    private final GenerateGeodatabaseParameters parameters;
    private final String path;
    private volatile Geodatabase result;

    GenerateGeodatabaseJob(GeodatabaseSyncTask task, GenerateGeodatabaseParameters parameters, String path) {
        this.task = task;
        this.parameters = parameters;
        this.path = path;
    }

    /** The opened geodatabase once the job has succeeded, else null. */
    public Geodatabase getResult() {
        return result;
    }

    @Override
    protected void execute() {
        new Thread(() -> {
            try {
                // No per-layer choices are sent, as these parameters hold none; the SDK's
                // parameters carry a GenerateLayerOption for each layer.
                String query = "returnAttachments=" + parameters.returnAttachments;
                if (parameters.extent != null) query += "&extent=" + URLEncoder.encode(parameters.extent.toJson(), "UTF-8");
                if (parameters.outSpatialReference != null) query += "&outSR=" + parameters.outSpatialReference.getWkid();
                byte[] file = task.request("/replica", query, null);
                File target = new File(path);
                File partial = new File(path + ".part");
                try (OutputStream out = new FileOutputStream(partial)) {
                    out.write(file);
                }
                if (!partial.renameTo(target)) throw new java.io.IOException("Can't write " + path);
                Geodatabase geodatabase = new Geodatabase(path);
                geodatabase.loadAsync();
                if (geodatabase.getLoadStatus() != LoadStatus.LOADED) throw geodatabase.getLoadError();
                result = geodatabase;
                done(null);
            } catch (Exception e) {
                done(GeodatabaseSyncTask.failure("The geodatabase can't be generated", e));
            }
        }).start();
    }
}
