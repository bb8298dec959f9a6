// Stand-in for the ArcGIS Runtime SDK enum LoadStatus, written from the app's callers.
package com.esri.arcgisruntime.loadable;

public enum LoadStatus {
    NOT_LOADED,
    LOADING,
    LOADED,
    FAILED_TO_LOAD
}
