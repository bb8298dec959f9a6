// Stand-in for the ArcGIS Runtime SDK enum LicenseLevel, written from the app's callers.
package com.esri.arcgisruntime;

public enum LicenseLevel {
    DEVELOPER,
    LITE,
    BASIC,
    /**
     * The SDK's enum also has ADVANCED, which is absent here.
     */
    STANDARD
}
