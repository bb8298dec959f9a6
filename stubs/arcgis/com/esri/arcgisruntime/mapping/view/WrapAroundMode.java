// Stand-in for the ArcGIS Runtime SDK enum WrapAroundMode, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public enum WrapAroundMode {
    ENABLE_WHEN_SUPPORTED,
    DISABLED
}
