// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.LinearUnit, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class LinearUnit extends Unit {

    public LinearUnit(LinearUnitId unitId) {
        super(unitId.id, unitId.abbreviation, unitId.meters);
    }

    public double convertTo(LinearUnit toUnit, double value) {
        return value * factor / toUnit.factor;
    }

    public double toMeters(double value) {
        return value * factor;
    }
}
