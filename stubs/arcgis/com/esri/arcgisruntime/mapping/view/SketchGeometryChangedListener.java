// Stand-in for the ArcGIS Runtime SDK interface SketchGeometryChangedListener, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public interface SketchGeometryChangedListener {

    void geometryChanged(SketchGeometryChangedEvent sketchGeometryChangedEvent);
}
