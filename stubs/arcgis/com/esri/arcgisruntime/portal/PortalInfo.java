// Stand-in for the ArcGIS Runtime SDK class PortalInfo, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.LicenseInfo;

/** Never made here: a portal's info and its licence stay refused (see Portal). */
public final class PortalInfo {

    private PortalInfo() {
    }

    public LicenseInfo getLicenseInfo() {
        return null;
    }
}
