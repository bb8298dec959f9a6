package br.evvotec.gisagri.fragments.tools;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.OverlapedGeometry;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.TipButtonAction;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowTool extends FragmentTool {
    // region ATRIBUTOS
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerAllItemPaths;
    private GraphicsOverlay graphicsLayerAffectedArea;
    private MapView mapView;
    private FeatureLayer workflowLayer;
    private ToolEnum selectedTool;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    // endregion

    //region MAIN BUTTONS

    private void copyGeometry() {
        if (currentWorkflowRequest.getCopyGeometries() != null && currentWorkflowRequest.getCopyGeometries().size() > 0) {
            // Adds the geometries stored for the selected layer to the edited list; nothing is
            // added when no copy geometries exist.
            for (Geometry geometry : (List<Geometry>) (List) currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries())) {
                currentWorkflowRequestGeometry.getGeometryList().add(geometry);
            }

            // Without a current geometry, the first copied geometry becomes the edited one
            if (currentWorkflowRequestGeometry.getCurrentGeometry() == null && currentWorkflowRequestGeometry.getGeometryList().size() > 0) {
                // The first geometry must be a Multipart; a Point here throws ClassCastException.
                Multipart multipart = (Multipart) currentWorkflowRequestGeometry.getGeometryList().get(0);
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                // All parts are flattened into the single GeoPoint at index 0, so part boundaries
                // are not kept in the point list.
                for (int partIndex = 0; partIndex < multipart.getParts().size(); partIndex++) {
                    for (Point point : multipart.getParts().get(partIndex).getPoints()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                    }
                }
                currentWorkflowRequestGeometry.setCurrentGeometry(multipart);
                // ArrayList.clone is shallow: the saved list and the current list share the same
                // GeoPoint objects.
                currentWorkflowRequest.setSavedPoints((ArrayList) currentWorkflowRequestGeometry.getGeoPoints().clone());
                changedGeometry();
            }
            llSelectLayer.setVisibility(View.GONE);
            printGeometries();
        }
        // The tool is released whether or not anything was copied.
        deselectTool();
    }

    /**
     * Clears the layer selection and redraws the outer paths before releasing the tool.
     */
    private void selectCopiedProperties() {
        workflowLayer.clearSelection();
        printOuterPaths();
        deselectTool();
    }

    private void editVertexConfirm() {
        // An insert with no points in the first part and no geometries has nothing to confirm, so
        // the tool is just released. getGeoPoints must hold at least one entry here.
        if (geometryOperation == WorkflowGeometryOperation.INSERT && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && currentWorkflowRequestGeometry.getGeometryList().isEmpty()) {
            deselectTool();
            return;
        }
        // Evaluated before changedGeometryIfChangedPoints runs, so it reads hasSpatialUpdate as it
        // was when confirm was pressed.
        boolean newGeometry = !currentWorkflowRequestGeometry.hasSpatialUpdate() &&
            ((geometryOperation == WorkflowGeometryOperation.INSERT) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && currentWorkflowRequestGeometry.isNewGeo()));

        changedGeometryIfChangedPoints();

        // The affected-area flag takes priority over copying attributes from an intersecting
        // feature.
        if (hasFlagAffectedArea()) {
            selectIntersectedGeometries();
        } else if (newGeometry && workflowLayer != null) {
            selectFeatureToCopyAttributes();
        } else {
            deselectTool();
        }
    }

    private void selectIntersectedGeometries() {
        ProgressDialog processingPd = new ProgressDialog(getContext());
        processingPd.setIndeterminate(true);
        // Not cancelable, so the dialog stays until the background work ends.
        processingPd.setCancelable(false);
        processingPd.setMessage(getString(R.string.workflow_msg_aa_verify));

        ProgressDialog complexTaskPd = new ProgressDialog(getContext());
        complexTaskPd.setIndeterminate(false);
        complexTaskPd.setCancelable(false);

        AsyncTask<Void, Long, Void> asyncSelectIntersectedFeatures = new AsyncTask<Void, Long, Void>() {
            @Override
            protected void onPreExecute() {
                processingPd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (workflowLayer != null) {
                        QueryParameters query = new QueryParameters();
                        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                        // The current geometry is replaced by the union of all edited geometries,
                        // so the query and the later intersections use the whole drawn area.
                        currentWorkflowRequestGeometry.setCurrentGeometry(GeometryEngine.union(currentWorkflowRequestGeometry.getGeometryList()));
                        query.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
                        query.setReturnGeometry(true);
                        // The layer's definition expression is reused as the where clause, so only
                        // features passing the layer filter are selected.
                        query.setWhereClause(workflowLayer.getDefinitionExpression());

                        // SelectionMode.NEW replaces any previous selection; get() blocks, which
                        // is allowed only because this runs in doInBackground.
                        ListenableFuture<FeatureQueryResult> featureQueryResultListenableFuture = workflowLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);
                        currentWorkflowRequestGeometry.setOverlapedGeometries(new ArrayList<OverlapedGeometry>());

                        long counter = 0L;
                        // The value published before each feature is the number already processed;
                        // the final call sends the total.
                        for (Object object : featureQueryResultListenableFuture.get()) {
                            this.publishProgress(counter++);

                            if (!(object instanceof Feature)) {
                                continue;
                            }
                            Geometry geometry = ((Feature) object).getGeometry();
                            List<Geometry> geometries = new ArrayList<>();
                            geometries.add(geometry);
                            currentWorkflowRequestGeometry.getOverlapedGeometries().add(new OverlapedGeometry().setGeometries(geometries).setGeometryAttributes(filterStandValues(((Feature) object).getAttributes())));
                        }
                        this.publishProgress(counter);
                    }

                    if (hasAffectedArea()) {
                        graphicsLayerCurrentEdit.getGraphics().clear();
                        graphicsLayerExtra.getGraphics().clear();
                        graphicsLayerAllItemPaths.getGraphics().clear();
                        graphicsLayerAffectedArea.getGraphics().clear();

                        // The attributes of the first overlapped feature become the form fields,
                        // and flag_spatial_update is then set to "false" in those fields.
                        currentWorkflowRequest.getAttributeFragment().setFields(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequest.getAttributeFragment().getFields().put("flag_spatial_update","false");
                        currentWorkflowRequest.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequestGeometry.setAttributes(currentWorkflowRequestGeometry.getOverlapedGeometries().get(0).getGeometryAttributes());
                        currentWorkflowRequest.getAttributeFragment().refresh(true);

                        // The clones are written back at the current positions, so both positions
                        // must be valid indexes here; with the default -1, set throws and the
                        // catch below only prints it.
                        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
                        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                complexTaskPd.dismiss();
                // processingPd may already have been dismissed when progress switched to the
                // determinate dialog.
                if (processingPd.isShowing()) {
                    processingPd.dismiss();
                }

                if (hasAffectedArea()) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));
                    createIntersectedGeometries();
                } else {
                    deselectTool();
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // A negative value carries the total count and switches to the determinate dialog
                if (values[0] < 0L) {
                    processingPd.dismiss();

                    complexTaskPd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // The count arrives negated, e.g. -12 gives a maximum of 12.
                    complexTaskPd.setMax((int) (values[0] * (-1)));
                    complexTaskPd.setMessage(getString(R.string.workflow_msg_aa_split));
                    complexTaskPd.show();
                } else {
                    complexTaskPd.setProgress(values[0].intValue());
                }
            }
        };

        asyncSelectIntersectedFeatures.execute();
    }

    /**
     * Filled by createIntersectedGeometries with the geometries as they were before intersection.
     */
    private List<Geometry> overlapedGeometriesAux;

    private void createIntersectedGeometries() {
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage(getString(R.string.workflow_msg_aa_show));
        pd.setIndeterminate(false);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(currentWorkflowRequestGeometry.getOverlapedGeometries().size());

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Integer, Void> asyncProcess = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                pd.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                int counter = 0;
                overlapedGeometriesAux = new ArrayList<>();

                for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                    // Keeps the feature's full geometry before the entry is replaced by its
                    // intersection, so index i in overlapedGeometriesAux matches index i in the
                    // overlapped list.
                    overlapedGeometriesAux.add(copyGeometry(overlapedGeometry.getGeometries().get(0)));
                    overlapedGeometry.getGeometries().set(0, GeometryEngine.intersection(overlapedGeometry.getGeometries().get(0), currentWorkflowRequestGeometry.getCurrentGeometry()));

                    if (geometryType == WorkflowGeometryType.LINE) {
                        // The same attribute name holds a geodetic length for lines and a geodetic
                        // area for every other type.
                        overlapedGeometry.addAttribute("geometry_length", "" + GeometryEngine.lengthGeodetic(overlapedGeometry.getGeometries().get(0), getLinearUnit(), GeodeticCurveType.GEODESIC));
                    } else {
                        overlapedGeometry.addAttribute("geometry_length", "" + GeometryEngine.areaGeodetic(overlapedGeometry.getGeometries().get(0), getAreaUnit(), GeodeticCurveType.GEODESIC));
                    }
                    // Intersecting a point geometry can give a single Point or a Multipoint; a
                    // Point is kept as is, a Multipoint is split into its points.
                    if (geometryType == WorkflowGeometryType.POINT) {
                        if (overlapedGeometry.getGeometries().get(0) instanceof Point) {
                            overlapedGeometry.setGeometries(overlapedGeometry.getGeometries());
                        } else {
                            overlapedGeometry.setGeometries(getGeometriesFromMultipoint((Multipoint) (overlapedGeometry.getGeometries().get(0))));
                        }
                    } else {
                        try {
                            // If adjustStand throws, the split parts are used without adjustment.
                            overlapedGeometry.setGeometries(adjustStand(getGeometriesFromMultipart((Multipart) overlapedGeometry.getGeometries().get(0))));
                        } catch (Exception e) {
                            overlapedGeometry.setGeometries(getGeometriesFromMultipart((Multipart) overlapedGeometry.getGeometries().get(0)));
                        }
                    }

                    for (Geometry geometry : overlapedGeometry.getGeometries()) {
                        graphicsLayerAffectedArea.getGraphics().add(new Graphic(geometry, getIntersectedSymbol()));
                    }

                    // Publishes the index of the item just finished; the call after the loop sets
                    // the total, matching the maximum set from the list size.
                    this.publishProgress(counter++);
                }
                this.publishProgress(counter);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pd.setProgress(pd.getMax());
                deselectTool();
                pd.dismiss();

                try {
                    // prepareAffectedAreaSave runs off the UI thread after the progress dialog
                    // closes; setItensBox runs on the UI thread once it finishes.
                    AsyncTask<Void, Integer, Void> asyncPrepare = new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            prepareAffectedAreaSave();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            setItensBox();
                        }
                    };
                    asyncPrepare.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                pd.setProgress(values[0]);
            }
        };

        asyncProcess.execute();
    }

    /**
     * Keeps only the feature attributes that match a form field, going one level into subforms.
     */
    private Map<String, Object> filterStandValues(Map<String, Object> fields) {
        Map<String, Object> stand = new HashMap<>();

        for (WorkflowFormData workflowFormData : currentWorkflowRequest.getAttributeFragment().getListFormData()) {
            if (workflowFormData.getType().equalsIgnoreCase("subform")) {
                for (WorkflowFormData subformFormData : workflowFormData.getSubform()) {
                    stand = filterStandValues(fields, subformFormData, stand);
                }
            } else {
                stand = filterStandValues(fields, workflowFormData, stand);
            }
        }

        // An empty result is returned as a new empty map.
        if (stand.isEmpty()) {
            return new HashMap<>();
        }
        return stand;
    }

    private Map<String, Object> filterStandValues(Map<String, Object> fields, WorkflowFormData subformFormData, Map<String, Object> stand) {
        // Attributes are looked up by the upper-cased field name but stored under the name as the
        // form writes it, e.g. field "area" is read from "AREA" and stored as "area".
        Object standValue = fields.get(subformFormData.getField().toUpperCase());
        // Values that are null or whose text is "null" are left out; a later field with the same
        // name overwrites an earlier one.
        if (standValue != null && !standValue.toString().equalsIgnoreCase("null")) {
            stand.put(subformFormData.getField(), standValue);
        }
        return stand;
    }

    private void selectFeatureToCopyAttributes() {
        // The intersected features are reset on every call, so only the latest query's results are
        // used.
        currentWorkflowRequest.setIntersectedFeatures(new ArrayList<Feature>());

        QueryParameters query = new QueryParameters();
        query.setGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
        query.setReturnGeometry(true);
        // Results come back in the map's spatial reference so they can be drawn and compared with
        // the current geometry.
        query.setOutSpatialReference(mapView.getSpatialReference());
        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

        final ListenableFuture<FeatureQueryResult> temp = workflowLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);

        temp.addDoneListener(() -> {
            try {
                FeatureQueryResult queryResult = temp.get();
                if (queryResult == null) {
                    deselectTool();
                } else {
                    for (Object object : queryResult) {
                        if (object instanceof Feature) {
                            currentWorkflowRequest.getIntersectedFeatures().add((Feature) object);
                        }
                    }

                    // With no intersecting feature the method returns without a dialog and without
                    // deselecting the tool.
                    if (currentWorkflowRequest.getIntersectedFeatures().isEmpty()) {
                        return;
                    }

                    graphicsLayerCurrentEdit.getGraphics().clear();
                    graphicsLayerExtra.getGraphics().clear();
                    graphicsLayerAllItemPaths.getGraphics().clear();

                    disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint);

                    for (Feature feature : currentWorkflowRequest.getIntersectedFeatures()) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(feature.getGeometry(), getExtraSymbol()));
                    }
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getOuterSymbol()));

                    selectedTool = ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES;

                    // selectedTool was just set to SELECT_COPIED_ITEM_TO_GET_PROPERTIES, so these
                    // four layouts always resolve to GONE.
                    layoutArea.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutPerimetro.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutDistancia.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);
                    layoutEmpty.setVisibility((selectedTool == ToolEnum.EDIT_VERTEX && geometryType != WorkflowGeometryType.POINT) ? View.VISIBLE : View.GONE);

                    showGenericInfo(getString(R.string.workflow_select_geometry_to_copy_attrb));

                    // The tip dialog is offered only on insert operations, and only for
                    // multigeometries or when exactly one feature intersects.
                    boolean displayDialog = (geometryOperation == WorkflowGeometryOperation.INSERT || geometryOperation ==
                        WorkflowGeometryOperation.UPDATE_INSERT) && (isMultigeometry() || currentWorkflowRequest.getIntersectedFeatures().size() == 1);

                    // With one intersecting feature, a new geometry lying entirely within it goes
                    // to the plain copy dialog instead.
                    if (displayDialog && currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                        Geometry geometry = currentWorkflowRequest.getIntersectedFeatures().get(0).getGeometry();
                        displayDialog = !(GeometryEngine.within(currentWorkflowRequestGeometry.getCurrentGeometry(), geometry));
                    }

                    if (displayDialog) {
                        DialogInterface.OnClickListener tipClickListener = (tipDialog, w) -> {
                            printOuterPaths();
                            cancelAction();
                        };

                        List<TipButtonAction> tipButtonActions = new ArrayList<>();
                        tipButtonActions.add(new TipButtonAction(getString(R.string.workflow_tool_copy_attributes), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_copy), v -> {
                            // Attributes are copied directly only when exactly one feature
                            // intersects; with several, the editing buttons are disabled and the
                            // user picks one on the map.
                            if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                                currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                                ibConfirm_OnClick.onClick(null);
                            } else {
                                disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                            }
                        }));
                        tipButtonActions.add(new TipButtonAction(getString(R.string.workflow_tool_select_intersect), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_intersect), v -> {
                            intersect(false, true);
                        }));

                        DialogUtils.showTipDialog(getContext(), getString(R.string.workflow_tool_overlap_found), getString(R.string.workflow_tool_what_to_do), tipButtonActions, "", null, getString(R.string.label_cancel), tipClickListener);
                    } else {
                        showDialogCopyAttributes();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showDialogCopyAttributes() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // Only the positive and negative buttons are handled; any other value does nothing.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (currentWorkflowRequest.getIntersectedFeatures().size() == 1) {
                        currentWorkflowRequest.setAttributesToCopy(currentWorkflowRequest.getIntersectedFeatures().get(0).getAttributes());
                        ibConfirm_OnClick.onClick(null);
                    } else {
                        disableViews(ibEditVertexRedo, ibEditVertexUndo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart);
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    printOuterPaths();
                    cancelAction();
                    break;
                }
            }
        };

        String msg = String.format(getString(R.string.workflow_tool_select_geo_to_copy_prop), "" + currentWorkflowRequest.getIntersectedFeatures().size());
        DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title), msg, getString(R.string.label_sim), dialogClickListener, getString(R.string.label_nao), dialogClickListener);
    }

    private void showGenericInfo(String info) {
        txvwPainelInfo.setText(info);
        lnltPanelInfo.setVisibility(View.VISIBLE);
    }

    // endregion

    LinearLayout layoutEmpty, layoutDistancia, layoutPerimetro, layoutArea;
    ImageButton ibEditVertexUndo, ibEditVertexRedo, ibEditVertexNewPart, ibEditVertexClear, ibEditVertexAddGpsPoint;
    private LinearLayout llSelectLayer;

    private LinearLayout lnltPanelInfo;
    private TextView txvwPainelInfo;

    private View.OnClickListener ibConfirm_OnClick;

    public List<WorkflowRequest> listWorkflowRequest;
    /**
     * -1 means no request or geometry is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
}
