// Stand-in for the ArcGIS Runtime SDK class UserCredential, written from the app's callers.
package com.esri.arcgisruntime.security;

import org.json.JSONException;
import org.json.JSONObject;

/** A user name and password, or a token given by a server (the stand-in's tasks send it with their requests). */
public final class UserCredential extends Credential {

    private final String username;
    private final String password;
    private String token;
    private String referer;

    public UserCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static UserCredential createFromToken(String token, String referer) {
        UserCredential credential = new UserCredential(null, null);
        credential.token = token;
        credential.referer = referer;
        return credential;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The token given to createFromToken, or null. */
    public String getToken() {
        return token;
    }

    @Override
    public String toJson() {
        try {
            return new JSONObject().put("username", username).put("password", password)
                    .put("token", token).put("referer", referer).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
