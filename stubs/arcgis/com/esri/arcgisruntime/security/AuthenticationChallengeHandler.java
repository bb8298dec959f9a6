// Stand-in for the ArcGIS Runtime SDK interface AuthenticationChallengeHandler, written from the app's callers.
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {
}
