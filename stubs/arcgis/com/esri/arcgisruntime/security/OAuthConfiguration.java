// Stand-in for the ArcGIS Runtime SDK class OAuthConfiguration, written from the app's callers.
package com.esri.arcgisruntime.security;

import java.net.MalformedURLException;
import java.net.URL;

/** The sign-in settings for a portal. The sign-in service can't be reached here, so nothing reads them. */
public final class OAuthConfiguration {

    /**
     * This stub drops clientId and redirectUri and checks only that the portal URL parses.
     */
    public OAuthConfiguration(String portalUrl, String clientId, String redirectUri) throws MalformedURLException {
        new URL(portalUrl);
    }
}
