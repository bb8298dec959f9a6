// Stand-in for the ArcGIS Runtime SDK class ArcGISFeatureLayerInfo, written from the app's callers.
package com.esri.arcgisruntime.arcgisservices;

import org.json.JSONObject;

/** What a feature layer says of itself: its description and whether it shows by default. */
public final class ArcGISFeatureLayerInfo {

    private final String description;
    private final boolean defaultVisibility;

    private ArcGISFeatureLayerInfo(String description, boolean defaultVisibility) {
        this.description = description;
        this.defaultVisibility = defaultVisibility;
    }

    /** Reads the keys {@code description} (default "") and {@code defaultVisibility} (default true). */
    public static ArcGISFeatureLayerInfo fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new ArcGISFeatureLayerInfo(o.optString("description", ""), o.optBoolean("defaultVisibility", true));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDefaultVisibility() {
        return defaultVisibility;
    }
}
