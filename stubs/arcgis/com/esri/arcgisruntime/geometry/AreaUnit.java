// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.AreaUnit, written from the app's callers.
package com.esri.arcgisruntime.geometry;

public final class AreaUnit extends Unit {

    public AreaUnit(AreaUnitId unitId) {
        super(unitId.id, unitId.abbreviation, unitId.squareMeters);
    }

    public double convertTo(AreaUnit toUnit, double value) {
        return value * factor / toUnit.factor;
    }
}
