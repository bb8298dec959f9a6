// Stand-in for the ArcGIS Runtime SDK class Credential, written from the app's callers.
package com.esri.arcgisruntime.security;

public abstract class Credential {

    public abstract String getUsername();

    /** JSON text that the matching fromJson reads back. */
    public abstract String toJson();
}
