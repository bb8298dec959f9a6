// Stand-in for the ArcGIS Runtime SDK enum DrawStatus, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public enum DrawStatus {
    IN_PROGRESS,
    COMPLETED
}
