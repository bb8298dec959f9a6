// Stand-in for the ArcGIS Runtime SDK class OAuthTokenCredential, written from the app's callers.
package com.esri.arcgisruntime.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credential from the sign-in service. That service can't be reached here, so one only comes back
 * from JSON that toJson wrote (the app keeps it in its preferences).
 */
public final class OAuthTokenCredential extends Credential {

    private final String username;
    private final String accessToken;

    private OAuthTokenCredential(String username, String accessToken) {
        this.username = username;
        this.accessToken = accessToken;
    }

    public static OAuthTokenCredential fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new OAuthTokenCredential(o.optString("username", null), o.optString("accessToken", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toJson() {
        try {
            return new JSONObject().put("username", username).put("accessToken", accessToken).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
