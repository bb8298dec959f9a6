package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.PartCollection;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class WorkflowTool extends FragmentTool {

    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    public WorkflowProcessDefinition workflowProcessDefinition;

    public WorkflowRequest currentWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    private MapView mapView;
    private FeatureLayer workflowLayer;


    private GraphicsOverlay graphicsLayerAllItemPaths, graphicsLayerSplit;
    private ToolEnum selectedTool;
    private Timer timerGPSAuto;
    private LinearLayout llAutoCollect, llSplit, llIntersect,llSelectByDrawing;
    int cachedPositionBeforeAutoCollect = -1;
    private GraphicsOverlay graphicsLayerDrawTool;
    private ImageButton ibItemNext, ibItemBack;


    /**
     * Asks for confirmation only when a geometry is selected. Otherwise it just tells the user to
     * select one.
     */
    private void selectProperties(){
        if (currentWorkflowRequestGeometry.getCurrentGeometry()!=null) {
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_confirm),
                    getString(R.string.label_confirmar), updateMergeFeatureConfirm(),
                    getString(R.string.label_cancel), updateMergeFeatureCancel());
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_select_geo_to_get_prop));
        }
    }

    /**
     * Replaces the geometry list with featureList and offers the remainder as a new request. An
     * empty featureList leaves the current geometry untouched, so the remainder percentage then
     * comes from the previous percent size.
     */
    private void regroupFeatures(List<Geometry> featureList, ArrayList<Geometry> remainderGeometries) {

        if (featureList.size()>0) {
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeometryList().addAll(featureList);

            currentWorkflowRequestGeometry.setPercentGeometrySize(
                    getPercentGeometry(
                            currentWorkflowRequestGeometry.getOriginalGeometrySize(),
                            currentWorkflowRequestGeometry.getGeometryList()
                            ));

            // The last feature becomes the current geometry. Its parts are then copied, in order,
            // into one GeoPoint, so a multipart shape is edited as a single point list.
            currentWorkflowRequestGeometry.setCurrentGeometry(featureList.get(featureList.size() - 1));
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            Multipart geom =(Multipart)copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
            for (int p=0;p<geom.getParts().size();p++) {
                for (Point point : geom.getParts().get(p).getPoints()) {
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                }
            }

            currentWorkflowRequestGeometry.setSpatialUpdate(true);
            // The lists hold clones, so the edited geometry and request are written back here.
            // Without this, changes made to the current objects would not reach
            // listWorkflowRequest.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            currentWorkflowRequest.setPendingChanges(true);
            listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
            printGeometries();
        }

        // Computed after the percent size is updated, so the remainder is what the regrouped
        // features no longer cover.
        double remainderPercentage = 100-currentWorkflowRequestGeometry.getPercentGeometrySize();

        // Mostra o dialog para usar as geometrias que sobraram
        if (!(geometryOperation==WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo())) {
            // The remainder request is inserted right after the current request. That position is
            // fixed when the dialog is shown.
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_regroup_use_remainder_geometries),
                getString(R.string.label_sim), useRemainderGeometriesConfirm(remainderGeometries, currentWorkflowRequestPosition+1, remainderPercentage),
                getString(R.string.label_nao), useRemainderGeometriesCancel(remainderGeometries,remainderPercentage)
            );
        }
        // Runs at once, without waiting for the dialog. The dialog callbacks later read
        // currentWorkflowRequestGeometry as it is when the button is pressed.
        deselectTool();
    }


    /**
     * Measures the whole list as one geometry. Each element must be a Multipart. All of an
     * element's parts are flattened into a single part of the combined shape, so a list of 3
     * geometries yields 3 parts.
     */
    private double getPercentGeometry(double originalGeometrySize,List<Geometry> geometryList){

        PartCollection partCollection = new PartCollection(mapView.getSpatialReference());

        for (Geometry g : geometryList) {

            ArrayList<Point> points = new ArrayList<>();
            Multipart geometryMultipart = (Multipart) g;
            for (Point pt : geometryMultipart.getParts().getPartsAsPoints()) {
                points.add(pt);
            }
            partCollection.add(new PointCollection(points));
        }

        // Only POLYGON builds a Polygon. Any other type is combined as a Polyline.
        Geometry newGeometry = geometryType==WorkflowGeometryType.POLYGON?
                new Polygon(partCollection)
                :new Polyline(partCollection);

        return getPercentGeometry(originalGeometrySize,newGeometry);
    }

    private  double getPercentGeometry(double originalGeometrySize, Geometry newGeometry) {

        // LINE is measured by geodesic length. Every other type is measured by geodesic area, in
        // the units from getLinearUnit and getAreaUnit.
        double newGeometrySize = geometryType==WorkflowGeometryType.LINE?
                GeometryEngine.lengthGeodetic(newGeometry, getLinearUnit(), GeodeticCurveType.GEODESIC)
                :GeometryEngine.areaGeodetic(newGeometry, getAreaUnit(), GeodeticCurveType.GEODESIC);

        // Returns 0 when the original size is zero or negative, or when the measured size is
        // negative. Otherwise the result is the new size as a percentage of the original.
        return originalGeometrySize <= 0 || newGeometrySize < 0 ? 0 : getPercentSize(newGeometrySize,originalGeometrySize);
    }

    /**
     * Both sizes are rounded to three decimals before dividing. DecimalFormat follows the default
     * locale, which may write a comma as the decimal separator, so commas are turned into dots
     * before Double.valueOf parses them. For example, 12.34567 of 50 gives "12.346" * 100 / 50 =
     * 24.692 percent.
     */
    private double getPercentSize(double partialSize,double totalSize){

        double percentCalc = Double.valueOf(new DecimalFormat("#.###")
                .format(partialSize)
                .replace(",", ".")) * 100;


        double percentFinal = percentCalc/Double.valueOf(new DecimalFormat("#.###")
                .format(totalSize)
                .replace(",", "."));


        return percentFinal;
    }

    private DialogInterface.OnClickListener useRemainderGeometriesCancel(ArrayList<Geometry> remainderGeometries, double remainderPercentage) {
        return (dialog, which) -> {
            createRemainderRequest(remainderGeometries, false, -1, remainderPercentage);
        };
    }

    private DialogInterface.OnClickListener useRemainderGeometriesConfirm(ArrayList<Geometry> remainderGeometries, int position, double remainderPercentage) {
        return (dialog, which) -> {
            createRemainderRequest(remainderGeometries, true, position, remainderPercentage);
        };
    }


    /**
     * Takes the attributes and origin from the current geometry at the moment of the call, not
     * when the dialog was built.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean ativo, int position, double remainderPercentage){
        createRemainderRequest(remainderGeometries,
                ativo,
                position,
                remainderPercentage,
                currentWorkflowRequestGeometry.getAttributes(),
                currentWorkflowRequestGeometry.getGeometryOrigin());
    }

    /**
     * Builds a request holding all remainder geometries as one geometry entry. An empty list adds
     * nothing. ativo decides whether it joins the active list at position, or the inactive list.
     */
    private void createRemainderRequest(ArrayList<Geometry> remainderGeometries,
                                        boolean ativo, int position, double remainderPercentage,
                                        Map<String,Object> geometryAttrs, ArrayList<String> geometryOrigin) {

        if (remainderGeometries.size() > 0) {

            WorkflowRequest newWorkflowRequest = new WorkflowRequest();
            // Stored as "S" or "N".
            newWorkflowRequest.setAtivo(ativo
                    ? "S"
                    : "N");

            newWorkflowRequest.setSavedAttributes(currentWorkflowRequest.savedAttributes());
            newWorkflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
            newWorkflowRequest.setAttributeFragment(new DynamicFormFragment().setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
            );
            // When the current request has saved attributes, its form data is copied into the new
            // form. Otherwise the form is left to be filled for the process definition.
            if (currentWorkflowRequest.savedAttributes()) {
                newWorkflowRequest.getAttributeFragment().setProcessDefinitionKey(workflowProcessDefinition.getId(),null);
                copyListFormData(newWorkflowRequest,
                        currentWorkflowRequest.getAttributeFragment().getListFormData());
            } else {
                newWorkflowRequest.getAttributeFragment().setProcessDefinitionKey(workflowProcessDefinition.getId());
            }


            WorkflowRequestGeometry newWorkflowRequestGeometry = new WorkflowRequestGeometry();
            newWorkflowRequestGeometry.setAttributes(geometryAttrs);
            newWorkflowRequestGeometry.setGeometryList(remainderGeometries);
            newWorkflowRequestGeometry.setGeometryOrigin(geometryOrigin);
            // The first remainder geometry becomes current, and its parts are flattened into one
            // GeoPoint as in regroupFeatures.
            newWorkflowRequestGeometry.setCurrentGeometry(remainderGeometries.get(0));
            newWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            newWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            newWorkflowRequestGeometry.setOriginalGeometrySize(currentWorkflowRequestGeometry.getOriginalGeometrySize());
            newWorkflowRequestGeometry.setPercentGeometrySize(remainderPercentage);
            Multipart geom =(Multipart)copyGeometry(newWorkflowRequestGeometry.getCurrentGeometry());
            for (int p=0;p<geom.getParts().size();p++) {
                for (Point point : geom.getParts().get(p).getPoints()) {
                    newWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                }
            }
            newWorkflowRequestGeometry.setGeometrySize(0);
            newWorkflowRequestGeometry.setSelectedPoint(null);

            newWorkflowRequestGeometry.setSpatialUpdate(true);
            newWorkflowRequest.setHasSelectedFeature(true);
            newWorkflowRequest.getWorkflowRequestGeometries().add(newWorkflowRequestGeometry);

            // Only active remainders are drawn on the all-items overlay. Inactive ones are shown
            // through printInactiveGeometries.
            if (ativo) {
                listWorkflowRequest.add(position, newWorkflowRequest);
                for (Geometry geometry : remainderGeometries) {
                    graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geometry));
                }
            } else {
                listWorkflowRequestInactive.add(newWorkflowRequest);
            }
            setItensBox();
            printInactiveGeometries();
        }
    }

    private View.OnClickListener ibCancel_OnClick() {
        return v -> {
            cancelAction();
        };
    }

    /**
     * Auto-collect modes return to their base tool rather than closing. EDIT_VERTEX always asks
     * before discarding edits.
     */
    private void cancelAction() {
        if (selectedTool == ToolEnum.SELECT_MERGED_ITEM_TO_GET_PROPERTIES) {
            clearSelectionToGetProperties();
        } else if (selectedTool == ToolEnum.SPLIT_AUTO_COLLECT) {

            // GPS collection is stopped before the mode changes, so no more points are added by
            // the location display or the timer.
            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.SPLIT;
            llAutoCollect.setVisibility(View.GONE);
            llSplit.setVisibility(View.VISIBLE);


            // Restores the split points snapshot taken before auto-collect began. A clone is used
            // so later edits do not alter the cached entry.
            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedSplitPoints() != null
                    && currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                currentWorkflowRequest.setCurrentSplitPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setSplitPoints((ArrayList<Point>) currentWorkflowRequest.getCachedSplitPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            // Reset so a later cancel does not restore the same snapshot again.
            cachedPositionBeforeAutoCollect = -1;

            // Cleared before redrawing, so the restored points replace the auto-collected ones on
            // the map.
            graphicsLayerSplit.getGraphics().clear();
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else if (selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT) {

            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llSelectByDrawing.setVisibility(View.VISIBLE);


            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedDrawPoints() != null
                    && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList<Point>) currentWorkflowRequest.getCachedDrawPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            cachedPositionBeforeAutoCollect = -1;

            graphicsLayerDrawTool.getGraphics().clear();
            drawSelectionToolLine();
            drawSelectionToolVertex();
            setUpOptions();
        } else if (selectedTool == ToolEnum.INTERSECT_AUTO_COLLECT) {
            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
            if (timerGPSAuto != null) {
                timerGPSAuto.cancel();
            }
            selectedTool = ToolEnum.SELECT_BY_DRAWING;
            llAutoCollect.setVisibility(View.GONE);
            llIntersect.setVisibility(View.VISIBLE);


            if (cachedPositionBeforeAutoCollect > -1 && currentWorkflowRequest.getCachedDrawPoints() != null
                    && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {
                currentWorkflowRequest.setCurrentDrawPosition(cachedPositionBeforeAutoCollect);
                currentWorkflowRequest.setDrawPoints((ArrayList<Point>) currentWorkflowRequest.getCachedDrawPoints().get(cachedPositionBeforeAutoCollect).clone());
            }

            cachedPositionBeforeAutoCollect = -1;

            setUpOptions();
        } else if (selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            workflowLayer.clearSelection();
            currentWorkflowRequest.setAttributesToCopy(null);
            cancelTool();
        } else if (selectedTool == ToolEnum.EDIT_VERTEX) {
            DialogUtils.showConfirmDialog(this.getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                    getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                    dialogCancelEditVertexConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
        } else {
            cancelTool();
        }
    }

    /**
     * Leaves the selected tool. For each tool it either discards unsaved work or asks first.
     */
    private void cancelTool() {

        if (selectedTool == ToolEnum.EDIT_VERTEX) {

            // Asks only when the vertices differ from the saved points. Unchanged geometry is
            // closed without a prompt.
            if (currentWorkflowRequest.getSavedPoints() != null && currentWorkflowRequestGeometry.getGeoPoints() != null && !currentWorkflowRequestGeometry.getGeoPoints().equals(currentWorkflowRequest.getSavedPoints())) {
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                        dialogCancelEditVertexConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
            } else {
                if (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                        geometryOperation == WorkflowGeometryOperation.INSERT) {

                    // Nothing saved means the geometry being inserted was never completed, so it
                    // is discarded below.
                    boolean isEmpty = currentWorkflowRequest.getSavedPoints() == null || currentWorkflowRequest.getSavedPoints().get(0).getPoints().size()==0;

                    if (isEmpty) {
                        // An unfinished new geometry in multigeometry mode drops its whole entry
                        // and moves to the preceding entry. If none remains, a fresh entry is
                        // created.
                        if (currentWorkflowRequestGeometry.isNewGeo() && isMultigeometry()) {
                            currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);
                            if (currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0) {
                                currentWorkflowRequestGeometryPosition--;
                                currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                            } else {
                                newWorkflowRequestGeometry();
                            }
                        } else {
                            // Otherwise only the current geometry is removed from the list, and
                            // another is selected if any are left.
                            if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null){
                                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                                }
                                if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                                    selectEditableGeometry();
                                }
                            }
                        }
                    }
                }

                deselectTool();
            }
        } else if (selectedTool == ToolEnum.SPLIT) {

            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
            graphicsLayerSplit.getGraphics().clear();

            deselectTool();

        } else if (selectedTool == ToolEnum.AUTO_COLLECT) {
            // A previously saved geometry exists, so the user confirms before the collected one is
            // thrown away.
            if (currentWorkflowRequest.getSavedGeometry() != null) {
                DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_dlg_cancel_edit_vertex_title),
                        getString(R.string.workflow_dlg_cancel_edit_vertex_message), getString(R.string.label_confirmar),
                        dialogCancelAutoCollectConfirm(), getString(R.string.label_cancel), dialogCancelEditVertexCancel());
            } else {
                // With nothing saved, the collected geometry and all point and split state are
                // reset to a single empty GeoPoint.
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                // The split overlay is checked for null before clearing.
                if (graphicsLayerSplit != null) {
                    graphicsLayerSplit.getGraphics().clear();
                }
                deselectTool();

            }

        } else if (selectedTool == ToolEnum.SEARCH) {
            toolSearch_OnClose();
        }else {
            deselectTool();
        }

    }

    private View.OnClickListener btnButtonMultigeometry_OnClick() {
        return v -> {
            showMultigeometryDialog();
        };
    }

    public View.OnClickListener ibItemNext_OnClick() {
        return v -> {

            // The current request is stored back as a clone before moving, because the list holds
            // copies. At the last item the button is hidden instead.
            if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition < listWorkflowRequest.size() - 1) {
                listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                currentWorkflowRequestPosition++;
                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                changeSelectedItemPath();

            } else {
                ibItemNext.setVisibility(View.INVISIBLE);
            }

        };
    }

    public View.OnClickListener ibItemBack_OnClick() {

        return v -> {

            // Same as ibItemNext_OnClick, moving backwards. At the first item the button is
            // hidden.
            if (listWorkflowRequest.size() > 0 && currentWorkflowRequestPosition > 0) {

                listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                currentWorkflowRequestPosition--;
                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
                changeSelectedItemPath();

            } else {
                ibItemBack.setVisibility(View.INVISIBLE);
            }


        };
    }
}
