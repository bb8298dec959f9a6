// Stand-in for the ArcGIS Runtime SDK class Viewpoint, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

/** Either a target geometry to fit the view to, or a centre and scale; and a rotation in degrees. */
public final class Viewpoint {

    private final Geometry targetGeometry;
    private final double targetScale;
    private final double rotation;

    public Viewpoint(Envelope targetExtent) {
        this(targetExtent, 0);
    }

    public Viewpoint(Geometry targetExtent, double rotation) {
        this.targetGeometry = targetExtent;
        this.targetScale = Double.NaN;
        this.rotation = rotation;
    }

    public Viewpoint(Point center, double scale) {
        this.targetGeometry = center;
        this.targetScale = scale;
        this.rotation = 0;
    }

    public Geometry getTargetGeometry() {
        return targetGeometry;
    }

    /** The scale for a centre viewpoint; NaN for an extent viewpoint. */
    public double getTargetScale() {
        return targetScale;
    }

    public double getRotation() {
        return rotation;
    }
}
