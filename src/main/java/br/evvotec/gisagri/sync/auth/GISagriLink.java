/*
 * Sends a JSON body by POST to the ApplicationData URL through the authenticated flow; results
 * arrive only through the listeners the caller sets.
 */
package br.evvotec.gisagri.sync.auth;

import br.evvotec.gisagri.utils.HttpRequestParams;
import br.evvotec.gisagri.utils.PreferenceManager;

import org.json.JSONObject;

public class GISagriLink extends AbstractGisRestSecurity {
    public void ApplicationData(final JSONObject body) {
        beginRequestAuth(new HttpRequestParams() {{
            setMethod("POST");
            setUri(PreferenceManager.URLs.ApplicationData);
            setBody(body.toString());
        }});
    }
}
