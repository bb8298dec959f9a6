// Stand-in for the ArcGIS Runtime SDK class RangeDomain, written from the app's callers.
package com.esri.arcgisruntime.data;

/** A range of values; the app reads its bounds from the field's JSON ({@code range.minValue/maxValue}). */
public final class RangeDomain extends Domain {

    /**
     * This stub holds no bounds, unlike the SDK class, which has getMinValue and getMaxValue.
     */
    RangeDomain() {
    }
}
