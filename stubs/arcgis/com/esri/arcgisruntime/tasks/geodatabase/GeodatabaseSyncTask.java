// Stand-in for the ArcGIS Runtime SDK class GeodatabaseSyncTask, written from the app's callers.
package com.esri.arcgisruntime.tasks.geodatabase;

import android.util.Base64;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureServiceInfo;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.UserCredential;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A plain stand-in for a feature service's replica work (the real one is a whole server product).
 * It talks HTTP to the service URL the app gives, which the replacement server (stubs/server) serves:
 * <ul>
 * <li>load: {@code GET <url>?f=json}, the service's JSON description; its {@code syncEnabled} says whether it syncs;</li>
 * <li>generateGeodatabase: {@code GET <url>/replica?extent=<Esri JSON>&outSR=<wkid>&returnAttachments=<bool>}
 * answers the bytes of a {@code .geodatabase} file (the format at the top of Geodatabase), which is written to
 * the app's path and opened;</li>
 * <li>syncGeodatabase: {@code POST <url>/sync} with {@code {"syncDirection", "edits": Geodatabase.getLocalEditsJson}}
 * (JSON); a 2xx answer clears those edits. Nothing comes back down.</li>
 * </ul>
 * A user credential goes as HTTP Basic, a token as the query parameter {@code token}. The requests run on a
 * background thread; any failure fails the load or the job with an ArcGISRuntimeException.
 */
public final class GeodatabaseSyncTask {

    private final String url;
    private Credential credential;
    private ArcGISFeatureServiceInfo featureServiceInfo;
    private final LoadState loadState = new LoadState();

    public GeodatabaseSyncTask(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public ArcGISRuntimeException getLoadError() {
        return loadState.error();
    }

    public void loadAsync() {
        if (!loadState.begin()) return;
        new Thread(() -> {
            ArcGISRuntimeException error = null;
            try {
                featureServiceInfo = ArcGISFeatureServiceInfo.fromJson(new String(request("", "f=json", null), "UTF-8"));
            } catch (Exception e) {
                error = failure("The feature service can't be loaded", e);
            }
            loadState.end(error);
        }).start();
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    /** The service's description once loaded, else null. */
    public ArcGISFeatureServiceInfo getFeatureServiceInfo() {
        return featureServiceInfo;
    }

    public ListenableFuture<GenerateGeodatabaseParameters> createDefaultGenerateGeodatabaseParametersAsync(Geometry areaOfInterest) {
        // The future is complete at once, and only the extent and output spatial reference are
        // set, with attachments left off; the SDK fills its defaults, among them a layer option
        // for each of the service's layers, from the loaded service.
        GenerateGeodatabaseParameters parameters = new GenerateGeodatabaseParameters();
        parameters.setExtent(areaOfInterest);
        parameters.setOutSpatialReference(areaOfInterest == null ? null : areaOfInterest.getSpatialReference());
        return SettableListenableFuture.completed(parameters);
    }

    public GenerateGeodatabaseJob generateGeodatabase(GenerateGeodatabaseParameters parameters, String pathToGeodatabaseFile) {
        return new GenerateGeodatabaseJob(this, parameters, pathToGeodatabaseFile);
    }

    public SyncGeodatabaseJob syncGeodatabase(SyncGeodatabaseParameters parameters, Geodatabase geodatabase) {
        return new SyncGeodatabaseJob(this, parameters, geodatabase);
    }

    static ArcGISRuntimeException failure(String message, Exception cause) {
        return cause instanceof ArcGISRuntimeException ? (ArcGISRuntimeException) cause
                : new ArcGISRuntimeException(message + ": " + cause.getMessage(), cause);
    }

    /** GETs (body null) or POSTs JSON to the service URL plus path and query, answering the reply's bytes. */
    byte[] request(String path, String query, String body) throws Exception {
        String token = credential instanceof OAuthTokenCredential ? ((OAuthTokenCredential) credential).getAccessToken()
                : credential instanceof UserCredential ? ((UserCredential) credential).getToken() : null;
        if (token != null) query += "&token=" + URLEncoder.encode(token, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path + "?" + query).openConnection();
        try {
            if (credential instanceof UserCredential && ((UserCredential) credential).getPassword() != null) {
                String pair = credential.getUsername() + ":" + ((UserCredential) credential).getPassword();
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(pair.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new ArcGISRuntimeException("The feature service answered HTTP " + status);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
