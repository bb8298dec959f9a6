/*
 * Logs in with a username and password: it stores them, runs the login flow and returns the raw
 * login reply as JSON. renewTokens repeats the login with the stored credentials.
 */
package br.evvotec.gisagri.sync.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGisRest extends AbstractGisRestSecurity {
    public JSONObject login(String login, String password) {
        try {
            preferenceManager.setUserPreferences("login", login);
            preferenceManager.setUserPreferences("password", password);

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
