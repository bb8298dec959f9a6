package br.evvotec.gisagri.fragments.tools;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.DynamicFormFragment;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowFormData;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.ResourcesUtil;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment tool that manages workflow requests, their geometries and attribute forms.
 */
public class WorkflowTool extends FragmentTool {
    private Map<String,Object> extraFlags;

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    public WorkflowRequest currentWorkflowRequest;
    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;
    private GraphicsOverlay graphicsLayerSubFormGeometryExtra;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    private MapView mapView;
    private WorkflowEdicao workflowEdicao;
    public String workflowEdicaoNome;
    public WorkflowProcessDefinition workflowProcessDefinition;
    public int currentWorkflowRequestPosition = -1;
    public int currentWorkflowRequestGeometryPosition = -1;

    private static int POLYGONSUBFORM_ZOOM_DISTANCE = 40;
    /**
     * Both statics are shared by every instance and are overwritten by each factory call, so the
     * last created tool decides the task key and draft mode for all tools.
     */
    private static String taskKey;
    private static boolean isDraft = false;

    public static WorkflowTool newDraftInstance(WorkflowEdicao workflowEdicao,
                                                   WorkflowProcessDefinition workflowProcessDefinition,
                                                   WorkflowGeometryOperation geometryOperation,
                                                   WorkflowGeometryType geometryType,
                                                   Map<String,Object> extraFlags){
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowEdicao.getWorkflowItemEdicaoList();
        // The flag is set before the empty-list check, so the empty path also switches draft mode
        // on.
        isDraft = true;
        // With no items, the tool is built by newInstance and only the name is copied from the
        // edition.
        if (workflowItemEdicaoList==null||workflowItemEdicaoList.size()<=0){
            WorkflowTool workflowTool = newInstance(workflowProcessDefinition, geometryOperation, geometryType, extraFlags);
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            return workflowTool;
        } else {
            WorkflowTool workflowTool = new WorkflowTool();
            // The task key is taken from the first item only and is used for all items.
            taskKey = workflowItemEdicaoList.get(0).getTaskKey();

            workflowTool.workflowProcessDefinition = workflowProcessDefinition;
            workflowTool.geometryOperation = geometryOperation;
            workflowTool.geometryType = geometryType;
            workflowTool.extraFlags = extraFlags;
            workflowTool.workflowEdicao = workflowEdicao;
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            workflowTool.listWorkflowRequest = new ArrayList<>();
            workflowTool.listWorkflowRequestInactive = new ArrayList<>();
            // The form template is read once per tool with -1L and the first item's task key, and
            // every item is bound against it.
            ArrayList<WorkflowFormData> formData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(), -1L,taskKey,false);
            for (WorkflowItemEdicao workflowItemEdicao : workflowItemEdicaoList) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao());
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setAtivo(workflowItemEdicao.getAtivo());
                boolean spatialUpdate = false;
                HashMap<String, Object> attributes = new HashMap<>();
                List<WorkflowResposta> listaResposta = Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(workflowItemEdicao.getCdWorkflowItemEdicao());
                for (WorkflowResposta respostaWorflow : listaResposta){
                    attributes.put(respostaWorflow.getIdQuestao(), respostaWorflow.getResposta());
                    // Boolean.valueOf is true only for "true" in any case, so "S" or "1" leave the
                    // flag false. A null answer is skipped, and with repeated rows the last one
                    // wins.
                    if (respostaWorflow.getIdQuestao().equals("flag_spatial_update")){
                        if(respostaWorflow.getResposta() != null){
                            spatialUpdate = Boolean.valueOf(respostaWorflow.getResposta());
                        }
                    }
                }
                List<WorkflowGeometria> listaGeometria = workflowItemEdicao.getGeometriaJsonList();
                for (WorkflowGeometria workflowGeometria : listaGeometria) {
                    WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
                    workflowRequestGeometry.setCdWorkflowGeometria(workflowGeometria.getCdWorkflowGeometria());
                    workflowRequestGeometry.setGeometryList(new ArrayList<>());
                    workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    // One attributes map is shared by every geometry of this request, so changing
                    // it through one geometry shows in all of them.
                    workflowRequestGeometry.setAttributes(attributes);
                    // A geometry counts as new only under UPDATE_INSERT and only when it has no
                    // origin entries.
                    boolean isNewGeo = geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && workflowGeometria.getWorkflowGeometriaOrigemList().size() == 0;
                    workflowRequestGeometry.setNewGeo(isNewGeo);
                    workflowRequestGeometry.setSpatialUpdate(spatialUpdate);
                    for (Geometry geometry : workflowGeometria.getGeometries(geometryType)) {
                        Geometry gCopy = workflowTool.copyGeometry(geometry);
                        workflowRequestGeometry.getGeometryList().add(gCopy);
                    }
                    double originalGeometrySize =0;
                    for (WorkflowGeometriaOrigem geomOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        workflowRequestGeometry.getGeometryOrigin().add(geomOrigem.getChaveGeometria());
                        // The origin sizes are summed. For example, origins of 2.5 and 1.5 give an
                        // original size of 4.0, while geometrySize is reset to 0.0 below.
                        originalGeometrySize += geomOrigem.getOriginalSize();
                    }
                    workflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);
                    // A geometry whose list is empty is not added to the request at all.
                    if (workflowRequestGeometry.getGeometryList().size() > 0) {
                        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        // The current geometry is a detached copy of the last list entry, so
                        // editing it leaves the stored list untouched.
                        workflowRequestGeometry.setCurrentGeometry(workflowTool.copyGeometry(workflowRequestGeometry.getGeometryList().get(workflowRequestGeometry.getGeometryList().size() - 1)));
                        // For POINT, a single GeoPoint holds every point. A Point adds one and a
                        // Multipoint adds each of its points. Any other type leaves that GeoPoint
                        // empty.
                        if (geometryType == WorkflowGeometryType.POINT) {
                            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Point) {
                                Point point = (Point) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                            } else if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Multipoint) {
                                for (Point point : ((Multipoint) workflowRequestGeometry.getCurrentGeometry()).getPoints()) {
                                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                                }
                            }
                        } else {
                            // Non-point types must be Multipart, or the cast throws
                            // ClassCastException. There is one GeoPoint per part. For example, a
                            // polygon with rings of 5 and 4 points gives GeoPoint(0) with 5 points
                            // and GeoPoint(1) with 4.
                            Multipart mp = (Multipart) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                            for (int i = 0; i < mp.getParts().size(); i++) {
                                workflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
                                for (int j = 0; j < mp.getParts().get(i).getPointCount(); j++) {
                                    workflowRequestGeometry.getGeoPoints().get(i).getPoints().add(mp.getParts().get(i).getPoint(j));
                                }
                            }
                        }
                        workflowRequestGeometry.setSelectedPoint(null);
                        workflowRequestGeometry.setGeometrySize(0.0);
                        workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);
                    }
                }
                // Each request gets its own form fragment bound to its own answers. All of them
                // share the formData template loaded once above.
                workflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao())
                                .setProcessDefinitionKey(workflowProcessDefinition.getId(), bindRespostaToListFormData(formData, listaResposta))
                                .setWorkflowTool(workflowTool)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), workflowTool.onSaveAttributes(), workflowTool.onCloseAttributes())
                                .setTaskKey(taskKey)
                );
                // This runs before the geometry and active checks, so it also runs for requests
                // that are later dropped.
                workflowTool.refreshGISAttributes(workflowRequest);
                // A request with no usable geometry is dropped from both lists, even though its
                // form fragment was already built. Only "S" counts as active, and a null
                // getAtivo() throws here.
                if (workflowRequest.getWorkflowRequestGeometries().size()>0) {
                    if(workflowRequest.getAtivo().equals("S")) {
                        workflowTool.listWorkflowRequest.add(workflowRequest);
                    }
                    else{
                        workflowTool.listWorkflowRequestInactive.add(workflowRequest);
                    }
                }
            }

            // Precondition: at least one active request with geometries. Otherwise size() - 1 is
            // -1 and get(-1) throws IndexOutOfBoundsException.
            workflowTool.currentWorkflowRequestPosition = workflowTool.listWorkflowRequest.size() - 1;
            workflowTool.currentWorkflowRequest = workflowTool.listWorkflowRequest.get(workflowTool.currentWorkflowRequestPosition);
            // The list holds only requests with at least one geometry, so this index is never -1
            // here. The last geometry becomes the current one.
            workflowTool.currentWorkflowRequestGeometryPosition = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size()-1;
            workflowTool.currentWorkflowRequestGeometry = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().get(workflowTool.currentWorkflowRequestGeometryPosition);
            return workflowTool;
        }
    }


    /**
     * This follows the same steps as newDraftInstance. It reads answers from
     * TABLE_GIS_WORKFLOW_RESPOSTA and sets their ids to -1L before binding.
     */
    public static WorkflowTool newTaskInstance(WorkflowEdicao workflowEdicao,
                                                  WorkflowProcessDefinition workflowProcessDefinition,
                                                  WorkflowGeometryOperation geometryOperation,
                                                  WorkflowGeometryType geometryType,
                                                  Map<String,Object> extraFlags) {
        List<WorkflowItemEdicao> workflowItemEdicaoList = workflowEdicao.getWorkflowItemEdicaoList();
        // The flag is cleared before the empty-list check, so the empty path also leaves draft
        // mode.
        isDraft = false;
        if (workflowItemEdicaoList == null || workflowItemEdicaoList.size()<=0) {
            WorkflowTool workflowTool = newInstance(workflowProcessDefinition, geometryOperation, geometryType, extraFlags);
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            return workflowTool;
        }else {
            WorkflowTool workflowTool = new WorkflowTool();
            taskKey = workflowItemEdicaoList.get(0).getTaskKey();

            workflowTool.workflowProcessDefinition = workflowProcessDefinition;
            workflowTool.geometryOperation = geometryOperation;
            workflowTool.geometryType = geometryType;
            workflowTool.extraFlags = extraFlags;
            workflowTool.workflowEdicao = workflowEdicao;
            workflowTool.workflowEdicaoNome = workflowEdicao.getDcrWorkflowEdicao();
            workflowTool.listWorkflowRequest = new ArrayList<>();
            workflowTool.listWorkflowRequestInactive = new ArrayList<>();

            ArrayList<WorkflowFormData> formData = (ArrayList) Database.TABLE_FORM_DATA.getFormData(workflowProcessDefinition.getId(),-1L,taskKey,false);
            for (WorkflowItemEdicao workflowItemEdicao : workflowItemEdicaoList) {
                WorkflowRequest workflowRequest = new WorkflowRequest();
                workflowRequest.setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao());
                workflowRequest.setHasSelectedFeature(true);
                workflowRequest.setIsNewRequest(false);
                workflowRequest.setPendingChanges(false);
                workflowRequest.setWorkflowRequestGeometries(new ArrayList<>());
                workflowRequest.setAtivo(workflowItemEdicao.getAtivo());
                boolean spatialUpdate = false;
                HashMap<String, Object> attributes = new HashMap<>();
                // Unlike the draft path, answers come from the GIS answer table.
                List<WorkflowResposta> listaResposta = Database.TABLE_GIS_WORKFLOW_RESPOSTA.getListaResposta(workflowItemEdicao.getCdWorkflowItemEdicao());
                for (WorkflowResposta respostaWorflow : listaResposta){
                    attributes.put(respostaWorflow.getIdQuestao(), respostaWorflow.getResposta());
                    // -1L is the same id given to answers built in bindRespostaToListFormData.
                    // These answer objects then go into the form with those ids.
                    respostaWorflow.setCdWorkflowResposta(-1L);
                    respostaWorflow.setCdWorkflowItemEdicao(-1L);
                    if (respostaWorflow.getIdQuestao().equals("flag_spatial_update")){
                        if(respostaWorflow.getResposta() != null){
                            spatialUpdate = Boolean.valueOf(respostaWorflow.getResposta());
                        }
                    }
                }
                List<WorkflowGeometria> listaGeometria = workflowItemEdicao.getGeometriaJsonList();
                for (WorkflowGeometria workflowGeometria : listaGeometria) {
                    WorkflowRequestGeometry workflowRequestGeometry = new WorkflowRequestGeometry();
                    workflowRequestGeometry.setCdWorkflowGeometria(workflowGeometria.getCdWorkflowGeometria());
                    workflowRequestGeometry.setGeometryList(new ArrayList<>());
                    workflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
                    workflowRequestGeometry.setAttributes(attributes);
                    boolean isNewGeo = geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT && workflowGeometria.getWorkflowGeometriaOrigemList().size() == 0;
                    workflowRequestGeometry.setNewGeo(isNewGeo);
                    workflowRequestGeometry.setSpatialUpdate(spatialUpdate);
                    for (Geometry geometry : workflowGeometria.getGeometries(geometryType)) {
                        Geometry gCopy = workflowTool.copyGeometry(geometry);
                        workflowRequestGeometry.getGeometryList().add(gCopy);
                    }
                    double originalGeometrySize =0;
                    for (WorkflowGeometriaOrigem geomOrigem : workflowGeometria.getWorkflowGeometriaOrigemList()) {
                        workflowRequestGeometry.getGeometryOrigin().add(geomOrigem.getChaveGeometria());
                        originalGeometrySize += geomOrigem.getOriginalSize();
                    }
                    workflowRequestGeometry.setOriginalGeometrySize(originalGeometrySize);
                    if (workflowRequestGeometry.getGeometryList().size() > 0) {
                        workflowRequestGeometry.setGeoPoints(new ArrayList<>());
                        workflowRequestGeometry.setCurrentGeometry(workflowTool.copyGeometry(workflowRequestGeometry.getGeometryList().get(workflowRequestGeometry.getGeometryList().size() - 1)));
                        if (geometryType == WorkflowGeometryType.POINT) {
                            workflowRequestGeometry.getGeoPoints().add(new GeoPoint());
                            if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Point) {
                                Point point = (Point) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                                workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                            } else if (workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry()) instanceof Multipoint) {
                                for (Point point : ((Multipoint) workflowRequestGeometry.getCurrentGeometry()).getPoints()) {
                                    workflowRequestGeometry.getGeoPoints().get(0).getPoints().add(point);
                                }
                            }
                        } else {
                            Multipart mp = (Multipart) workflowTool.copyGeometry(workflowRequestGeometry.getCurrentGeometry());
                            for (int i = 0; i < mp.getParts().size(); i++) {
                                workflowRequestGeometry.getGeoPoints().add(new GeoPoint(i));
                                for (int j = 0; j < mp.getParts().get(i).getPointCount(); j++) {
                                    workflowRequestGeometry.getGeoPoints().get(i).getPoints().add(mp.getParts().get(i).getPoint(j));
                                }
                            }
                        }
                        workflowRequestGeometry.setSelectedPoint(null);
                        workflowRequestGeometry.setGeometrySize(0.0);
                        workflowRequest.getWorkflowRequestGeometries().add(workflowRequestGeometry);
                    }
                }
                workflowRequest.setAttributeFragment(
                        new DynamicFormFragment()
                                .setCdWorkflowItemEdicao(workflowItemEdicao.getCdWorkflowItemEdicao())
                                .setProcessDefinitionKey(workflowProcessDefinition.getId(), bindRespostaToListFormData(formData, listaResposta))
                                .setWorkflowTool(workflowTool)
                                .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), workflowTool.onSaveAttributes(), workflowTool.onCloseAttributes())
                                .setTaskKey(taskKey)
                );
                workflowTool.refreshGISAttributes(workflowRequest);
                if (workflowRequest.getWorkflowRequestGeometries().size()>0) {
                    if(workflowRequest.getAtivo().equals("S")) {
                        workflowTool.listWorkflowRequest.add(workflowRequest);
                    }
                    else{
                        workflowTool.listWorkflowRequestInactive.add(workflowRequest);
                    }
                }
            }
            workflowTool.currentWorkflowRequestPosition = workflowTool.listWorkflowRequest.size() - 1;
            workflowTool.currentWorkflowRequest = workflowTool.listWorkflowRequest.get(workflowTool.currentWorkflowRequestPosition);
            workflowTool.currentWorkflowRequestGeometryPosition = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().size()-1;
            workflowTool.currentWorkflowRequestGeometry = workflowTool.currentWorkflowRequest.getWorkflowRequestGeometries().get(workflowTool.currentWorkflowRequestGeometryPosition);
            return workflowTool;
        }
    }

    private int bottomSheetState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This lets vector drawables load from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_workflow_tool, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        // The edit action is hidden whenever the menu is built.
        menu.findItem(R.id.action_workflow_edit).setVisible(false);

        if(isNewAffectedArea()){
            menu.findItem(R.id.action_workflow_affected_area_collect_mode).setVisible(true);
        }else{
            menu.findItem(R.id.action_workflow_affected_area_collect_mode).setVisible(false);
        }
    }

    /**
     * The collect-mode menu action is shown only when the affected-area flag is set and the
     * geometry type is POLYGON.
     */
    boolean isNewAffectedArea() {
        return hasFlagAffectedArea() && geometryType == WorkflowGeometryType.POLYGON;
    }

    public void collapseDynamicFormFragment(){
        // This needs the fragment to be attached and the layout to contain scroll_container.
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.scroll_container));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Each call replaces any earlier callback, so only the latest one updates
        // bottomSheetState.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                bottomSheetState = newState;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    public void clearSelectedSubFormGeometry(){
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();
    }
    /**
     * The geometry always comes from the request's second geometry entry, index 1. position
     * indexes into that entry's geometry list, so the request needs at least two entries.
     */
    public void zoomToSubFormGeometry(int position){
        Geometry geometry = currentWorkflowRequest.getWorkflowRequestGeometries().get(1).getGeometryList().get(position);
        changeSelectedItemPath();
        // Clearing first keeps only one highlighted geometry on the overlay.
        graphicsLayerSubFormGeometryExtra.getGraphics().clear();
        // If building or adding a symbol fails, the error is only logged and the zoom below still
        // runs.
        try {
            SimpleMarkerSymbol simpleMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 10);
            SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(100, 231, 76, 60), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, mapView.getSelectionProperties().getColor(), 4));
            SimpleLineSymbol simpleLineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.DASH_DOT_DOT, ResourcesUtil.getColorFromResources(R.color.alizarin), 1);

            // Anything other than POINT or LINE is drawn with the fill symbol.
            if(geometryType == WorkflowGeometryType.POINT)
            {graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleMarkerSymbol));}
            else if(geometryType == WorkflowGeometryType.LINE){
                graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleLineSymbol));
            }else
            {graphicsLayerSubFormGeometryExtra.getGraphics().add(new Graphic(geometry, simpleFillSymbol));}
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The buffer gives the extent a margin, so a single point still gets an area to zoom to.
        // The distance is in the geometry's spatial reference units.
        Geometry g = GeometryEngine.buffer(geometry, POLYGONSUBFORM_ZOOM_DISTANCE);
        mapView.setViewpointAsync(new Viewpoint(g.getExtent()));

    }

    /**
     * A JSON round trip gives a separate Geometry instance that shares nothing with the source.
     */
    private Geometry copyGeometry(Geometry geometry) {
        return Geometry.fromJson(geometry.toJson());
    }

    /**
     * Returns one clone per template entry, with its matching answers attached. Side effects: each
     * template entry's answer list is reset to empty, and null answers in listResposta are changed
     * to "" in place.
     */
    private static List<WorkflowFormData> bindRespostaToListFormData(ArrayList<WorkflowFormData> list, List<WorkflowResposta> listResposta){
        List<WorkflowFormData> lista= new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            WorkflowFormData customFormData = null;
            // The clone keeps the template's answers. The template itself is reset on the next
            // line so that the next item starts from an empty list.
            customFormData = (WorkflowFormData) list.get(i).clone();
            list.get(i).setListaResposta(new ArrayList<WorkflowResposta>());
            for (int j = 0; j < listResposta.size(); j++) {
                WorkflowResposta workflowResposta = listResposta.get(j);
                if(workflowResposta.getResposta() == null){
                    workflowResposta.setResposta("");
                }
                // Answers are matched to a field by exact equality of question id and field name.
                // A null question id throws here.
                if(workflowResposta.getIdQuestao().equals(customFormData.getField())){
                    customFormData.addResposta(workflowResposta);
                }
            }

            // For a subform parent, matching answers are also attached to each subform field.
            // countMatch is then taken as the number of subform rows.
            if(customFormData.isSubformParent()) {
                int count = 0;
                int countMatch = 0;
                for (WorkflowFormData workflowFormData: customFormData.getSubform() ) {
                    for (int l = 0; l < listResposta.size(); l++) {
                        WorkflowResposta workflowResposta = listResposta.get(l);
                        if(workflowResposta.getIdQuestao().equals(workflowFormData.getField())){
                            workflowFormData.addResposta(workflowResposta);
                            count++;
                        }
                    }
                    if(countMatch<=count){
                        countMatch = count;
                        count=0;
                    }
                }

                // This adds answers "2" up to countMatch to the parent, copied from its first
                // answer. For example, countMatch 3 appends "2" and "3". If the parent has no
                // answer, get(0) throws and the loop stops.
                for (int m = 1; m < countMatch; m++) {
                    try {
                        // MONTAR RESPOSTA PARA SER SALVA NO BANCO
                        customFormData.addResposta(new WorkflowResposta(
                                -1L,
                                customFormData.getListaResposta().get(0).getCdWorkflowItemEdicao(),
                                customFormData.getListaResposta().get(0).getIdQuestao(),
                                String.valueOf(m+1),
                                customFormData.getListaResposta().get(0).getWorkFlowIdentification()
                        ));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

            }
            // An entry with no answer list still gets one empty answer.
            if(customFormData.getListaResposta() == null){
                 customFormData.addResposta("");
            }
            lista.add(customFormData);
        }
        return lista;
    }



}
