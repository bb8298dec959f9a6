package br.evvotec.gisagri.fragments.tools;

import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.ArcGISSDKWorkAround;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.MapUtils;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.Renderer;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map tool that edits the geometries of a list of workflow requests. It loads the workflow
 * geodatabase layers, draws the other requests' geometries in an overlay, and keeps an undo
 * history of vertex edits.
 */
public class WorkflowTool extends FragmentTool {
    private WorkflowMapa workflowMapa;
    private String unidadeGestaoFilter;
    private String workflowMapaFilter;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;
    private TextView tvItens;
    private TextView tvItemDate;
    private LinearLayout llItens;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private FeatureLayer workflowLayer;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    /**
     * -1 means no request or geometry is selected yet. setItensBox reads the request position to
     * build the "n of total" label.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    private GraphicsOverlay graphicsLayerInactive;
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private WorkflowEditTheme editTheme;
    private NavigationCallback navigationCallback;
    private GeometryPartsInfoManager partsInfoManager;
    private ToolEnum selectedTool;

    private MapView mapView;

    /**
     * Undo history of vertex lists. currentPosition is the index of the latest snapshot, and each
     * new one goes in at ++currentPosition. ArrayList.clone copies only the outer list, so a
     * snapshot shares its GeoPoint objects with the live geometry.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<>();
    int currentPosition = -1;

    LinearLayout layoutEmpty, layoutArea, layoutDistancia, layoutPartes, layoutPerimetro;
    LinearLayout layoutDistanciaTotal, layoutPerimetroTotal, layoutAreaTotal ;



    /**
     * Draws every geometry of the inactive requests into graphicsLayerInactive. Nothing happens
     * until both workflowLayer and the overlay exist. The overlay is cleared first, so repeated
     * calls do not stack graphics.
     */
    private void printInactiveGeometries() {
        if (workflowLayer != null && graphicsLayerInactive != null) {
            graphicsLayerInactive.getGraphics().clear();

            try {
                for (WorkflowRequest workflowRequest : listWorkflowRequestInactive) {
                    for (WorkflowRequestGeometry geometry : workflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geom : geometry.getGeometryList()) {
                            Graphic feature = new Graphic(geom);

                            // The origin list is stored as a JSON string, so the graphic keeps
                            // which source features it came from.
                            if (geometry.getGeometryOrigin() != null)
                                feature.getAttributes().put("ORIGIN", new Gson().toJson(geometry.getGeometryOrigin()));

                            graphicsLayerInactive.getGraphics().add(feature);
                        }
                    }
                }

                // The JSON round trip gives the overlay its own renderer object that draws like
                // the workflow layer.
                String rendererString = workflowLayer.getRenderer().toJson();
                graphicsLayerInactive.setRenderer(Renderer.fromJson(rendererString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Hides the source features already used by an edited request, by adding a "not in" clause to
     * the workflow layer's definition expression. It returns early when there is no main field
     * name.
     */
    private void deleteUsedGeometriesFromLayer() {
        if (workflowMapa == null || workflowMapa.getDcrCampoPrincipal() == null || workflowMapa.getDcrCampoPrincipal().equals(""))
            return;


        String origin = "";

        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry geometry : workflowRequest.getWorkflowRequestGeometries()) {
                if (geometry.hasSpatialUpdate() && geometry.getGeometryOrigin() != null) {
                    for (String geomOrigin : geometry.getGeometryOrigin()) {
                        // Origins are joined with ", ", and the trailing separator is cut below.
                        // For example, origins 12 and 15 give "FIELD not in (12, 15)".
                        origin += geomOrigin + ", ";
                    }
                }
            }
        }

        // If no geometry has a spatial update with an origin, the expression is left as it is.
        if (!origin.equals("")) {
            origin = origin.substring(0, origin.length() - 2);
            String whereClause = String.format("%s not in (%s)", workflowMapa.getDcrCampoPrincipal(), origin);

            // The literal text "null" is treated the same as having no filter.
            if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals(""))
                whereClause = workflowMapaFilter + " and " + whereClause;

            // The management-unit filter is applied only when the layer has a CD_UNIDADE_GESTAO
            // field.
            if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("") &&
                    MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO",workflowLayer ) )
                whereClause = whereClause + " and " + unidadeGestaoFilter;

            try {
                workflowLayer.setDefinitionExpression(whereClause);
                workflowLayer.clearSelection();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the geodatabase asynchronously, then loads each feature table. Every table whose
     * description passes checkParamLoadLayerWorkflow is added to the map as an operational layer.
     * Layers are added in the order the loads finish, not in index order.
     */
    private void loadWorkflowMapaLayers() {
        if (workflowMapa == null)
            return;

        String geodatabasePah = findGeodatabasePath(workflowMapa.getDcrPathMapa());

        Geodatabase geodatabase = new Geodatabase(geodatabasePah);

        try {
            geodatabase.addDoneLoadingListener(() -> {
                // Função de WorkAround para obter o nome das layers
                HashMap<String, String> arrayLayerNames = ArcGISSDKWorkAround.GetLayerNames(mapView.getContext(), geodatabasePah);

                // i runs from size down to 1. The table is read at i - 1, and its fallback name
                // uses the 1-based i: with 3 tables the names are WKF_LAYER_3, WKF_LAYER_2,
                // WKF_LAYER_1.
                for (int i = geodatabase.getGeodatabaseFeatureTables().size(); i > 0; i--) {
                    GeodatabaseFeatureTable table = (GeodatabaseFeatureTable) geodatabase.getGeodatabaseFeatureTables().get(i - 1);
                    String tableName = "WKF_LAYER_" + i;
                    long serviceLayerId = table.getServiceLayerId();
                    table.addDoneLoadingListener(() -> {
                        if (table.getLoadStatus() == LoadStatus.LOADED) {
                            String description = table.getLayerInfo().getDescription();

                            if (table.hasGeometry()) {

                                FeatureLayer featureLayer = new FeatureLayer(table);

                                if (MapUtils.checkParamLoadLayerWorkflow(description)) {


                                    featureLayer.setId("" + serviceLayerId);
                                    // The layer takes its display name from the lookup only when
                                    // the lookup has an entry for its service layer id. The
                                    // workflow layer is later chosen by this name.
                                    if (arrayLayerNames != null && arrayLayerNames.get("" + featureLayer.getId()) != null) {
                                        featureLayer.setName(arrayLayerNames.get("" + featureLayer.getId()));
                                    }
                                    featureLayer.setLabelsEnabled(true);
                                    featureLayer.setVisible(table.getLayerInfo().hasDefaultVisibility());

                                    String filter = "";
                                    // The management-unit filter comes first and the workflow map
                                    // filter is appended with " and ". Both apply only to the
                                    // workflow layer.
                                    if (unidadeGestaoFilter != null && !unidadeGestaoFilter.trim().equals("") &&
                                            MapUtils.checkFieldExistsInLayer("CD_UNIDADE_GESTAO",featureLayer) )
                                    {

                                        filter = unidadeGestaoFilter;
                                    }

                                    if (featureLayer.getName().equals(workflowMapa.getDcrLayer())) {
                                        workflowLayer = featureLayer;

                                        if (workflowMapaFilter != null && !"null".equals(workflowMapaFilter) && !workflowMapaFilter.trim().equals(""))
                                        {
                                            if ("".equals(filter))
                                            {
                                                filter = workflowMapaFilter;
                                            }
                                            else
                                            {
                                                filter = filter + " and " + workflowMapaFilter;
                                            }
                                        }
                                        if (!filter.equals("")) {
                                            workflowLayer.setDefinitionExpression(filter);
                                        }

                                        if (editTheme != null)
                                            workflowLayer.setRenderer(editTheme.getEditLayerRenderer());

                                        mapView.getMap().getOperationalLayers().add(workflowLayer);
                                    } else {
                                        if (!filter.equals("")) {
                                            featureLayer.setDefinitionExpression(filter);
                                        }
                                        // Every layer other than the workflow layer is renamed to
                                        // its WKF_LAYER_ index, even if the lookup gave it a name.
                                        featureLayer.setName(tableName);
                                        mapView.getMap().getOperationalLayers().add(featureLayer);

                                        // Only update, update-insert and area-select operations
                                        // show the inactive requests and hide the features already
                                        // in use.
                                        if (geometryOperation == WorkflowGeometryOperation.UPDATE || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT ||
                                                geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {

                                            graphicsLayerInactive = new GraphicsOverlay();
                                            mapView.getGraphicsOverlays().add(graphicsLayerInactive);

                                            printInactiveGeometries();
                                            deleteUsedGeometriesFromLayer();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    table.loadAsync();
                }
            });

            geodatabase.loadAsync();
        } catch (Exception e) {
            Toast.makeText(mapView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The fragment closes only after the user confirms the alert.
     */
    private void finishForInvalidOperation(String message) {
        DialogUtils.showAlertDialogWithAction(getContext(),
                getString(R.string.workflow_invalid_operation_title),
                message,
                (dialog, which) -> {
                    finishFragment();
                });
    }

    /**
     * Returns null when no .geodatabase file is found under mapPath.
     */
    private String findGeodatabasePath(String mapPath) {
        File geodatabasePath = FileManager.findFileByType(new File(mapPath), ".geodatabase", false, false);

        return geodatabasePath == null ? null : geodatabasePath.getAbsolutePath();
    }

    public void setItensBox() {
        try {

        // Paging controls show only for the NONE and EDIT_ATTRIBUTES tools, and only with more
        // than one request. Under EDIT_ATTRIBUTES the local box is hidden, but the callback is
        // still told VISIBLE below.
        if ((selectedTool == ToolEnum.NONE || selectedTool == ToolEnum.EDIT_ATTRIBUTES)
                && listWorkflowRequest.size() > 1) {
            if( selectedTool == ToolEnum.EDIT_ATTRIBUTES )
            {
                llItens.setVisibility(View.GONE);
            }
            else {
                llItens.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE, so the arrows keep their space and the label does not
            // shift. Back is hidden at the first item and Next at the last.
            if (currentWorkflowRequestPosition == 0)
                ibItemBack.setVisibility(View.INVISIBLE);
            else
                ibItemBack.setVisibility(View.VISIBLE);

            if (currentWorkflowRequestPosition == listWorkflowRequest.size() - 1)
                ibItemNext.setVisibility(View.INVISIBLE);
            else
                ibItemNext.setVisibility(View.VISIBLE);

            // The position is 0-based, so position 0 of 3 requests shows as 1 of 3.
            String paginationText = String.format(getString(R.string.label_workflow_item_pagination),
                    currentWorkflowRequestPosition + 1, listWorkflowRequest.size());

            tvItens.setText(paginationText);

            // The save date shows only when the request has an edit id above 0 and that record is
            // found. A formatting failure shows "-" instead.
            WorkflowItemEdicao workflowItemEdicao = currentWorkflowRequest != null && currentWorkflowRequest.getCdWorkflowItemEdicao() > 0 ?
                    Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(currentWorkflowRequest.getCdWorkflowItemEdicao()) : null;

            if (workflowItemEdicao == null) {
                tvItemDate.setVisibility(View.GONE);
            } else {
                tvItemDate.setVisibility(View.VISIBLE);

                String atzString;
                try {
                    SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");
                    SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");

                    String data = dataFormat.format(workflowItemEdicao.getDataAtz());
                    String hora = horaFormat.format(workflowItemEdicao.getDataAtz());

                    atzString = String.format(getString(R.string.label_workflow_item_save_data), data, hora);
                } catch (Exception e) {
                    ExceptionManager.writeLog(getClass().getName(), "setItensBox", e);
                    atzString = "-";
                }

                tvItemDate.setText(atzString);
            }

            if (navigationCallback != null) {
                navigationCallback.itensContainerVisibility(View.VISIBLE);
                navigationCallback.textViewItensText(tvItens.getText().toString());
                navigationCallback.textViewItemDate(tvItemDate.getText().toString(), tvItemDate.getVisibility());
                navigationCallback.ibItemBackVisibility(ibItemBack.getVisibility());
                navigationCallback.ibItemNextVisibility(ibItemNext.getVisibility());
            }

        } else {
            llItens.setVisibility(View.GONE);

            if (navigationCallback != null) {
                navigationCallback.itensContainerVisibility(View.GONE);
            }
        }

        // && binds tighter than ||, so EDIT_VERTEX always shows these panels. AUTO_COLLECT shows
        // area and perimeter only when the geometry is neither a point nor a line.
        int layoutSize = selectedTool == ToolEnum.EDIT_VERTEX ||
                selectedTool == ToolEnum.AUTO_COLLECT && (geometryType != WorkflowGeometryType.POINT && geometryType != WorkflowGeometryType.LINE)
                ? View.VISIBLE : View.GONE;


        layoutArea.setVisibility(layoutSize);
        layoutPerimetro.setVisibility(layoutSize);

        layoutAreaTotal.setVisibility(layoutSize);
        layoutPerimetroTotal.setVisibility(layoutSize);

        // Distance panels show for EDIT_VERTEX, and for AUTO_COLLECT on any geometry except a
        // point.
        layoutSize = selectedTool == ToolEnum.EDIT_VERTEX ||
                selectedTool == ToolEnum.AUTO_COLLECT && (geometryType != WorkflowGeometryType.POINT) ?
                View.VISIBLE : View.GONE;

        layoutEmpty.setVisibility(layoutSize);
        layoutDistancia.setVisibility(layoutSize);

        layoutDistanciaTotal.setVisibility(layoutSize);


        // When there is no parts manager or it has no current part, the parts panel keeps whatever
        // visibility it had.
        if (this.partsInfoManager != null && this.partsInfoManager.getAtualIndex() != -1)
            layoutPartes.setVisibility((selectedTool != ToolEnum.EDIT_VERTEX || geometryType == WorkflowGeometryType.POINT) ? View.GONE : View.VISIBLE);

        updateButtonMultigeometryVisibility();

    } catch (Exception e)
    {
        Log.w("WorkflowTool", e.getMessage());
    }
    }


    // Adds, moves or selects a vertex at the touched screen position
    private void insertFeature(float x, float y) {
        // If the selected part has no vertices, the pending selection is dropped, so this tap adds
        // a vertex instead of moving one.
        if (currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().isEmpty()) {
            currentWorkflowRequestGeometry.setSelectedPoint(null);
        }

        android.graphics.Point screenPoint = new android.graphics.Point(Math.round(x), Math.round(y));
        Point mapPoint = mapView.screenToLocation(screenPoint);

        if (geometryType == WorkflowGeometryType.POINT) {
            getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView);

            graphicsLayerCurrentEdit.getGraphics().clear();

            Graphic graphicPoint = new Graphic(mapPoint, getLastVertexSymbol());

            // A point geometry holds one vertex. If one exists, it is replaced in part 0 and in
            // the last geometry list entry. Otherwise it is appended, and a history snapshot is
            // taken.
            if (currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0) {

                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().set(0, mapPoint);

                currentWorkflowRequestGeometry.getGeometryList().set(currentWorkflowRequestGeometry.getGeometryList().size() - 1,
                        graphicPoint.getGeometry());
            } else {
                currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mapPoint);

                this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                currentWorkflowRequestGeometry.getGeometryList().add(graphicPoint.getGeometry());
            }

            Multipoint multiPoint = new Multipoint((Iterable<Point>) currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().clone());

            currentWorkflowRequestGeometry.setCurrentGeometry(multiPoint);

            graphicsLayerCurrentEdit.getGraphics().add(graphicPoint);

            currentWorkflowRequest.setHasSelectedFeature(true);

            // The request list receives a clone, so later edits to currentWorkflowRequestGeometry
            // are not made through that list entry.
            currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());

            setUpOptions();
        } else {

            // Vertices are hit-tested first. Midpoints are tested only when no vertex was hit and
            // no midpoint is already selected. Hitting a vertex clears midpoint mode.
            currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getGeoPoints(), mapView));
            if (!currentWorkflowRequestGeometry.isMidPoint() && currentWorkflowRequest.getSelectedIndex() == -1) {
                currentWorkflowRequest.setSelectedIndex(getSelectedGeoPointIndex(x, y, currentWorkflowRequestGeometry.getMidPoints(), mapView));

                currentWorkflowRequestGeometry.setMidPoint(currentWorkflowRequest.getSelectedIndex() > -1);
            } else if (currentWorkflowRequest.getSelectedIndex() > -1) {
                currentWorkflowRequestGeometry.setMidPoint(false);
            }

            if (currentWorkflowRequest.getSelectedIndex() == -1) {

                // When a tap hits nothing and nothing is selected, it appends a vertex to part 0.
                if (currentWorkflowRequestGeometry.getSelectedPoint() == null) {
                    // When the history is empty, the state before the edit is stored first, so the
                    // first edit can be undone. For example, one tap leaves snapshots 0 (before)
                    // and 1 (after) with currentPosition 1.
                    if (this.cachedPoints == null || this.cachedPoints.size() == 0) {
                        this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }
                    currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().add(mapPoint);

                    this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    graphicsLayerCurrentEdit.getGraphics().clear();

                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                } else {

                    if (this.cachedPoints == null || this.cachedPoints.size() == 0) {
                        this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
                    }

                    // A selected midpoint turns into a new vertex, inserted right after lastIndex.
                    // A selected vertex is moved to the tapped spot instead.
                    if (currentWorkflowRequestGeometry.isMidPoint()) {
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().add(currentWorkflowRequest.getLastIndex() + 1, mapPoint);
                        currentWorkflowRequestGeometry.setMidPoint(false);
                    } else
                        currentWorkflowRequestGeometry.getGeoPoints().get(currentWorkflowRequest.getSelectedGeoPointIndex()).getPoints().set(currentWorkflowRequest.getLastIndex(), mapPoint);

                    currentWorkflowRequestGeometry.setSelectedPoint(null);

                    this.cachedPoints.add(++this.currentPosition, (ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());

                    // After the move or insert, the selection is cleared and part 0 becomes the
                    // selected part again.
                    currentWorkflowRequest.setSelectedGeoPointIndex(0);


                    graphicsLayerCurrentEdit.getGraphics().clear();

                    drawLine(true);
                    drawVertex();
                    setUpOptions();
                }
            } else {
                // A hit only records the point and its index. The next tap that misses every
                // vertex and midpoint moves or inserts at that index.
                currentWorkflowRequestGeometry.setSelectedPoint(mapPoint);
                currentWorkflowRequest.setLastIndex(currentWorkflowRequest.getSelectedIndex());

                graphicsLayerCurrentEdit.getGraphics().clear();

                drawLine(false);
                drawVertexAndMarkSelected(currentWorkflowRequest.getSelectedIndex(), currentWorkflowRequestGeometry.isMidPoint());

                setUpOptions();
            }
        }
    }

    /**
     * The first tap selects a feature to edit. Once a feature is selected, later taps edit its
     * vertices.
     */
    private void updateFeature(float x, float y) {
        if (currentWorkflowRequest.hasSelectedFeature()) {
            insertFeature(x, y);
        } else {
            selectToUpdateFeature(x, y, true);
            setUpOptions();
        }
    }
}
