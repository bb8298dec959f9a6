// Stand-in for the ArcGIS Runtime SDK class ArcGISRuntimeEnvironment, written from the app's callers.
package com.esri.arcgisruntime;

import java.util.Locale;

/**
 * Keeps the licence last set. The runtime starts at DEVELOPER. A key names its level by its first
 * comma-separated token ("runtimelite", "runtimebasic", "runtimestandard"); any other key, the empty
 * one included, leaves the runtime at DEVELOPER.
 */
public final class ArcGISRuntimeEnvironment {

    private static License license = new License(LicenseLevel.DEVELOPER);

    private ArcGISRuntimeEnvironment() {
    }

    public static synchronized LicenseResult setLicense(String licenseKey) {
        LicenseLevel level = LicenseLevel.DEVELOPER;
        if (licenseKey != null) {
            // Only the first token sets the level here, whereas the ArcGIS Runtime SDK also
            // validates the rest of the key.
            String token = licenseKey.split(",", 2)[0].toLowerCase(Locale.ROOT);
            if (token.equals("runtimelite")) level = LicenseLevel.LITE;
            else if (token.equals("runtimebasic")) level = LicenseLevel.BASIC;
            else if (token.equals("runtimestandard")) level = LicenseLevel.STANDARD;
        }
        license = new License(level);
        return new LicenseResult();
    }

    public static synchronized LicenseResult setLicense(LicenseInfo licenseInfo) {
        license = new License(licenseInfo != null ? licenseInfo.getLevel() : LicenseLevel.DEVELOPER);
        return new LicenseResult();
    }

    public static synchronized License getLicense() {
        return license;
    }
}
