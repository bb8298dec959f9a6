// Stand-in for the ArcGIS Runtime SDK class CodedValue, written from the app's callers.
package com.esri.arcgisruntime.data;

public final class CodedValue {

    /**
     * Only the name is kept; the SDK's CodedValue also holds the value's code, read through
     * getCode.
     */
    private final String name;

    CodedValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
