/*
 * Holds the editing state of one workflow request: the list of WorkflowRequestGeometry entries,
 * the scratch data used by the drawing, splitting, copying and merging tools, the attribute map
 * and form fragments, and status flags. Nearly every member is a plain accessor over a field, and
 * getters hand back the stored objects themselves, so callers that mutate a returned list or map
 * change this request directly. The few methods with logic are size, clone, hasSpatialUpdate and
 * getWasModified; getWasModified derives its answer from isNewRequest, savedAttributes and a scan
 * of every geometry entry through hasSpatialUpdate.
 */
package br.evvotec.gisagri.models.Workflow;

import android.util.Log;

import br.evvotec.gisagri.fragments.DynamicFormFragment;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowRequest implements Cloneable, Serializable {

    /**
     * Stays null until setWorkflowRequestGeometries is called; size treats null as empty, but
     * clone and hasSpatialUpdate read it directly and need it set first.
     */
    private ArrayList<WorkflowRequestGeometry> workflowRequestGeometries;

    // Atributos usados na alteração
    private long cdWorkflowItemEdicao = -1;

    private String ativo;
    private int lastIndex;
    private int selectedIndex;
    private int selectedGeoPointIndex = 0;

    private Point selectedDrawPoint;
    private Geometry savedGeometry;
    private Geometry drawGeometry;

    private ArrayList<GeoPoint> savedPoints;
    private ArrayList<Point> splitPoints;
    private ArrayList<ArrayList<Point>> cachedSplitPoints;
    private ArrayList<Point> drawPoints;
    private ArrayList<ArrayList<Point>> cachedDrawPoints;

    // Copiar geometrias
    private HashMap<Integer,List<Geometry>> copyGeometries;
    private HashMap<Integer,String> layersToCopy;
    private int selectedLayerToCopyGeometries;
    private int visibleIntersectedLayers;

    // Mesclar geometrias
    private ArrayList<Geometry> mergeGeometries;
    private ArrayList<String> mergeGeometriesOrigin;
    private ArrayList<Feature> intersectedFeatures;

    private Map<String, Object> attributesToCopy;
    /**
     * Starts as an empty map, unlike attributesToCopy, which starts null, so getAttributes returns
     * a map until setAttributes stores null.
     */
    private Map<String, Object> attributes = new HashMap<>();

    /**
     * Both positions start at -1 and move only through the set, inc and dec methods below; nothing
     * here bounds them against cachedSplitPoints or cachedDrawPoints, so code that indexes those
     * lists with a position must check its range.
     */
    private int currentSplitPosition = -1;
    private int currentDrawPosition = -1;

    private DynamicFormFragment attributeFragmentOld;
    private DynamicFormFragment attributeFragment;

    // Copiar atributos
    private boolean copiedFromForm = false;

    //Selecionar por rede
    private boolean hasSelectedFeature = false;

    /**
     * controle para identificar
     * se o request, quando for fronteira agricola,
     * se o usuario selecionou alguma geometria existente para cortar
     */
    private boolean validNewAffectedAreaRequest = true;

    // Status Workflow
    private boolean isNewRequest = true;
    private boolean savedAttributes = false;
    /**
     * Independent of getWasModified: changes only through setPendingChanges and is not recomputed
     * from the other flags.
     */
    private boolean hasPendingChanges = false;

    /**
     * Returns 0 for a null geometry list, so it can be called before the list is set.
     */
    public int size() {
        if (workflowRequestGeometries == null) {
            return 0;
        }

        return workflowRequestGeometries.size();
    }

    /**
     * Object.clone copies every field by reference, so the clone would share the geometry list
     * with this request; the list is replaced with its own ArrayList.clone copy. That copy is
     * shallow: adding or removing entries in the clone leaves the original list alone, but both
     * lists hold the same WorkflowRequestGeometry objects, and every other field (maps, point
     * lists, fragments, geometries) stays shared.
     */
    @Override
    public Object clone() {
        ArrayList<WorkflowRequestGeometry> cloneWorkflowRequestGeometries = null;

        try {
            cloneWorkflowRequestGeometries = (ArrayList<WorkflowRequestGeometry>) workflowRequestGeometries.clone();

            WorkflowRequest clone = (WorkflowRequest) super.clone();

            clone.workflowRequestGeometries = cloneWorkflowRequestGeometries;

            return clone;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            Log.e("ERRO WIP: ", e.getMessage());
            return null;
        }
    }

    public long getCdWorkflowItemEdicao() {
        return cdWorkflowItemEdicao;
    }

    public void setCdWorkflowItemEdicao(long cdWorkflowItemEdicao) {
        this.cdWorkflowItemEdicao = cdWorkflowItemEdicao;
    }

    public boolean hasPendingChanges() {
        return hasPendingChanges;
    }

    public void setPendingChanges(boolean hasPendingChanges) {
        this.hasPendingChanges = hasPendingChanges;
    }

    /**
     * Returns true at the first entry that reports a spatial update and false for an empty list.
     */
    public boolean hasSpatialUpdate() {
        for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequestGeometries) {
            if (workflowRequestGeometry.hasSpatialUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Editing an existing item (isNewRequest false) counts as modified even when nothing changed.
     * Example: a new request with no spatial updates and savedAttributes false yields false;
     * saving attributes alone makes it true. Because of short-circuit evaluation, the geometry
     * list is scanned only when the request is new.
     */
    public boolean getWasModified() {
        boolean wasModified = false;

        if (!isNewRequest() || hasSpatialUpdate() || savedAttributes)
            wasModified = true;

        return wasModified;
    }

    public boolean isNewRequest() {
        return isNewRequest;
    }

    public void setIsNewRequest(boolean isNewRequest) {
        this.isNewRequest = isNewRequest;
    }

    public boolean savedAttributes() {
        return savedAttributes;
    }

    public void setSavedAttributes(boolean savedAttributes) {
        this.savedAttributes = savedAttributes;
    }

    public boolean hasSelectedFeature() {
        return hasSelectedFeature;
    }

    public void setHasSelectedFeature(boolean hasSelectedFeature) {
        this.hasSelectedFeature = hasSelectedFeature;
    }

    public boolean isCopiedFromForm() {
        return copiedFromForm;
    }

    public void setCopiedFromForm(boolean copiedFromForm) {
        this.copiedFromForm = copiedFromForm;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<WorkflowRequestGeometry> getWorkflowRequestGeometries() {
        return workflowRequestGeometries;
    }

    public void setWorkflowRequestGeometries(ArrayList<WorkflowRequestGeometry> workflowRequestGeometries) {
        this.workflowRequestGeometries = workflowRequestGeometries;
    }


    public String getAtivo() {
        return ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedGeoPointIndex() {
        return selectedGeoPointIndex;
    }

    public void setSelectedGeoPointIndex(int selectedGeoPointIndex) {
        this.selectedGeoPointIndex = selectedGeoPointIndex;
    }

    public Point getSelectedDrawPoint() {
        return selectedDrawPoint;
    }

    public void setSelectedDrawPoint(Point selectedDrawPoint) {
        this.selectedDrawPoint = selectedDrawPoint;
    }

    public Geometry getSavedGeometry() {
        return savedGeometry;
    }

    public void setSavedGeometry(Geometry savedGeometry) {
        this.savedGeometry = savedGeometry;
    }

    public Geometry getDrawGeometry() {
        return drawGeometry;
    }

    public void setDrawGeometry(Geometry drawGeometry) {
        this.drawGeometry = drawGeometry;
    }

    public ArrayList<GeoPoint> getSavedPoints() {
        return savedPoints;
    }

    public void setSavedPoints(ArrayList<GeoPoint> savedPoints) {
        this.savedPoints = savedPoints;
    }

    public ArrayList<Point> getSplitPoints() {
        return splitPoints;
    }

    public void setSplitPoints(ArrayList<Point> splitPoints) {
        this.splitPoints = splitPoints;
    }

    public ArrayList<ArrayList<Point>> getCachedSplitPoints() {
        return cachedSplitPoints;
    }

    public void setCachedSplitPoints(ArrayList<ArrayList<Point>> cachedSplitPoints) {
        this.cachedSplitPoints = cachedSplitPoints;
    }

    public ArrayList<Point> getDrawPoints() {
        return drawPoints;
    }

    public void setDrawPoints(ArrayList<Point> drawPoints) {
        this.drawPoints = drawPoints;
    }

    public ArrayList<ArrayList<Point>> getCachedDrawPoints() {
        return cachedDrawPoints;
    }

    public void setCachedDrawPoints(ArrayList<ArrayList<Point>> cachedDrawPoints) {
        this.cachedDrawPoints = cachedDrawPoints;
    }

    /**
     * The geometry lists and layer names are keyed by Integer; selectedLayerToCopyGeometries is a
     * plain int and nothing here ties it to either map's keys.
     */
    public HashMap<Integer,List<Geometry>> getCopyGeometries() {
        return copyGeometries;
    }

    public void setCopyGeometries(HashMap<Integer,List<Geometry>> copyGeometries) {
        this.copyGeometries = copyGeometries;
    }

    public HashMap<Integer,String> getLayersToCopy() {
        return layersToCopy;
    }

    public void setLayersToCopy(HashMap<Integer,String> layersToCopy) {
        this.layersToCopy = layersToCopy;
    }

    public int getSelectedLayerToCopyGeometries() {
        return selectedLayerToCopyGeometries;
    }

    public void setSelectedLayerToCopyGeometries(int selectedLayerToCopyGeometries) {
        this.selectedLayerToCopyGeometries = selectedLayerToCopyGeometries;
    }

    public int getVisibleIntersectedLayers() {
        return visibleIntersectedLayers;
    }

    public void setVisibleIntersectedLayers(int visibleIntersectedLayers) {
        this.visibleIntersectedLayers = visibleIntersectedLayers;
    }

    public ArrayList<Geometry> getMergeGeometries() {
        return mergeGeometries;
    }

    public void setMergeGeometries(ArrayList<Geometry> mergeGeometries) {
        this.mergeGeometries = mergeGeometries;
    }

    public ArrayList<String> getMergeGeometriesOrigin() {
        return mergeGeometriesOrigin;
    }

    public void setMergeGeometriesOrigin(ArrayList<String> mergeGeometriesOrigin) {
        this.mergeGeometriesOrigin = mergeGeometriesOrigin;
    }

    public ArrayList<Feature> getIntersectedFeatures() {
        return intersectedFeatures;
    }

    public void setIntersectedFeatures(ArrayList<Feature> intersectedFeatures) {
        this.intersectedFeatures = intersectedFeatures;
    }

    public Map<String, Object> getAttributesToCopy() {
        return attributesToCopy;
    }

    public void setAttributesToCopy(Map<String, Object> attributesToCopy) {
        this.attributesToCopy = attributesToCopy;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Stores the map as given, replacing the initial empty map; passing null makes getAttributes
     * return null.
     */
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public int getCurrentSplitPosition() {
        return currentSplitPosition;
    }

    public void setCurrentSplitPosition(int currentSplitPosition) {
        this.currentSplitPosition = currentSplitPosition;
    }

    /**
     * Plain increments and decrements with no lower or upper limit, so a decrement from -1 gives
     * -2.
     */
    public void incCurrentSplitPosition() {
        this.currentSplitPosition++;
    }

    public void decCurrentSplitPosition() {
        this.currentSplitPosition--;
    }

    public int getCurrentDrawPosition() {
        return currentDrawPosition;
    }

    public void setCurrentDrawPosition(int currentDrawPosition) {
        this.currentDrawPosition = currentDrawPosition;
    }

    /**
     * Same unbounded stepping as the split position, applied to the draw history.
     */
    public void incCurrentDrawPosition() {
        this.currentDrawPosition++;
    }

    public void decCurrentDrawPosition() {
        this.currentDrawPosition--;
    }

    public DynamicFormFragment getAttributeFragmentOld() {
        return attributeFragmentOld;
    }

    public void setAttributeFragmentOld(DynamicFormFragment attributeFragmentOld) {
        this.attributeFragmentOld = attributeFragmentOld;
    }

    public DynamicFormFragment getAttributeFragment() {
        return attributeFragment;
    }

    public void setAttributeFragment(DynamicFormFragment attributeFragment) {
        this.attributeFragment = attributeFragment;
    }

    /**
     * Defaults to true, so a request counts as valid until setValidNewAffectedAreaRequest(false)
     * is called.
     */
    public boolean isValidNewAffectedAreaRequest() {
        return this.validNewAffectedAreaRequest;
    }

    public void setValidNewAffectedAreaRequest(boolean validNewAffectedAreaRequest) {
        this.validNewAffectedAreaRequest = validNewAffectedAreaRequest;
    }
}
