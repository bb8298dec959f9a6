// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.Unit, written from the app's callers.
package com.esri.arcgisruntime.geometry;

/** Units by their well-known ids; {@code factor} converts one unit to metres, square metres or radians. */
public abstract class Unit {

    private final int unitId;
    private final String abbreviation;
    final double factor;

    Unit(int unitId, String abbreviation, double factor) {
        this.unitId = unitId;
        this.abbreviation = abbreviation;
        this.factor = factor;
    }

    /** Returns a LinearUnit, AreaUnit or AngularUnit, or null for an id this stand-in does not know. */
    public static Unit fromUnitId(int unitId) {
        // Only the ids in LinearUnitId, AreaUnitId and degrees are known, so an id such as feet
        // gives null here where the SDK returns a unit.
        for (LinearUnitId id : LinearUnitId.values()) {
            if (id.id == unitId) return new LinearUnit(id);
        }
        for (AreaUnitId id : AreaUnitId.values()) {
            if (id.id == unitId) return new AreaUnit(id);
        }
        if (unitId == AngularUnit.DEGREES) return new AngularUnit();
        return null;
    }

    public int getUnitId() {
        return unitId;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((Unit) o).unitId == unitId;
    }

    @Override
    public int hashCode() {
        return unitId;
    }
}
