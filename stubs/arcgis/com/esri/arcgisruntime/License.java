// Stand-in for the ArcGIS Runtime SDK class License, written from the app's callers.
package com.esri.arcgisruntime;

public final class License {

    /**
     * Only the level is kept here, whereas the SDK's License also reports a status and an expiry.
     */
    private final LicenseLevel licenseLevel;

    License(LicenseLevel licenseLevel) {
        this.licenseLevel = licenseLevel;
    }

    public LicenseLevel getLicenseLevel() {
        return licenseLevel;
    }
}
