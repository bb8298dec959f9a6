/*
 * Turns a stored Esri JSON geometry string into ArcGIS Runtime geometries, and carries the
 * record's two numeric keys and a list of WorkflowGeometriaOrigem entries. getGeometries parses
 * geometriaJson and hands the object to the static geometryFromJson for the requested
 * WorkflowGeometryType. For polygons it then passes the result through adjustGeometries. The
 * static parser can also be called on its own with any JSONObject that has a spatialReference.wkid
 * entry.
 */
package br.evvotec.gisagri.models.Workflow;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowGeometria {
    private long cdWorkflowGeometria;
    private long cdWorkflowItemEdicao;
    private String geometriaJson;

    /**
     * Held by reference exactly as passed to the constructor or setter, and may be null, because
     * nothing here replaces a null list.
     */
    private List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList;

    public WorkflowGeometria(long cdWorkflowGeometria, long cdWorkflowItemEdicao, String geometriaJson, List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
        this.geometriaJson = geometriaJson;
        this.workflowGeometriaOrigemList = workflowGeometriaOrigemList;
    }

    public long getCdWorkflowGeometria() {
        return cdWorkflowGeometria;
    }

    public void setCdWorkflowGeometria(long cdWorkflowGeometria) {
        this.cdWorkflowGeometria = cdWorkflowGeometria;
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public String getGeometriaJson() {
        return geometriaJson;
    }

    /**
     * Returns null when geometriaJson is not valid JSON or the parser throws, because the
     * JSONException is only printed; callers must check for null. The requested type must match
     * the JSON shape: asking for LINE on JSON that has rings but no paths ends in that null
     * result.
     */
    public ArrayList<Geometry> getGeometries(WorkflowGeometryType wkGeometryType) {
        ArrayList<Geometry> geometries = null;

        try {
            JSONObject geometriaJsonObj = new JSONObject(geometriaJson);
            geometries = geometryFromJson(wkGeometryType, geometriaJsonObj);

            JSONObject spatialReferenceObj = geometriaJsonObj.getJSONObject("spatialReference");
            int wkId = spatialReferenceObj.getInt("wkid");
            SpatialReference spatialReference = SpatialReference.create(wkId);

            if (wkGeometryType == WorkflowGeometryType.POLYGON){
                geometries = adjustGeometries(geometries, spatialReference);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geometries;
    }

    /**
     * Builds one Multipoint for POINT. Otherwise it builds one geometry per entry of paths (for
     * LINE) or rings (for any other type), so two rings give two separate Polygon objects rather
     * than one polygon with two parts. Each coordinate array supplies only its first two numbers
     * as x and y, so z or m values are dropped. Every point gets the spatial reference built from
     * spatialReference.wkid, and a missing key throws JSONException to the caller.
     */
    public static ArrayList<Geometry> geometryFromJson(WorkflowGeometryType geometryType, JSONObject geometriaJsonObj) throws JSONException {

        ArrayList<Geometry> geometries = new ArrayList<>();
        ArrayList<Point> pointCollector = new ArrayList<>();

        JSONObject spatialReferenceObj = geometriaJsonObj.getJSONObject("spatialReference");
        int wkId = spatialReferenceObj.getInt("wkid");
        SpatialReference spatialReference = SpatialReference.create(wkId);

        if (geometryType == WorkflowGeometryType.POINT){
            Point point;
            // The branch is chosen by searching the serialized text for the substring, not by
            // checking for a key. So {"x":3,"y":4,...} yields a Multipoint with the single point
            // (3, 4), while {"points":[[1,2],[5,6]],...} yields one Multipoint holding two points.
            if (geometriaJsonObj.toString().contains("points")){
                JSONArray pointArray = geometriaJsonObj.getJSONArray("points");
                for (int p = 0; p < pointArray.length(); p++) {
                    JSONArray pointCoordArray = pointArray.getJSONArray(p);
                    point = new Point(pointCoordArray.getDouble(0), pointCoordArray.getDouble(1), spatialReference);
                    pointCollector.add(point);
                }
            } else {
                point = new Point(geometriaJsonObj.getDouble("x"), geometriaJsonObj.getDouble("y"), spatialReference);
                pointCollector.add(point);
            }
            Multipoint multipoint = new Multipoint(pointCollector);
            geometries.add(multipoint);

        } else {
            JSONArray arrayPaths;

            if (geometryType == WorkflowGeometryType.LINE){
                arrayPaths = geometriaJsonObj.getJSONArray("paths");
            } else {
                arrayPaths = geometriaJsonObj.getJSONArray("rings");
            }

            for (int i = 0; i < arrayPaths.length(); i++) {
                JSONArray arrayPoints = arrayPaths.getJSONArray(i);
                Point point;
                ArrayList<Point> pointArray = new ArrayList<>();
                for (int p = 0; p < arrayPoints.length(); p++) {
                    JSONArray pointCoordArray = arrayPoints.getJSONArray(p);
                    point = new Point(pointCoordArray.getDouble(0), pointCoordArray.getDouble(1), spatialReference);
                    pointArray.add(point);
                }

                // An empty inner coordinate array still produces a part, built from an empty point
                // collection.
                PointCollection pointCollection = new PointCollection(pointArray);
                Geometry part = null;

                if (geometryType == WorkflowGeometryType.POLYGON){
                    part = new Polygon(pointCollection);
                } else {
                    part = new Polyline(pointCollection);
                }
                geometries.add(part);
            }
        }

        return geometries;
    }

    private ArrayList<Geometry> adjustGeometries(ArrayList<Geometry> geometries, SpatialReference spatialReference) {
        // ArrayList.clone is shallow: the returned list is a new list holding the same Geometry
        // instances as the input.
        ArrayList<Geometry> adjustedGeometries = (ArrayList<Geometry>) geometries.clone();

        for (Geometry geomA : geometries) {
            for (Geometry geomB : adjustedGeometries) {
            }
        }

        return adjustedGeometries;
    }

    public void setGeometriaJson(String geometriaJson) {
        this.geometriaJson = geometriaJson;
    }

    public List<WorkflowGeometriaOrigem> getWorkflowGeometriaOrigemList() {
        return workflowGeometriaOrigemList;
    }

    public void setWorkflowGeometriaOrigemList(List<WorkflowGeometriaOrigem> workflowGeometriaOrigemList) {
        this.workflowGeometriaOrigemList = workflowGeometriaOrigemList;
    }
}
