// Stand-in for the ArcGIS Runtime SDK class LicenseInfo, written from the app's callers.
package com.esri.arcgisruntime;

import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in's licence info is JSON naming its level: {"licenseLevel":"STANDARD"}. */
public final class LicenseInfo {

    private final LicenseLevel licenseLevel;

    private LicenseInfo(LicenseLevel licenseLevel) {
        this.licenseLevel = licenseLevel;
    }

    LicenseLevel getLevel() {
        return licenseLevel;
    }

    public static LicenseInfo fromJson(String json) {
        try {
            return new LicenseInfo(LicenseLevel.valueOf(new JSONObject(json).getString("licenseLevel")));
        } catch (JSONException | RuntimeException e) {
            throw new IllegalArgumentException("invalid license info", e);
        }
    }

    public String toJson() {
        try {
            return new JSONObject().put("licenseLevel", licenseLevel.name()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
