// Stand-in for the ArcGIS Runtime SDK class ArcGISFeatureServiceInfo, written from the app's callers.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONException;
import org.json.JSONObject;

/** What a feature service says of itself (its JSON description): here only whether it syncs. */
public final class ArcGISFeatureServiceInfo {

    private final boolean syncEnabled;

    private ArcGISFeatureServiceInfo(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /** Reads the service's JSON description; its key {@code syncEnabled} says whether it syncs. */
    public static ArcGISFeatureServiceInfo fromJson(String json) {
        try {
            return new ArcGISFeatureServiceInfo(new JSONObject(json).optBoolean("syncEnabled", false));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }
}
