// Stand-in for the ArcGIS Runtime SDK class DefaultAuthenticationChallengeHandler, written from the app's callers.
package com.esri.arcgisruntime.security;

import android.app.Activity;

/** Would show the sign-in screen; here no challenge is ever raised, as no portal loads. */
public final class DefaultAuthenticationChallengeHandler implements AuthenticationChallengeHandler {

    public DefaultAuthenticationChallengeHandler(Activity activity) {
    }
}
