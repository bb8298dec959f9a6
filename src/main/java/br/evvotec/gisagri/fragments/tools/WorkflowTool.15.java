package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CustomNumberPicker;
import br.evvotec.gisagri.models.OverlapedGeometry;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartInfos;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.List;

/**
 * Map tool that draws workflow request geometries on several overlays and keeps the edit state.
 * Request and geometry positions use -1 to mean that nothing is selected. It also builds the
 * cancel and auto-collect dialogs.
 */
public class WorkflowTool extends FragmentTool {

    /**
     * Buffer distances used when zooming. GeometryEngine.buffer reads them in the units of the
     * geometry's spatial reference.
     */
    private static int POLYGON_ZOOM_DISTANCE = 100;
    private static int POINT_ZOOM_DISTANCE = 40;
    /**
     * Seconds. It is multiplied by 1000 for the interval, so 5 becomes 5000 ms.
     */
    private static int DEFAULT_AUTO_COLLECT_TIME = 5;

    private Integer intervalo;
    private MapView mapView;

    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private GeometryPartsInfoManager partsInfoManager;

    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerAllItemPaths;
    private GraphicsOverlay graphicsLayerAffectedArea;
    private GraphicsOverlay graphicsLayerSubFormGeometryExtra;
    private GraphicsOverlay graphicsLayerSplit;

    public List<WorkflowRequest> listWorkflowRequest;

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    /**
     * -1 means no selection. toolEditVertex_OnClick creates a new empty geometry when the geometry
     * position is -1.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    /**
     * History of vertex lists. currentPosition indexes the latest entry and is -1 when there is
     * none. New entries are inserted at ++currentPosition.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<ArrayList<GeoPoint>>();
    int currentPosition = -1;

    Geometry auxNewGeometry;
    ArrayList<Geometry> auxNewAffectedAreaGeometries;
    Geometry auxIntersectedGeometries;
    GeometryPartInfos auxNewAffectedAreaPartInfos;

    /**
     * Clears the edit, extra and affected-area overlays, but not the all-paths or sub-form
     * overlays. In affected-area mode it draws entry 0's geometry and the overlaps. Otherwise it
     * draws entry 0 on the edit overlay and the other entries on the extra overlay.
     */
    private void printAffectedAreaGeometries() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerAffectedArea.getGraphics().clear();

        if (hasAffectedArea()) {
            Graphic newAreaGraphic;
            Graphic affectedAreaGraphic;

            // Always reads entry 0, so the request needs at least one geometry in this branch.
            Geometry newAreaGeo = ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).getCurrentGeometry();
            if (geometryType == WorkflowGeometryType.POINT) {
                newAreaGraphic = new Graphic(newAreaGeo, getVertexSymbol());
            } else {
                newAreaGraphic = new Graphic(newAreaGeo, getSelectedSymbol());
            }

            graphicsLayerCurrentEdit.getGraphics().add(newAreaGraphic);

