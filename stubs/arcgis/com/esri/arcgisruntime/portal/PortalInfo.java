// Stand-in for the ArcGIS Runtime SDK class PortalInfo, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.LicenseInfo;

/** Never made here, as no portal loads. */
public final class PortalInfo {

    private PortalInfo() {
    }

    public LicenseInfo getLicenseInfo() {
        return null;
    }
}
