/*
 * Logs in by e-mail: it blanks the stored login and password, stores the e-mail and runs the login
 * flow, returning the raw reply as JSON. The e-mail path is taken only when the preferences report
 * AD login.
 */
package br.evvotec.gisagri.sync.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGisRest2 extends AbstractGisRestSecurity {
    public JSONObject login(String email) {
        try {
            preferenceManager.setUserPreferences("login", "");
            preferenceManager.setUserPreferences("password", "");

            preferenceManager.setUserPreferences("email", email);

            loginRequestAuth();
            return new JSONObject(getResponse());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void renewTokens() {
        loginRequestAuth();
    }
}
