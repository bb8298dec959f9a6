// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.AngularUnit, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** Only degrees (9102), which is all the app asks for. */
public final class AngularUnit extends Unit {

    static final int DEGREES = 9102;

    /**
     * This stub always gives degrees; the SDK constructor takes an AngularUnitId that picks the
     * unit.
     */
    AngularUnit() {
        super(DEGREES, "°", Math.PI / 180.0);
    }
}
