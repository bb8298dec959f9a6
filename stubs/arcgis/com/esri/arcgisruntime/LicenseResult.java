// Stand-in for the ArcGIS Runtime SDK class LicenseResult, written from the app's callers.
package com.esri.arcgisruntime;

public final class LicenseResult {

    /**
     * Empty here, whereas the SDK's LicenseResult reports the licence status and the licence.
     */
    LicenseResult() {
    }
}
