/*
 * Keeps a description, a min/max bounding box and a centroid as plain doubles, and builds ArcGIS
 * geometry from them on demand. The setters only store numbers; no geometry exists until getExtent
 * or getCentroid is called.
 */
package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

/**
 * Area result given by min/max corners and a centroid, stored in WGS 84 degrees whatever the map's
 * spatial reference. getExtent and getCentroid both return WGS 84 (wkid 4326) geometry.
 */
public class Geocode {

    /**
     * Set by the constructor or setSpatialReference, but getExtent and getCentroid take wkid 4326
     * rather than this value.
     */
    private SpatialReference spaciSpatialReference;

    private String Descricao;

    /**
     * X_MIM and Y_MIM form the lower-left corner, and X_MAX and Y_MAX the upper-right, in
     * getExtent.
     */
    private double X_MIM;

    private double X_MAX;

    private double Y_MIM;

    private double Y_MAX;

    private double CentroidX;

    private double CentroidY;

    public Geocode() {
    }

    public Geocode(SpatialReference ref) {
        this.spaciSpatialReference = ref;
    }

    public void setSpatialReference(SpatialReference ref) {
        this.spaciSpatialReference = ref;
    }

    public String getDescricao() {
        return Descricao;
    }

    public void setDescricao(String descricao) {
        Descricao = descricao;
    }

    public double getX_MIM() {
        return X_MIM;
    }

    public void setX_MIM(double x_MIM) {
        X_MIM = x_MIM;
    }

    public double getX_MAX() {
        return X_MAX;
    }

    public void setX_MAX(double x_MAX) {
        X_MAX = x_MAX;
    }

    public double getY_MIM() {
        return Y_MIM;
    }

    public void setY_MIM(double y_MIM) {
        Y_MIM = y_MIM;
    }

    public double getY_MAX() {
        return Y_MAX;
    }

    public void setY_MAX(double y_MAX) {
        Y_MAX = y_MAX;
    }

    public double getCentroidX() {
        return CentroidX;
    }

    public void setCentroidX(double centroidX) {
        CentroidX = centroidX;
    }

    public double getCentroidY() {
        return CentroidY;
    }

    public void setCentroidY(double centroidY) {
        CentroidY = centroidY;
    }

    /**
     * Each corner is tagged wkid 4326 and projected to 4326, then spanned into an envelope. For
     * example, mins (-48, -23) and maxes (-47, -22) give a one-degree square.
     */
    public Envelope getExtent() {
        Point llPoint = (Point) GeometryEngine.project(new Point(getX_MIM(), getY_MIM(), SpatialReference.create(4326)), SpatialReference.create(4326));
        Point urPoint = (Point) GeometryEngine.project(new Point(getX_MAX(), getY_MAX(), SpatialReference.create(4326)), SpatialReference.create(4326));
        return new Envelope(llPoint, urPoint);
    }

    /**
     * Builds the centroid point the same way, from CentroidX and CentroidY tagged wkid 4326.
     */
    public Point getCentroid() {
        return (Point) GeometryEngine.project(new Point(getCentroidX(), getCentroidY(), SpatialReference.create(4326)), SpatialReference.create(4326));
    }
}
