package br.evvotec.gisagri.fragments.tools;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.TipButtonAction;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowTool extends FragmentTool {

    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    /**
     * -1 means no request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public WorkflowProcessDefinition workflowProcessDefinition;

    private MapView mapView;
    private ToolEnum selectedTool;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerSplit;
    private FeatureLayer workflowLayer;
    /**
     * Used both as the identify tolerance and as the click buffer distance.
     */
    private static int TOUCH_BUFFER = 10;
    private boolean isGeometryDeleted = false;
    private WorkflowGeometryType geometryType;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowEditTheme editTheme;
    private Button btnButtonMultigeometry;
    private LinearLayout llSelectLayer;
    private TextView tvSelectLayerTitle;


    /**
     * Builds one new request per geometry of the given request, so each resulting request holds
     * exactly one geometry. For example, three geometries give three requests. Each copy is marked
     * active, new, unsaved and pending.
     */
    private List<WorkflowRequest> splitRequestGeometries(
            final WorkflowRequest currentRequest,
            final List<WorkflowFormData> respostaDinamicaOriginal) {
        List<WorkflowRequest> cisoes = new ArrayList<>();
        for (WorkflowRequestGeometry geometry : currentRequest.getWorkflowRequestGeometries()) {
            // Cria uma nova solicitação
            WorkflowRequest cisao = new WorkflowRequest();
            cisao.setAtivo("S");
            cisao.setHasSelectedFeature(true);
            cisao.setIsNewRequest(true);
            cisao.setSavedAttributes(false);
            cisao.setPendingChanges(true);
            cisao.setWorkflowRequestGeometries(new ArrayList<>());

            // Cria uma geometria baseada na geometria original
            final WorkflowRequestGeometry cisaoGeometry = (WorkflowRequestGeometry) geometry.clone();
            // Uses only the last entry of the geometry list as the base shape; an empty list
            // throws IndexOutOfBoundsException here.
            final Geometry newGeometry = copyGeometry(geometry.getGeometryList().get(geometry.getGeometryList().size() - 1));
            cisaoGeometry.setCdWorkflowGeometria(geometry.getCdWorkflowGeometria());
            cisaoGeometry.setAttributes(geometry.getAttributes() != null ? geometry.getAttributes() : new HashMap<>());
            cisaoGeometry.setSpatialUpdate(geometry.hasSpatialUpdate());
            cisaoGeometry.setGeometryOrigin(geometry.getGeometryOrigin());
            cisaoGeometry.setGeometryList(geometry.getGeometryList());
            cisaoGeometry.setGeometrySize(geometry.getGeometrySize());
            cisaoGeometry.setOriginalGeometrySize(geometry.getOriginalGeometrySize());
            cisaoGeometry.setPercentGeometrySize(geometry.getPercentGeometrySize());
            cisaoGeometry.setGeoPoints(new ArrayList<>());
            // All vertices go into the single GeoPoint at index 0, which the validation and
            // editing code reads.
            cisaoGeometry.getGeoPoints().add(new GeoPoint());
            cisaoGeometry.setCurrentGeometry(copyGeometry(newGeometry));
            if (geometryType == WorkflowGeometryType.POINT) {
                cisaoGeometry.getGeoPoints().get(0).getPoints().add(((Point) copyGeometry(newGeometry)));
            } else {
                // Any non-point type is treated as a Multipart. The points of all parts are
                // flattened into one list, so part boundaries survive only in the current
                // geometry.
                Multipart multipart = (Multipart) copyGeometry(newGeometry);
                for (int i = 0; i < multipart.getParts().size(); i++) {
                    for (Point point : multipart.getParts().get(i).getPoints()) {
                        cisaoGeometry.getGeoPoints().get(0).getPoints().add(point);
                    }
                }
            }

            // Adiciona a geometria à solicitação
            cisao.getWorkflowRequestGeometries().add(cisaoGeometry);

            // Atualiza os atributos GIS da geometria
            Map<String, Object> respostaOriginal = cisao.getWorkflowRequestGeometries().get(0).getAttributes();
            // Only keys the form already defines are overwritten, so no new attributes are added
            // to the map.
            if (respostaOriginal.containsKey("flag_spatial_update")) {
                respostaOriginal.put("flag_spatial_update", Boolean.toString(getFlagSpatialUpdate()));
            }

            // For LINE this sums geodesic lengths and for every other type geodesic areas, over
            // every geometry in the list. Units come from getLinearUnit and getAreaUnit.
            double geometryLength = 0;
            for (Geometry geometryItem : cisaoGeometry.getGeometryList()) {
                geometryLength += geometryType == WorkflowGeometryType.LINE
                        ? GeometryEngine.lengthGeodetic(geometryItem, getLinearUnit(), GeodeticCurveType.GEODESIC)
                        : GeometryEngine.areaGeodetic(geometryItem, getAreaUnit(), GeodeticCurveType.GEODESIC);
            }
            if (respostaOriginal.containsKey("geometry_length")) {
                respostaOriginal.put("geometry_length", geometryLength);
            }

            if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT) {
                // The percentage is written only for AREA_SELECT and only when it is above zero.
                if (cisaoGeometry.getPercentGeometrySize() > 0 && respostaOriginal.containsKey("percent_geometry_size")) {
                    respostaOriginal.put("percent_geometry_size", String.valueOf(cisaoGeometry.getPercentGeometrySize()));
                }
            }

            String geoJson = cisaoGeometry.getCurrentGeometry().toJson();
            if (respostaOriginal.containsKey("map")) {
                respostaOriginal.put("map", geoJson);
            }

            // Cria o formulário de atributos
            cisao.setAttributeFragment(new DynamicFormFragment()
                    .setProcessDefinitionKey(workflowProcessDefinition.getId(), null)
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));

            // Popula os atributos com os valores originais
            this.copyListFormData(cisao, respostaDinamicaOriginal);

            // Injeta os atributos GIS
            refreshGISAttributes(cisao);

            // Adiciona à lista de solicitações cisão
            cisoes.add(cisao);
        }

        return cisoes;
    }

    /**
     * The multigeometry button appears only with no tool active, more than one geometry and no
     * affected area flag.
     */
    private void updateButtonMultigeometryVisibility() {
        if (selectedTool == ToolEnum.NONE
                && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1
                && !hasFlagAffectedArea()) {
            btnButtonMultigeometry.setVisibility(View.VISIBLE);
        } else {
            btnButtonMultigeometry.setVisibility(View.GONE);
        }
    }

    /**
     * Each tap discards the previous copy selection before identifying again. The identify calls
     * block on get() and return at most one element per layer.
     */
    private void selectToCopyGeometry(float x, float y) {
        llSelectLayer.setVisibility(View.GONE);
        currentWorkflowRequest.setCopyGeometries(new HashMap<>());
        currentWorkflowRequest.setLayersToCopy(new HashMap<>());
        graphicsLayerCurrentEdit.getGraphics().clear();
        List<FeatureLayer> workflowLayers = new ArrayList<>();

        android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
        try {
            for (Layer layer : mapView.getMap().getOperationalLayers()) {
                // Only feature layers that are visible and drawn at the current scale are
                // candidates.
                if (layer instanceof FeatureLayer && layer.isVisible() && checkLayerVisibleAtActualScale(layer)) {
                    FeatureLayer featureLayer = (FeatureLayer) layer;
                    ListenableFuture<IdentifyLayerResult> identify = mapView.identifyLayerAsync(featureLayer, mScreenCoordinate, TOUCH_BUFFER, false, 1);
                    IdentifyLayerResult layerResult = identify.get();
                    if (!layerResult.getElements().isEmpty()) {
                        workflowLayers.add(featureLayer);
                    }
                }
            }

            if (workflowLayers.size() == 1) {
                // Se houver apenas uma camada, apenas insere a geometria da camada na tarefa atual
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
                ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayers.get(0), mScreenCoordinate, TOUCH_BUFFER, false, 1);
                IdentifyLayerResult layerResult = layerIdentify.get();
                // Assumes a Multipart geometry. A point feature throws ClassCastException, which
                // the catch below only logs, leaving the maps already reset.
                Multipart geometry = (Multipart) layerResult.getElements().get(0).getGeometry();
                List<Geometry> geometryList = getGeometriesFromMultipart(geometry);
                currentWorkflowRequest.getCopyGeometries().put(0, geometryList);
                currentWorkflowRequest.getLayersToCopy().put(0, workflowLayers.get(0).getName());
                for (Geometry geoms : geometryList) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geoms, editTheme.getToolSelectedSymbol()));
                }
            } else if (workflowLayers.size() >= 1) {
                // Caso haja várias camadas, seleciona aquela com maior escala mínima e apresenta um combo para o usuário trocar, se desejado
                currentWorkflowRequest.setVisibleIntersectedLayers(workflowLayers.size());
                currentWorkflowRequest.setSelectedLayerToCopyGeometries(0);
                // Picks the layer with the largest minimum scale. The comparison is strict, so
                // ties keep the earlier layer, and index 0 stays selected when every value is 0.
                double minorScale = 0;
                for (int i = 0; i < workflowLayers.size(); i++) {
                    ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayers.get(i), mScreenCoordinate, TOUCH_BUFFER, false, 1);
                    IdentifyLayerResult layerResult = layerIdentify.get();
                    Multipart geometry = (Multipart) layerResult.getElements().get(0).getGeometry();
                    List<Geometry> geometryList = getGeometriesFromMultipart(geometry);
                    // The maps are keyed by position in workflowLayers, which follows the order of
                    // the operational layers.
                    currentWorkflowRequest.getCopyGeometries().put(i, geometryList);
                    currentWorkflowRequest.getLayersToCopy().put(i, workflowLayers.get(i).getName());
                    double scale = workflowLayers.get(i).getMinScale();
                    if (scale > minorScale) {
                        minorScale = scale;
                        currentWorkflowRequest.setSelectedLayerToCopyGeometries(i);
                    }
                }

                List<Geometry> geometryList = currentWorkflowRequest.getCopyGeometries().get(currentWorkflowRequest.getSelectedLayerToCopyGeometries());
                tvSelectLayerTitle.setText(workflowLayers.get(currentWorkflowRequest.getSelectedLayerToCopyGeometries()).getName());
                for (Geometry geoms : geometryList) {
                    graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geoms, editTheme.getToolSelectedSymbol()));
                }
                llSelectLayer.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void copyAttributes(float x, float y) {
        if (workflowLayer == null) {
            return;
        }

        android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
        // The buffer distance is in units of the map's spatial reference, while the identify
        // tolerance below is in screen units, so the two areas differ for the same TOUCH_BUFFER.
        Polygon clickBufferGeometry = GeometryEngine.buffer(mapView.screenToLocation(mScreenCoordinate), TOUCH_BUFFER);

        try {
            ListenableFuture<IdentifyLayerResult> layerIdentify = mapView.identifyLayerAsync(workflowLayer, mScreenCoordinate, TOUCH_BUFFER, false, 1);
            IdentifyLayerResult layerResult = layerIdentify.get();

            // A feature hit on the workflow layer takes precedence over geometries of requests
            // held in memory.
            if (!layerResult.getElements().isEmpty()) {
                graphicsLayerCurrentEdit.getGraphics().clear();
                GeoElement geoElement = layerResult.getElements().get(0);

                ArcGISFeature feature = (ArcGISFeature) geoElement;
                currentWorkflowRequest.setAttributesToCopy(feature.getAttributes());
                graphicsLayerCurrentEdit.getGraphics().add(new Graphic(feature.getGeometry(), editTheme.getToolSelectedSymbol()));
            } else {
                List<WorkflowRequest> allRequests = new ArrayList<>();
                allRequests.addAll(listWorkflowRequest);
                allRequests.addAll(listWorkflowRequestInactive);

                // Active requests are scanned before inactive ones. Every intersecting geometry
                // clears the graphics and overwrites the attributes to copy, so the last match
                // wins.
                for (WorkflowRequest workflowRequest : allRequests) {
                    for (WorkflowRequestGeometry requestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                        for (Geometry geometry : requestGeometry.getGeometryList()) {
                            boolean isIntersect = GeometryEngine.intersects(geometry, clickBufferGeometry);
                            if (isIntersect) {
                                graphicsLayerCurrentEdit.getGraphics().clear();
                                DynamicFormFragment attributeFragment = workflowRequest.getAttributeFragment();
                                // Requests being edited or already saved copy from their form,
                                // taking only the first answer of each field. Other requests copy
                                // raw geometry attributes, and only when there are any.
                                if (workflowRequest.getCdWorkflowItemEdicao() > -1 || workflowRequest.savedAttributes()) {
                                    currentWorkflowRequest.setAttributesToCopy(new HashMap<>());
                                    currentWorkflowRequest.setCopiedFromForm(true);
                                    for (WorkflowFormData formData : attributeFragment.getListFormData()) {
                                        if (formData.getField() != null && formData.getListaResposta() != null && formData.getListaResposta().size() > 0) {
                                            currentWorkflowRequest.getAttributesToCopy().put(formData.getField(), ((WorkflowResposta) formData.getListaResposta().get(0)).getResposta());
                                        }
                                    }
                                } else if (requestGeometry.getAttributes() != null && requestGeometry.getAttributes().size() > 0) {
                                    currentWorkflowRequest.setAttributesToCopy(requestGeometry.getAttributes());
                                }

                                graphicsLayerCurrentEdit.getGraphics().add(new Graphic(geometry, editTheme.getToolSelectedSymbol()));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertSplitPoint(float x, float y) {
        if (currentWorkflowRequest.hasSelectedFeature()) {
            graphicsLayerSplit.getGraphics().clear();
            android.graphics.Point mScreenCoordinate = new android.graphics.Point(Math.round(x), Math.round(y));
            Point point = mapView.screenToLocation(mScreenCoordinate);
            // The cache is an undo history of split point snapshots. Index 0 holds the points
            // present before the first tap. For example, starting empty and tapping p1 gives
            // position 1 and the cache [[], [p1]].
            if (currentWorkflowRequest.getCachedSplitPoints() == null || currentWorkflowRequest.getCachedSplitPoints().size() == 0) {
                currentWorkflowRequest.setCurrentSplitPosition(0);
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());
                if (currentWorkflowRequest.getSplitPoints() == null) // Caso ainda não tenha nenhum ponto, cria uma nova lista de pontos
                {
                    currentWorkflowRequest.setSplitPoints(new ArrayList<>());
                }
                // clone is shallow, so snapshots share the Point objects but not the list.
                currentWorkflowRequest.getCachedSplitPoints().add((ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone()); // Cria uma copia dos pontos iniciais
            }
            currentWorkflowRequest.getSplitPoints().add(point);
            currentWorkflowRequest.incCurrentSplitPosition();
            // This inserts at the current position rather than replacing, so any snapshots after
            // that position shift right.
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(), (ArrayList<Point>) currentWorkflowRequest.getSplitPoints().clone());
            drawSplitLine();
            drawSplitVertex();
            setUpOptions();
        } else {
            // With no feature selected yet, the tap selects one instead of adding a split point.
            selectFeature(x, y);
            if (currentWorkflowRequest.hasSelectedFeature()) {
                graphicsLayerExtra.getGraphics().clear();
                setUpOptions();
            }
        }
    }

    /**
     * Each tool has its own minimum: 3 drawn points to draw or intersect, 2 geometries to merge, 2
     * split points, and a non-null attribute map to copy properties. Every failure shows an alert
     * and returns false.
     */
    private boolean isValidGeometry() {
        if (selectedTool == ToolEnum.SELECT_BY_DRAWING || selectedTool == ToolEnum.INTERSECT) {
            if (currentWorkflowRequest.getDrawPoints() == null || currentWorkflowRequest.getDrawPoints().size() < 3) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_3_points));
                return false;
            }
        } else if (selectedTool == ToolEnum.MERGE) {
            if (currentWorkflowRequest.getMergeGeometries() == null || currentWorkflowRequest.getMergeGeometries().size() < 2) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_2_geometries));
                return false;
            }
        } else if (selectedTool == ToolEnum.SPLIT) {
            if (currentWorkflowRequest.getSplitPoints() == null || currentWorkflowRequest.getSplitPoints().size() < 2) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_split_line));
                return false;
            }
        } else if (selectedTool == ToolEnum.SELECT_COPIED_ITEM_TO_GET_PROPERTIES) {
            // An empty attribute map passes; only null is rejected.
            if (currentWorkflowRequest.getAttributesToCopy() == null) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        } else if (selectedTool == ToolEnum.COPY_GEOMETRY) {
            if (currentWorkflowRequest.getCopyGeometries() == null || currentWorkflowRequest.getCopyGeometries().isEmpty()) {
                DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_select_geometry));
                return false;
            }
        } else {
            // Without a special tool, the minimum depends on the geometry type of the layer.
            switch (geometryType) {
                case POINT:
                    // A point is valid with exactly one vertex, or when a geometry exists and its
                    // vertex was removed.
                    if (currentWorkflowRequestGeometry.getGeoPoints() != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 1)
                        return true;
                    else if (!currentWorkflowRequestGeometry.getGeometryList().isEmpty() && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty())
                        // Caso tenha uma geometria e o ponto tenha sido removido
                        return true;
                    else if (currentWorkflowRequestGeometry.getGeometryList().size() > 1 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().isEmpty() && isGeometryDeleted)
                        // Caso tenha mais de uma geometria, o ponto tenha sido removido e uma geometria tenha sido excluída
                        return true;
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_1_point));
                    return false;
                case LINE:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 2) {
                        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_2_points));
                        return false;
                    }
                    break;
                case POLYGON:
                    if (currentWorkflowRequestGeometry.getGeoPoints() == null || currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() < 3) {
                        // A polygon with fewer than 3 vertices still passes when a geometry exists
                        // and all its vertices were removed.
                        if (currentWorkflowRequestGeometry.getGeometryList().size() > 0 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0)
                            return true;

                        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.error_workflow_required_3_points));
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Spatial update and pending changes become true when the points differ from the saved ones,
     * and are never reset to false here. Both positions must be valid indexes, not -1.
     */
    private void changedGeometryIfChangedPoints() {
        currentWorkflowRequestGeometry.setSpatialUpdate(currentWorkflowRequest.hasSpatialUpdate() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        // The geometry is written back before the request is cloned, so the copy stored in the
        // list contains it. Later edits to the current objects do not reach the list until this
        // runs again.
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(currentWorkflowRequest.hasPendingChanges() || !currentWorkflowRequest.getSavedPoints().equals(currentWorkflowRequestGeometry.getGeoPoints()));
        currentWorkflowRequest.setHasSelectedFeature(currentWorkflowRequestGeometry.getCurrentGeometry() != null);
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
    }

    /**
     * Same write-back as above, but it marks the change without comparing points.
     */
    private void changedGeometry() {
        currentWorkflowRequestGeometry.setSpatialUpdate(true);
        currentWorkflowRequest.getWorkflowRequestGeometries().set(currentWorkflowRequestGeometryPosition, (WorkflowRequestGeometry) currentWorkflowRequestGeometry.clone());
        currentWorkflowRequest.setPendingChanges(true);
        currentWorkflowRequest.setHasSelectedFeature(true);
        listWorkflowRequest.set(currentWorkflowRequestPosition, (WorkflowRequest) currentWorkflowRequest.clone());
    }

    private void selectByDrawing() {
        // Only area selection on a multigeometry layer offers a choice between selecting
        // everything drawn and intersecting. Cancel just closes the dialog.
        if (geometryOperation == WorkflowGeometryOperation.AREA_SELECT && isMultigeometry()) {
            DialogInterface.OnClickListener onNeutralListener = (dialogInterface, i) -> {
                // Apenas fecha a janela
            };

            List<TipButtonAction> options = new ArrayList<>();
            options.add(new TipButtonAction(getString(R.string.workflow_tool_select_all), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_action_select_all), view -> {
                doSelectByDrawing();
            }));
            options.add(new TipButtonAction(getString(R.string.workflow_tool_select_intersect), ResourcesUtil.getDrawableFromResources(getContext(), R.drawable.ic_workflow_tool_intersect), view -> {
                intersect(true, false);
            }));

            DialogUtils.showTipDialog(getContext(),
                    getString(R.string.workflow_tool_select_by_drawing),
                    getString(R.string.workflow_tool_available_options),
                    options,
                    "",
                    null,
                    getString(R.string.label_cancel),
                    onNeutralListener);
        } else {
            doSelectByDrawing();
        }
    }
}
