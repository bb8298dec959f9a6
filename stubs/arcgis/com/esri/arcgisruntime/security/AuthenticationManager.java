// Stand-in for the ArcGIS Runtime SDK class AuthenticationManager, written from the app's callers.
package com.esri.arcgisruntime.security;

/** The sign-in service can't be reached here: what the app registers is accepted and nothing signs in. */
public final class AuthenticationManager {

    private AuthenticationManager() {
    }

    public static void setAuthenticationChallengeHandler(AuthenticationChallengeHandler handler) {
    }

    public static void addOAuthConfiguration(OAuthConfiguration configuration) {
    }
}