            // Overlaps come from currentWorkflowRequestGeometry, not from entry 0.
            for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                for (Geometry geometry : overlapedGeometry.getGeometries()) {
                    affectedAreaGraphic = new Graphic(geometry, getIntersectedSymbol());
                    graphicsLayerAffectedArea.getGraphics().add(affectedAreaGraphic);
                }
            }
        } else {
            // If entry 0 is missing or has no geometries, nothing is drawn or zoomed, and the
            // buttons and item box are not refreshed.
            if (currentWorkflowRequest.getWorkflowRequestGeometries() != null && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 0 &&
                    ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).getGeometryList() != null &&
                    ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).getGeometryList().size() > 0) {
                List<Geometry> geometryList = ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).getGeometryList();
                for (Geometry geometry : geometryList) {
                    Graphic graphicGeometry = null;
                    // The selection is reset to a clone of entry 0 on every pass, and the last
                    // pass wins.
                    currentWorkflowRequestGeometryPosition = 0;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).clone();
                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicGeometry = new Graphic(geometry, getVertexSymbol());
                    } else {
                        graphicGeometry = new Graphic(geometry, getSelectedSymbol());
                    }
                    graphicsLayerCurrentEdit.getGraphics().add(graphicGeometry);
                }
                // Entries from index 1 onward are drawn as extras. Lines use only the outline of
                // the intersected symbol.
                for (int i = 1; i < currentWorkflowRequest.getWorkflowRequestGeometries().size(); i++) {
                    List<Geometry> extraGeometryList = ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(i)).getGeometryList();

                    for (Geometry geometryExtra : extraGeometryList) {
                        Graphic graphicGeometryExtra;

                        if (geometryType == WorkflowGeometryType.POINT) {
                            graphicGeometryExtra = new Graphic(geometryExtra, getOuterVertexSymbol());
                            graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                        } else {
                            if (geometryType == WorkflowGeometryType.LINE) {
                                graphicGeometryExtra = new Graphic(geometryExtra, getIntersectedSymbol().getOutline());
                                graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                            } else {
                                graphicGeometryExtra = new Graphic(geometryExtra, getIntersectedSymbol());
                                graphicsLayerExtra.getGraphics().add(graphicGeometryExtra);
                            }

                        }
                    }
                }

                updateButtonMultigeometryVisibility();
                setItensBox();

                // Zooms to the last entry, not to entry 0.
                zoomToGeometry((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries()
                        .get(currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1));
            }
        }
    }

    /**
     * Clears the five request overlays; the split overlay is left alone. The request equal to
     * currentWorkflowRequest gets its last geometry selected and printed. Every other request is
     * drawn with the outer symbols on the all-paths overlay.
     */
    private void changeSelectedItemPath() {
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerAllItemPaths.getGraphics().clear();
        graphicsLayerAffectedArea.getGraphics().clear();
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();

        if (hasFlagAffectedArea()) {
            printAffectedAreaGeometries();
        } else {
            for (WorkflowRequest wr : listWorkflowRequest) {
                if (wr.equals(currentWorkflowRequest)) {

                    // Selects the last geometry. The current request must have at least one, or
                    // the index becomes -1.
                    currentWorkflowRequestGeometryPosition = wr.getWorkflowRequestGeometries().size() - 1;
                    currentWorkflowRequestGeometry = (WorkflowRequestGeometry) wr.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);

                    printGeometries();

                } else {
                    Graphic graphicGeometry;

                    /*
                     * plota no layer de AllPaths as outras geometrias do subform que não a atual.
                     */
                    for (WorkflowRequestGeometry requestGeometry : wr.getWorkflowRequestGeometries()) {
                        if (requestGeometry.getGeometryList() != null) {
                            for (Geometry geo : requestGeometry.getGeometryList()) {
                                if (geometryType == WorkflowGeometryType.POINT) {
                                    graphicGeometry = new Graphic(geo, getOuterVertexSymbol());
                                    graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                } else {
                                    if (geometryType == WorkflowGeometryType.LINE) {
                                        graphicGeometry = new Graphic(geo, getOuterSymbol().getOutline());
                                        graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                    } else {
                                        graphicGeometry = new Graphic(geo, getOuterSymbol());
                                        graphicsLayerAllItemPaths.getGraphics().add(graphicGeometry);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            updateButtonMultigeometryVisibility();
            setItensBox();

            zoomToCurrentGeometry();
        }
    }

    private void zoomToPoint(Point point) {
        Geometry bufferGeometry;

        // Builds a 40-unit buffer so the view shows the area around the point, not a single spot.
        bufferGeometry = GeometryEngine.buffer(point, POINT_ZOOM_DISTANCE);

        Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
        mapView.setViewpointAsync(viewpoint);
    }

    /**
     * Does nothing when there is no current geometry. A point is fitted directly. Other types use
     * their full extent grown by 100 units.
     */
    private void zoomToGeometry(WorkflowRequestGeometry workflowRequestGeometry) {
        if (workflowRequestGeometry == null || workflowRequestGeometry.getCurrentGeometry() == null) {
            return;
        }

        if (geometryType == WorkflowGeometryType.POINT) {
            mapView.setViewpointGeometryAsync(workflowRequestGeometry.getCurrentGeometry());
        } else {
            Geometry bufferGeometry = GeometryEngine.buffer(workflowRequestGeometry.getFullExtent(), POLYGON_ZOOM_DISTANCE);
            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        }
    }

    private void zoomToCurrentGeometry() {
        if (currentWorkflowRequestGeometry == null || currentWorkflowRequestGeometry.getCurrentGeometry() == null) {
            return;
        }

        if (geometryType == WorkflowGeometryType.POINT) {
            // Points here use a fixed 1000-unit buffer instead of POINT_ZOOM_DISTANCE.
            Geometry bufferGeometry = GeometryEngine.buffer(currentWorkflowRequestGeometry.getCurrentGeometry(), 1000);

            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        } else {
            Geometry bufferGeometry = GeometryEngine.buffer(currentWorkflowRequestGeometry.getFullExtent(), POLYGON_ZOOM_DISTANCE);
            Viewpoint viewpoint = new Viewpoint(bufferGeometry.getExtent());
            mapView.setViewpointAsync(viewpoint);
        }
    }

    private DialogInterface.OnClickListener dialogCancelInsertFeatureCancel() {
        return (dialog, which) -> {
        };
    }

    /**
     * Removes the current request and selects the last remaining one. When it is the only request,
     * the fragment is closed and the list is left as is. currentWorkflowRequestPosition must be a
     * valid index.
     */
    private DialogInterface.OnClickListener dialogCancelInsertFeatureConfirm() {
        return (dialog, which) -> {

            if (listWorkflowRequest.size() > 1) {

                listWorkflowRequest.remove(currentWorkflowRequestPosition);

                currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;

                currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);

                changeSelectedItemPath();

                deselectTool();

            } else {
                finishFragment();
            }
        };
    }

    /**
     * Discards unsaved vertex edits and redraws. If a saved geometry exists it is restored.
     * Otherwise the request is rolled back according to the operation.
     * auxNewAffectedAreaGeometries must already exist.
     */
    private void cancelEditVextex() {
        auxIntersectedGeometries = null;
        auxNewGeometry = null;
        auxNewAffectedAreaGeometries.clear();
        auxNewAffectedAreaPartInfos = new GeometryPartInfos(null, 0.0, 0.0, 0.0);

        currentWorkflowRequestGeometry.getGeometryList().clear();
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        currentPosition++;

        if (cachedPoints.size() < (currentPosition - 1) &&
                geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
            cachedPoints.add(currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
        }
        ((WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(0)).getGeometryList().clear();
        currentWorkflowRequestGeometry.getGeometryList().clear();
        changedGeometryIfChangedPoints();

        graphicsLayerCurrentEdit.getGraphics().clear();

        drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
        drawLine(true);
        drawVertex();

        if (currentWorkflowRequest.getSavedGeometry() != null) {
            // Restores a clone of the saved list. ArrayList.clone is shallow, so the GeoPoint
            // elements are shared.
            currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
            int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
            Geometry savedGeometry;

            savedGeometry = currentWorkflowRequest.getSavedGeometry();

            // The list receives the result of copyGeometry rather than the saved instance itself.
            Geometry currentGeometry = copyGeometry(savedGeometry);
            // Appends when the current geometry is not in the list; otherwise replaces it in
            // place.
            if (index == -1) {
                currentWorkflowRequestGeometry.getGeometryList().add(currentGeometry);
            } else {
                currentWorkflowRequestGeometry.getGeometryList().set(index, currentGeometry);
            }

            currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);

            // An empty first saved point list means that no feature remains selected.
            if (currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) {
                currentWorkflowRequest.setHasSelectedFeature(false);
            }

        } else {
            /**
             * Retorna ao estado anterior da Request quando existia uma geometria selecionada.
             * Caso não exista, delete o item da workflowGeometry da lista.
             */
            if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                    geometryOperation == WorkflowGeometryOperation.INSERT) && currentWorkflowRequestGeometry.isNewGeo()) {

                // In multigeometry with a selected feature, the new entry is dropped and the
                // position steps back. When the position drops below 0, the working geometry is
                // emptied and the selection flag cleared.
                if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
                    currentWorkflowRequest.getWorkflowRequestGeometries().remove(currentWorkflowRequestGeometryPosition);

                    currentWorkflowRequestGeometryPosition--;

                    if (currentWorkflowRequestGeometryPosition < 0) {
                        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                        currentWorkflowRequestGeometry.setCurrentGeometry(null);
                        currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
                        currentWorkflowRequestGeometry.setNewGeo(false);
                        currentWorkflowRequest.setHasSelectedFeature(false);
                    } else {
                        currentWorkflowRequestGeometry = (WorkflowRequestGeometry) currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);
                    }
                } else {
                    currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                    currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                    currentWorkflowRequestGeometry.setCurrentGeometry(null);
                    currentWorkflowRequestGeometry.setGeometryList(new ArrayList<Geometry>());
                    currentWorkflowRequestGeometry.setNewGeo(false);
                    currentWorkflowRequest.setHasSelectedFeature(false);

                }
            } else if ((geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                    geometryOperation == WorkflowGeometryOperation.INSERT) &&
                    ((currentWorkflowRequest.getSavedPoints() == null ||
                            currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0) &&
                            currentWorkflowRequestGeometry.getGeometryList().size() > 0)) {

                // No saved points: removes the current geometry. If other geometries remain, one
                // of them is selected.
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                }
                if (currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                    selectEditableGeometry();
                }

            } else {
                // Fallback: drops the current geometry and resets both the saved and the working
                // points to one empty GeoPoint each.
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);
                currentWorkflowRequest.setSavedPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            }
        }

        graphicsLayerCurrentEdit.getGraphics().clear();
        // The split overlay can be null at this point.
        if(graphicsLayerSplit != null) {
            graphicsLayerSplit.getGraphics().clear();
        }
        deselectTool();
        // Totals are reset after every cancel, whichever branch ran.
        partsInfoManager.resetTotals();
    }

    /**
     * Restores the saved points and geometry and discards split points. Saved points and saved
     * geometry must both be set.
     */
    private void cancelAutoCollect() {
        currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>) currentWorkflowRequest.getSavedPoints().clone());
        //Replace current geometry
        int index = currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry());
        Geometry savedGeometry = currentWorkflowRequest.getSavedGeometry();
        Geometry currentGeometry = copyGeometry(savedGeometry);

        if (index == -1) {
            currentWorkflowRequestGeometry.getGeometryList().add(currentGeometry);
        } else {
            // Same replace-in-place rule as in cancelEditVextex: the copy takes the current
            // geometry's slot.
            currentWorkflowRequestGeometry.getGeometryList().set(
                    currentWorkflowRequestGeometry.getGeometryList().indexOf(currentWorkflowRequestGeometry.getCurrentGeometry()),
                    currentGeometry);
        }

        currentWorkflowRequestGeometry.setCurrentGeometry(currentGeometry);

        currentWorkflowRequest.setSplitPoints(new ArrayList<>());
        currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
        if(graphicsLayerSplit != null) {
            graphicsLayerSplit.getGraphics().clear();
        }
        deselectTool();
    }

    private void eraseEditVertex() {
        currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
        currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

        // ArrayList.add(index, …) needs currentPosition + 1 ≤ cachedPoints.size(), so the history
        // must not have been shortened below the current position.
        cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

        graphicsLayerCurrentEdit.getGraphics().clear();

        drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
        drawLine(true);
        drawVertex();
    }

    private DialogInterface.OnClickListener dialogCancelVertexConfirmErase() {
        return (dialog, which) -> eraseEditVertex();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexConfirm() {
        return (dialog, which) -> cancelEditVextex();
    }

    private DialogInterface.OnClickListener dialogCancelEditVertexCancel() {
        return (dialog, which) -> {
        };
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectConfirm() {
        return (dialog, which) -> cancelAutoCollect();
    }

    private DialogInterface.OnClickListener dialogCancelAutoCollectCancel() {
        return (dialog, which) -> {
        };
    }

    public void toolSelectByDrawing_OnClick() {
        selectTool(ToolEnum.SELECT_BY_DRAWING);
    }

    public void toolIntersect_OnClick() {
        selectTool(ToolEnum.INTERSECT);
    }

    public void toolEditVertex_OnClick() {
        toolEditVertex_OnClick(null);
    }

    /**
     * Cria a geometria para EDIT_VERTEX quando for necessário (criar nova geometria ou ao clicar no botão de colocar em edição)
     *
     * @param point Adicionar um ponto
     */
    public void toolEditVertex_OnClick(Point point) {
        selectTool(ToolEnum.EDIT_VERTEX);

        // With no geometry selected, creates an empty one with a single empty GeoPoint and adds a
        // clone() of it to the request.
        if (currentWorkflowRequestGeometryPosition == -1) {
            currentWorkflowRequestGeometry = new WorkflowRequestGeometry();
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
            currentWorkflowRequestGeometryPosition = 0;
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setGeometrySize(0.0);
            currentWorkflowRequestGeometry.setSelectedPoint(null);

            currentWorkflowRequest.getWorkflowRequestGeometries().add((WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
            currentWorkflowRequestGeometryPosition = 0;
        }
        if (point != null) {
            // Tapped points always go into the first GeoPoint.
            currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
        }
        // Vertices are drawn only when there is at least one point.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {
            drawVertex();
        }

        setUpOptions();
    }

    public void toolAutoCollect_OnClick() {
        // Each auto-collect session starts with an empty history.
        currentPosition = -1;
        autoCollect(ToolEnum.AUTO_COLLECT);
    }

    private void autoCollect(ToolEnum te) {
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_gps_auto_collect, null);
        CustomNumberPicker numberPicker = dialogView.findViewById(R.id.dlg_gps_auto_time_value);
        CheckBox cbxOption = dialogView.findViewById(R.id.dlg_gps_auto_cbx_option);

        if (currentWorkflowRequest.hasSelectedFeature()) {
            dialogView.findViewById(R.id.dlg_gps_auto_ll_options).setVisibility(View.VISIBLE);
            cbxOption.setText(getString(R.string.workflow_dlg_auto_collect_clear_geo));
        }

        // Text that is not a number counts as 0. LEFT never goes below 0, and RIGHT has no upper
        // limit.
        numberPicker.setDrawableClickListener(position -> {
            int value = 0;
            try {
                 value = Integer.parseInt(numberPicker.getText().toString());
            }catch (Exception e){
            }

            switch (position) {
                case LEFT:
                    if ((value - 1) >= 0) {
                        numberPicker.setText(String.valueOf(value - 1));
                    }
                    break;
                case RIGHT:
                    numberPicker.setText(String.valueOf(value + 1));
                    break;
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), (DialogInterface.OnClickListener) (dialog, which) -> {

            // 0 falls back to the default, giving 5 × 1000 = 5000 ms; 12 gives 12000 ms.
            if (Integer.parseInt(numberPicker.getText().toString()) > 0) {
                intervalo = Integer.parseInt(numberPicker.getText().toString()) * 1000;
            } else {
                intervalo = DEFAULT_AUTO_COLLECT_TIME * 1000;
            }

            dialog.dismiss();

            // The tool is selected only after the dialog has closed.
            selectTool(te);

            // Clears the geometry only when a feature is selected and the box is checked. The box
            // is shown only in that case.
            if (currentWorkflowRequest.hasSelectedFeature() && cbxOption.isChecked()) {
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getCurrentGeometry());
                currentWorkflowRequestGeometry.setCurrentGeometry(null);

                cachedPoints.add(++currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                graphicsLayerCurrentEdit.getGraphics().clear();

                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
            }

            // GPS collection starts last, after any clearing and redraw.
            startGPSAuto(te);
        });
        dialogBuilder.setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = dialogBuilder.create();
        dialog.setView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void toolCopyGeometry_OnClick() {
        selectTool(ToolEnum.COPY_GEOMETRY);
    }
}
