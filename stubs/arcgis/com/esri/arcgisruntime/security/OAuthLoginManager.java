// Stand-in for the ArcGIS Runtime SDK class OAuthLoginManager, written from the app's callers.
package com.esri.arcgisruntime.security;

/** Only constructed by the app; the sign-in service it would open can't be reached here. */
public final class OAuthLoginManager {

    public OAuthLoginManager(String portalUrl, String clientId, String redirectUri, int expiration) {
    }
}
