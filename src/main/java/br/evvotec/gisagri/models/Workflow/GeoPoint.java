/*
 * Pairs an integer id with a list of ArcGIS map points. Constructors given no id use 0, and those
 * given no list start with an empty one. A list that is passed in is kept by reference, not
 * copied.
 */
package br.evvotec.gisagri.models.Workflow;

import com.esri.arcgisruntime.geometry.Point;

import java.util.ArrayList;

public class GeoPoint {
    private int geoId;
    private ArrayList<Point> points;

    public int getGeoId() {
        return geoId;
    }

    public void setGeoId(int geoId) {
        this.geoId = geoId;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public GeoPoint() {
        this.geoId = 0;
        points = new ArrayList<>();
    }
    public GeoPoint(int geoId) {
        this.geoId = geoId;
        points = new ArrayList<>();
    }
    public GeoPoint(ArrayList<Point> points) {
        this.geoId = 0;
        this.points = points;
    }

    public GeoPoint(int geoId, ArrayList<Point> points) {
        this.geoId = geoId;
        this.points = points;
    }

    @Override
    protected Object clone() {
        // ArrayList.clone makes a shallow copy, so points can be added to or removed from the copy
        // independently, but both lists share the same Point objects.
        return new GeoPoint(geoId, (ArrayList<Point>) this.getPoints().clone());
    }
}
