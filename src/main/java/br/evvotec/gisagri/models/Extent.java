/*
 * Holds the four corner coordinates of a map's bounding box and turns them into an ArcGIS
 * Envelope.
 */
package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.io.Serializable;

/**
 * Bounding box of a stored map. The maps' corners are kept in Web Mercator (WKID 102100).
 */
public class Extent implements Serializable {

    private double xMin;
    private double yMin;
    private double xMax;
    private double yMax;

    public void setxMin(double xMin) {
        this.xMin = xMin;
    }

    public void setyMin(double yMin) {
        this.yMin = yMin;
    }

    public void setxMax(double xMax) {
        this.xMax = xMax;
    }

    public void setyMax(double yMax) {
        this.yMax = yMax;
    }

    public Envelope getEnvelope() {
        // The corners are passed as set, without checks or reordering. Unset fields are 0, so an
        // extent that was never filled gives a zero-size envelope at the origin.
        return new Envelope(xMin, yMin, xMax, yMax, SpatialReference.create(102100));
    }
}
