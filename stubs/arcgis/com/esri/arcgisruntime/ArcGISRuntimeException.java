// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.ArcGISRuntimeException, written from the app's callers.
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {

    public ArcGISRuntimeException(String message) {
        super(message);
    }

    public ArcGISRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
