package br.evvotec.gisagri.fragments.tools;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.OverlapedGeometry;
import br.evvotec.gisagri.models.UserPreference;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.OpenStreetMapLayer;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WorkflowTool extends FragmentTool {

    private WorkflowEditTheme editTheme;
    private List<WorkflowEditTheme> editThemes;

    public WorkflowProcessDefinition workflowProcessDefinition;
    public WorkflowRequest currentWorkflowRequest;
    private WorkflowGeometryType geometryType;
    public List<WorkflowRequest> listWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    private MapView mapView;
    /**
     * -1 means no request is selected.
     */
    public int currentWorkflowRequestPosition = -1;
    public int workflowReqPosFromCopyLitFormData = 0;
    /**
     * -1 means no geometry of the current request is selected.
     */
    public int currentWorkflowRequestGeometryPosition = -1;

    /**
     * Preferences are read once, when the tool is created, so later changes are not seen by
     * getAreaUnit.
     */
    private List<UserPreference> userPreferences = new UserPreferenceDAO().getLoggedUserPreference();

    private HashMap<Layer, Boolean> originalLayerVisibility;
    private boolean editableLayerOnly = true;
    private boolean showMiddleVertex = true;

    /**
     * Static, so the value is shared by every instance of the tool.
     */
    private static String taskKey;

    private FeatureLayer workflowLayer;
    private List<Geometry> overlapedGeometriesAux;


    /**
     * Precedence is the request's UNIT_MEASURE_ABREV attribute, then the AREA_UNIT user
     * preference, then the default area unit. Any exception, including a null current request, is
     * logged and falls through to the default. The cast requires every source to yield an area
     * unit.
     */
    public AreaUnit getAreaUnit() {
        Unit unit = null;

        try {
            if (currentWorkflowRequest.getAttributes() != null && currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV") != null) {
                unit = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(currentWorkflowRequest.getAttributes().get("UNIT_MEASURE_ABREV").toString()).getUnit();
            } else if (userPreferences.size() > 0) {
                for (UserPreference u : userPreferences) {
                    if (u.getPreferenceKey().equals("AREA_UNIT")) {
                        unit = u.getUnit();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getAreaUnit", e);
        }

        if (unit == null)
            unit = UnidadeMedidaUtils.getUnidadeAreaPadrao().getUnit();

        return (AreaUnit) unit;
    }

    /**
     * Each call builds new symbol objects, listed dark first and then light.
     */
    public List<WorkflowEditTheme> getWorkflowEditThemes() {
        List<WorkflowEditTheme> listWorkflowEditTheme = new LinkedList<WorkflowEditTheme>();
        listWorkflowEditTheme.add(getDarkTheme());
        listWorkflowEditTheme.add(getLightTheme());
        return listWorkflowEditTheme;
    }

    private WorkflowEditTheme getDarkTheme() {
        SimpleLineSymbol simpleLineSymbolPolyline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.white), 1);
        SimpleLineSymbol simpleLineSymbolPolyline2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.workflow_line), 2);
        SimpleLineSymbol simpleLineSymbolPolyline3 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.workflow_line), 4);
        SimpleLineSymbol simpleLineSymbolPolygon = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.alizarin), 1);
        SimpleLineSymbol simpleLineSymbolLock2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), 1);
        SimpleLineSymbol simpleLineSymbolSelectedInTool = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.belize_hole), 4);
        SimpleLineSymbol simpleLineSymbolNotVerifiedAgrian = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.material_gray_800), 1);
        SimpleLineSymbol simpleLineSymbolNotVerifiedPV = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), 2);

        SimpleFillSymbol simpleFillSymbolPolygon = new SimpleFillSymbol(SimpleFillSymbol.Style.DIAGONAL_CROSS, ResourcesUtil.getColorFromResources(R.color.pomegranate), simpleLineSymbolPolyline3);
        SimpleFillSymbol simpleFillSymbolNotVerifiedAgrian = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolygon);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.alizarin), simpleLineSymbolPolyline2);
        SimpleFillSymbol simpleFillSymbolNotFunction = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), simpleLineSymbolLock2);
        SimpleFillSymbol simpleFillSymbolSelectedInTool = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.belize_hole), simpleLineSymbolSelectedInTool);
        SimpleFillSymbol simpleFillSymbolNotVerifiedNotSigef = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.rgb(100, 150, 255), simpleLineSymbolNotVerifiedAgrian);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), simpleLineSymbolNotVerifiedPV);


        SimpleMarkerSymbol simpleMarkerSymbolPoint = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.turquoise), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedAgrian = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.clouds), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedPV = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.concrete), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotFuncao = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(127, 140, 141), 20);

        // The dark layer has a transparent fill with a thin white outline, so only outlines show
        // over the basemap.
        SimpleRenderer renderer = new SimpleRenderer(new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.TRANSPARENT, simpleLineSymbolPolyline));

        WorkflowEditTheme workflowEditTheme = new WorkflowEditTheme("DARK", getString(R.string.workflow_theme_dark));
        workflowEditTheme.setLayerRenderer(renderer);
        workflowEditTheme.setMarkerSymbols(simpleMarkerSymbolPoint, simpleMarkerSymbolNotVerifiedAgrian, simpleMarkerSymbolNotVerifiedPV, simpleMarkerSymbolNotFuncao);
        // Fill symbols are positional. Both themes must pass them in this same order, or the
        // states will swap symbols.
        workflowEditTheme.setFillSymbols(simpleFillSymbolPolygon, simpleFillSymbolNotVerifiedAgrian, simpleFillSymbolNotVerifiedPV, simpleFillSymbolNotFunction, simpleFillSymbolNotVerifiedNotSigef, simpleFillSymbolNotVerifiedPV2);
        workflowEditTheme.setSelectedInToolSymbol(simpleFillSymbolSelectedInTool);

        return workflowEditTheme;
    }

    private WorkflowEditTheme getLightTheme() {
        SimpleLineSymbol simpleLineSymbolPolyline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.concrete), 1);
        SimpleLineSymbol simpleLineSymbolPolyline2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.midnight_blue), 4);
        SimpleLineSymbol simpleLineSymbolPolyline3 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 2);
        SimpleLineSymbol simpleLineSymbolPolygon = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), 4);
        SimpleLineSymbol simpleLineSymbolLock2 = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.asbestos), 1);
        SimpleLineSymbol simpleLineSymbolSelectedInTool = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.belize_hole), 4);
        SimpleLineSymbol simpleLineSymbolNotVerifiedAgrian = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.rgb(100, 150, 255), 1);
        SimpleLineSymbol simpleLineSymbolNotVerifiedPV = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), 2);


        SimpleFillSymbol simpleFillSymbolPolygon = new SimpleFillSymbol(SimpleFillSymbol.Style.DIAGONAL_CROSS, ResourcesUtil.getColorFromResources(R.color.midnight_blue), simpleLineSymbolPolyline2);
        SimpleFillSymbol simpleFillSymbolNotVerifiedAgrian = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolygon);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.wet_asphalt), simpleLineSymbolPolyline3);
        SimpleFillSymbol simpleFillSymbolNotFunction = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.asbestos), simpleLineSymbolLock2);
        SimpleFillSymbol simpleFillSymbolSelectedInTool = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, ResourcesUtil.getColorFromResources(R.color.belize_hole), simpleLineSymbolSelectedInTool);
        SimpleFillSymbol simpleFillSymbolNotVerifiedNotSigef = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.rgb(100, 150, 255), simpleLineSymbolNotVerifiedAgrian);
        SimpleFillSymbol simpleFillSymbolNotVerifiedPV2 = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.orange), simpleLineSymbolNotVerifiedPV);

        SimpleMarkerSymbol simpleMarkerSymbolPoint = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.turquoise), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedAgrian = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.midnight_blue), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotVerifiedPV = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ResourcesUtil.getColorFromResources(R.color.concrete), 20);
        SimpleMarkerSymbol simpleMarkerSymbolNotFuncao = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(127, 140, 141), 20);

        SimpleRenderer renderer = new SimpleRenderer(new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ResourcesUtil.getColorFromResources(R.color.cape_honey), simpleLineSymbolPolyline));

        WorkflowEditTheme workflowEditTheme = new WorkflowEditTheme("LIGHT", getString(R.string.workflow_theme_light));
        workflowEditTheme.setLayerRenderer(renderer);
        workflowEditTheme.setMarkerSymbols(simpleMarkerSymbolPoint, simpleMarkerSymbolNotVerifiedAgrian, simpleMarkerSymbolNotVerifiedPV, simpleMarkerSymbolNotFuncao);
        workflowEditTheme.setFillSymbols(simpleFillSymbolPolygon, simpleFillSymbolNotVerifiedAgrian, simpleFillSymbolNotVerifiedPV, simpleFillSymbolNotFunction, simpleFillSymbolNotVerifiedNotSigef, simpleFillSymbolNotVerifiedPV2);
        workflowEditTheme.setSelectedInToolSymbol(simpleFillSymbolSelectedInTool);

        return workflowEditTheme;
    }

    // Remembers each layer's visibility and leaves only basemap layers visible, except the workflow layer
    private void saveOriginalLayerVisibility() {
        // Each call replaces the previous snapshot. A second call before restoring records
        // visibility that is already filtered.
        originalLayerVisibility = new HashMap<Layer, Boolean>();

        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            // The workflow layer is neither recorded nor hidden, so a restore never changes its
            // visibility.
            if (workflowLayer == null || workflowLayer != layer) {
                originalLayerVisibility.put(layer, layer.isVisible());
                // Basemap layers are turned on even if they were hidden before, and all other
                // layers are hidden.
                layer.setVisible(isBasemapLayer(layer));
            }
        }
    }

    private void restoreOriginalLayerVisibility() {
        if (originalLayerVisibility == null)
            return;

        Iterator<Map.Entry<Layer, Boolean>> iterator = originalLayerVisibility.entrySet().iterator();
        for (; iterator.hasNext(); ) {
            try {
                Map.Entry<Layer, Boolean> entry = iterator.next();

                // A layer removed from the map since the snapshot gives indexOf -1, and get then
                // throws. The catch logs it and skips iterator.remove, so that entry stays in the
                // map.
                Layer currentLayer = mapView.getMap().getOperationalLayers().get(mapView.getMap().getOperationalLayers().indexOf(entry.getKey()));

                if (currentLayer != null)
                    currentLayer.setVisible(entry.getValue());

                // Restored entries are dropped, so a repeated restore affects only layers that
                // failed before.
                iterator.remove();
            } catch (Exception e) {
                ExceptionManager.writeLog(this.getClass().getName(), "restoreOriginalLayerVisibility", e);
            }
        }
    }

    private boolean isBasemapLayer(Layer layer) {
        return (layer instanceof ArcGISTiledLayer) || (layer instanceof OpenStreetMapLayer);
    }

    public void showWorkflowSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View vSettings = getActivity().getLayoutInflater().inflate(R.layout.dialog_workflow_settings, null);
        builder.setView(vSettings);

        Switch swEditLayersOnly = (Switch) vSettings.findViewById(R.id.workflow_settings_layes_editable);
        // The initial state is set before the listener is attached, so opening the dialog does not
        // take or restore a snapshot.
        swEditLayersOnly.setChecked(editableLayerOnly);
        swEditLayersOnly.setOnCheckedChangeListener((compoundButton, b) -> {
            editableLayerOnly = b;
            if (b)
                saveOriginalLayerVisibility();
            else
                restoreOriginalLayerVisibility();
        });

        Switch swMiddleVertex = (Switch) vSettings.findViewById(R.id.workflow_settings_middle_vertex);
        swMiddleVertex.setChecked(showMiddleVertex);
        swMiddleVertex.setOnCheckedChangeListener((compoundButton, b) -> showMiddleVertex = b);

        int i = 0;
        int idx = -1;
        for (WorkflowEditTheme t : editThemes) {
            // If the current theme's ID is not found, idx stays -1 and the spinner keeps its
            // default position.
            if (editTheme.getID().equals(t.getID()))
                idx = i;
            i++;
        }
        Spinner spinner = (Spinner) vSettings.findViewById(R.id.workflow_settings_theme);
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, editThemes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (idx > -1)
            spinner.setSelection(idx);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Changing the theme re-renders the workflow layer and deselects the active tool.
                editTheme = editThemes.get(i);
                if (workflowLayer != null)
                    workflowLayer.setRenderer(editTheme.getEditLayerRenderer());

                deselectTool();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Add action buttons
        builder.setCancelable(true);
        // Every setting is applied by its listener as it changes, so OK only closes the dialog.
        builder.setPositiveButton("OK",
                (dialog, id) -> {
                });
        builder.show();
    }

    /**
     * Builds one new request per overlapped geometry of the current geometry. Slot 0 holds the
     * current geometry, and slot 1 holds the overlapped geometries when there are any. The list is
     * reset first, so an exception leaves only the requests built so far.
     */
    public void prepareAffectedAreaSave() {
        try {
            listWorkflowRequest = new ArrayList<>();

            // Form data is loaded once and cloned for each request below. ArrayList.clone is
            // shallow, so each fragment gets its own list, but the WorkflowFormData elements start
            // out shared.
            ArrayList<WorkflowFormData> listWorkflowFormData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L, taskKey, false);

            for (OverlapedGeometry overlapedGeometry : currentWorkflowRequestGeometry.getOverlapedGeometries()) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(true);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setSavedAttributes(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setAtivo("S");

                WorkflowRequestGeometry wrgp = new WorkflowRequestGeometry();
                wrgp.setGeometryList(new ArrayList<>());
                wrgp.setGeometryOrigin(new ArrayList<>());
                wrgp.setSpatialUpdate(false);
                // This adds the current geometry itself, not a copy, so edits to it are seen by
                // every request built here.
                wrgp.getGeometryList().add(currentWorkflowRequestGeometry.getCurrentGeometry());

                workflowRequest.getWorkflowRequestGeometries().add(wrgp);

                WorkflowRequestGeometry wrgi = new WorkflowRequestGeometry();
                wrgi.setGeometryList(new ArrayList<>());
                wrgi.setGeometryOrigin(new ArrayList<>());
                wrgi.setSpatialUpdate(false);
                // This replaces the empty list set just above with the overlapped geometry's own
                // list. The cast requires getGeometries to return an ArrayList.
                wrgi.setGeometryList((ArrayList) overlapedGeometry.getGeometries());

                // True when the union of the overlapped geometries matches one of the auxiliary geometries
                boolean passou = false;
                // Without overlapped geometries the request carries only the slot 0 geometry.
                if (wrgi.getGeometryList().size() > 0) {
                    wrgi.setGeoPoints(new ArrayList<>());
                    wrgi.getGeoPoints().add(new GeoPoint());

                    // The current geometry is a copy of the last overlapped geometry, so edits do
                    // not touch the list entry.
                    wrgi.setCurrentGeometry((Geometry) copyGeometry(wrgi.getGeometryList().get(wrgi.getGeometryList().size() - 1)));

                    if (geometryType == WorkflowGeometryType.POINT) {
                        Point p = (Point) copyGeometry(wrgi.getCurrentGeometry());
                        wrgi.getGeoPoints().get(0).getPoints().add(p);
                    } else {
                        // Any non-point type is treated as a Multipart. Vertices of all parts are
                        // flattened into a single GeoPoint, so part boundaries are not kept.
                        Multipart multipart = (Multipart) copyGeometry(wrgi.getCurrentGeometry());
                        for (int i = 0; i < multipart.getParts().size(); i++) {
                            for (Point p : multipart.getParts().get(i).getPoints()) {
                                wrgi.getGeoPoints().get(0).getPoints().add(p);

                            }
                        }

                        // passou is computed only for new affected areas with non-point geometry
                        // and stays false otherwise. It becomes true when the union of all
                        // overlapped geometries equals any auxiliary geometry. Copies are compared
                        // so the originals are not passed to the engine.
                        if (isNewAffectedArea()) {
                            Geometry geometry;
                            geometry = GeometryEngine.union(wrgi.getGeometryList());
                            passou = false;
                            Iterator<Geometry> iterator = overlapedGeometriesAux.iterator();
                            while (iterator.hasNext()) {
                                Geometry g = iterator.next();
                                if (GeometryEngine.equals(copyGeometry(geometry), copyGeometry(g)) == true) {
                                    passou = true;
                                }
                            }
                        }
                    }
                    // The size is summed over every overlapped geometry, not just the current one.
                    // For example, parts of 2.5 and 1.0 store geometry_length "3.5", while "map"
                    // holds only the last geometry's JSON.
                    double geometryTotalSize = 0;
                    wrgi.setGeometrySize(0);
                    wrgi.setSelectedPoint(null);
                    for (Geometry g : wrgi.getGeometryList()) {
                        geometryTotalSize = geometryTotalSize + getGeometrySize(g);
                    }

                    overlapedGeometry.getGeometryAttributes().put("geometry_length", String.valueOf(geometryTotalSize));
                    overlapedGeometry.getGeometryAttributes().put("map", String.valueOf(wrgi.getCurrentGeometry().toJson()));
                    wrgi.setAttributes(overlapedGeometry.getGeometryAttributes());
                    workflowRequest.getWorkflowRequestGeometries().add(wrgi);
                }
                workflowRequest.setAttributeFragment(new DynamicFormFragment()
                        .setProcessDefinitionKey(workflowProcessDefinition.getId(), (List<WorkflowFormData>) listWorkflowFormData.clone())
                        .setWorkflowTool(this)
                        .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes())
                );

                if (workflowRequest.getWorkflowRequestGeometries().size() > 0) {
                    // currentWorkflowRequest here is still the request that was active before this
                    // method ran. It is only replaced after the loop, so every new request copies
                    // its form answers from that same source.
                    copyListFormData(workflowRequest, currentWorkflowRequest.getAttributeFragment().getListFormData());
                    refreshGISAttributes(workflowRequest);
                    if (isNewAffectedArea()) {
                        if (workflowRequest.isValidNewAffectedAreaRequest()) {
                            // For a new affected area, only requests that pass validation are
                            // kept. Otherwise every built request is kept.
                            listWorkflowRequest.add(workflowRequest);
                            for (WorkflowFormData workflowFormData : workflowRequest.getAttributeFragment().getListFormData()) {
                                if (workflowFormData.getField().equalsIgnoreCase("flag_entire_land_use_selected")) {
                                    // The flag is written only for requests that passed
                                    // validation, as "true" or "false" in answer slot 0.
                                    workflowFormData.setResposta(String.valueOf(passou), 0);
                                }
                            }
                        }
                    } else {
                        listWorkflowRequest.add(workflowRequest);
                    }

                    // This counts every request built, including ones rejected by
                    // isValidNewAffectedAreaRequest. It is never reset in this method, so it keeps
                    // growing across calls.
                    workflowReqPosFromCopyLitFormData++;
                }
            }
            // The last request built becomes current. If none was kept, the index is -1, so get
            // throws and the catch leaves currentWorkflowRequest unchanged while the position
            // stays -1.
            currentWorkflowRequestPosition = listWorkflowRequest.size() - 1;
            currentWorkflowRequest = listWorkflowRequest.get(currentWorkflowRequestPosition);
            currentWorkflowRequestGeometryPosition = currentWorkflowRequest.getWorkflowRequestGeometries().size() - 1;

            currentWorkflowRequestGeometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(currentWorkflowRequestGeometryPosition);

        } catch (Exception e) {
            // Failures are only printed. Fields already reassigned above keep their new values.
            e.printStackTrace();
        }
    }
}
