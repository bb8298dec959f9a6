/*
 * Holds one geometry entry of a workflow request: the current geometry, the geometries it is built
 * from, vertex and midpoint lists, area figures, origin labels, overlaps, attributes and state
 * flags. Most members are accessors. equals compares object fields by reference, getFullExtent
 * folds the extents of every geometry in geometryList, and setGeoPoints wraps the points in a list
 * whose own clone copies each point. The entry's clone is shallow, so that point-copying clone
 * runs only when the points list itself is cloned.
 */
package br.evvotec.gisagri.models.Workflow;

import android.util.Log;

import br.evvotec.gisagri.models.OverlapedGeometry;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorkflowRequestGeometry implements Cloneable, Serializable {

    // Variáveis em uso
    private long cdWorkflowGeometria = -1;
    private Geometry currentGeometry;
    private ArrayList<Geometry> geometryList;
    private ArrayList<GeoPoint> points;

    private double geometrySize;
    private double originalGeometrySize;
    private double percentGeometrySize;

    // Variaveis para verificar o estado da geometria
    private boolean isNewGeo = false;
    private boolean spatialUpdate = false;

    private ArrayList<String> geometryOrigin;
    private List<OverlapedGeometry> overlapedGeometries;

    // Pontos selecionados na tela
    private Point selectedPoint;

    private Map<String, Object> attributes;

    // Usada para controlar a adição de midpoints
    private boolean isMidPoint;

    private ArrayList<GeoPoint> midPoints;

    /**
     * && binds tighter than ||, so the result is (all listed fields match) || super.equals(obj),
     * which is reference identity. Object fields are compared with ==, so two entries holding
     * equal but distinct lists are unequal. originalGeometrySize, overlapedGeometries,
     * selectedPoint, midPoints and isMidPoint are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        // This object will be equal only to another WorkflowRequestGeometry
        if (!(obj instanceof WorkflowRequestGeometry)) {
            return false;
        }

        WorkflowRequestGeometry other = (WorkflowRequestGeometry) obj;
        return
                this.cdWorkflowGeometria == other.cdWorkflowGeometria
                        && this.currentGeometry == other.currentGeometry
                        && this.geometryList == other.geometryList
                        && this.points == other.points
                        && this.geometrySize == other.geometrySize
                        && this.percentGeometrySize == other.percentGeometrySize
                        && this.isNewGeo == other.isNewGeo
                        && this.spatialUpdate == other.spatialUpdate
                        && this.attributes == other.attributes
                        && this.geometryOrigin == other.geometryOrigin
                        || super.equals(obj);
    }

    /**
     * Object.clone copies field references only: the clone shares geometryList, points, attributes
     * and the other objects with this entry. The catch returns null only if cloning fails, which
     * Cloneable prevents.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            Log.e("ERRO WIG: ", e.getMessage());
        }
        return clone;
    }

    /**
     * Needs a non-empty geometryList: get(0) throws on an empty list. With a single geometry the
     * loop is skipped. Example: for three polygons, it takes the first polygon's envelope, unions
     * it with the second and keeps that envelope, then unions with the third.
     */
    public Envelope getFullExtent() {
        Envelope extent = geometryList.get(0).getExtent();

        for (int i = 1; i < geometryList.size(); i++) {
            extent = GeometryEngine.union(extent, geometryList.get(i)).getExtent();
        }

        return extent;
    }

    public boolean hasSpatialUpdate() {
        return spatialUpdate;
    }

    public void setSpatialUpdate(boolean spatialUpdate) {
        this.spatialUpdate = spatialUpdate;
    }

    public ArrayList<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(ArrayList<Geometry> geometryList) {
        this.geometryList = geometryList;
    }

    public ArrayList<GeoPoint> getGeoPoints() {
        return points;
    }

    /**
     * Copies the caller's elements with addAll, so later changes to the passed list do not reach
     * this entry; a null argument makes addAll throw. The anonymous subclass overrides clone to
     * return a plain ArrayList of element clones instead of ArrayList's shallow copy; that
     * returned list is an ordinary ArrayList, so cloning it again is shallow.
     */
    public void setGeoPoints(ArrayList<GeoPoint> additionalPoints) {
        this.points = new ArrayList<GeoPoint>() {
            @Override
            public Object clone() {
                ArrayList<GeoPoint> clonePoints = new ArrayList<GeoPoint>();

                for (GeoPoint point : this)
                    clonePoints.add((GeoPoint) point.clone());

                return clonePoints;
            }
        };
        this.points.addAll(additionalPoints);
    }

    public ArrayList<String> getGeometryOrigin() {
        return geometryOrigin;
    }

    public void setGeometryOrigin(ArrayList<String> geometryOrigin) {
        this.geometryOrigin = geometryOrigin;
    }

    public List<OverlapedGeometry> getOverlapedGeometries() {
        return overlapedGeometries;
    }

    public void setOverlapedGeometries(List<OverlapedGeometry> overlapedGeometries) {
        this.overlapedGeometries = overlapedGeometries;
    }

    public boolean isNewGeo() {
        return isNewGeo;
    }

    public void setNewGeo(boolean isNew) {
        this.isNewGeo = isNew;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public Geometry getCurrentGeometry() {
        return currentGeometry;
    }

    public void setCurrentGeometry(Geometry currentGeometry) {
        this.currentGeometry = currentGeometry;
    }

    public double getGeometrySize() {
        return geometrySize;
    }

    /**
     * The three sizes are stored as given; nothing here keeps percentGeometrySize in step with
     * geometrySize and originalGeometrySize.
     */
    public void setGeometrySize(double geometrySize) {
        this.geometrySize = geometrySize;
    }

    public double getOriginalGeometrySize() {
        return originalGeometrySize;
    }

    public void setOriginalGeometrySize(double originalGeometrySize) {
        this.originalGeometrySize = originalGeometrySize;
    }

    public double getPercentGeometrySize() {
        return percentGeometrySize;
    }

    public void setPercentGeometrySize(double percentGeometrySize) {
        this.percentGeometrySize = percentGeometrySize;
    }

    public Point getSelectedPoint() {
        return selectedPoint;
    }

    public void setSelectedPoint(Point selectedPoint) {
        this.selectedPoint = selectedPoint;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public ArrayList<GeoPoint> getMidPoints() {
        return midPoints;
    }

    public void setMidPoints(ArrayList<GeoPoint> midPoints) {
        this.midPoints = midPoints;
    }

    public boolean isMidPoint() {
        return isMidPoint;
    }

    /**
     * Only stores the flag; the midPoints list is set separately through setMidPoints.
     */
    public void setMidPoint(boolean isMidPoint) {
        this.isMidPoint = isMidPoint;
    }
}
