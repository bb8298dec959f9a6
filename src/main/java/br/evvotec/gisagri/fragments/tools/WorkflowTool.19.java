package br.evvotec.gisagri.fragments.tools;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartInfos;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map tool that collects and edits the geometries of a workflow request. It keeps undo/redo
 * histories for vertices, draw points and split points.
 */
public class WorkflowTool extends FragmentTool {

    public WorkflowProcessDefinition workflowProcessDefinition;

    private WorkflowGeometryType geometryType;

    private WorkflowGeometryOperation geometryOperation;

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    public WorkflowRequest currentWorkflowRequest;

    /**
     * Undo/redo history of vertex lists. currentPosition indexes it, and -1 means nothing has been
     * recorded yet.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<ArrayList<GeoPoint>>();

    /**
     * History positions that were produced by a clear.
     */
    private HashMap<Integer, Boolean> cachedDeletes = new HashMap<Integer, Boolean>();

    private boolean isGeometryDeleted = false;

    int currentPosition = -1;

    /**
     * Draw or split history position saved when auto-collect starts; it is -1 until then.
     */
    int cachedPositionBeforeAutoCollect = -1;

    LinearLayout layoutPartes;

    TextView tvAreaTotal;
    TextView tvDistanciaTotal;
    TextView tvPerimetroTotal;


    private GeometryPartsInfoManager partsInfoManager;

    GeometryPartInfos auxNewAffectedAreaPartInfos;

    Geometry auxIntersectedGeometries;
    Geometry auxNewGeometry;

    ArrayList<Geometry> auxNewAffectedAreaGeometries;

    private GraphicsOverlay graphicsLayerDrawTool;

    private GraphicsOverlay graphicsLayerCurrentEdit;

    private GraphicsOverlay graphicsLayerSplit;

    private LinearLayout llIntersect;

    private LinearLayout llSplit;

    private LinearLayout llAutoCollect;

    private LinearLayout llSelectByDrawing;

    ImageButton ibAutoCollectPlay;

    ImageButton ibAutoCollectPause;

    private ToolEnum selectedTool;

    private Timer timerGPSAuto;

    /**
     * Rebuilds the request's map, size and unit attributes and pushes the merged values to the
     * attribute form. It does nothing when the request has no form.
     */
    public void refreshGISAttributesMultGeometry(WorkflowRequest wr, WorkflowRequestGeometry wrg){
        if(wr.getAttributeFragment() == null)
            return;

        // Every geometry of the first set shares this one id, and the second set shares
        // geometryIdJoin.
        String geometryId = UUID.randomUUID().toString();
        JSONArray mapAttribute = new JSONArray();
        String geometryIdJoin = null;
        try{
            if (wr.getWorkflowRequestGeometries().size() > 0){
                for (Geometry g: wr.getWorkflowRequestGeometries().get(0).getGeometryList()){
                    JSONObject geometry = new JSONObject();
                    geometry.put("id", geometryId);
                    // With org.json, putting a null value removes the key, so first-set entries
                    // carry no "parentId" field at all.
                    geometry.put("parentId", null);
                    geometry.put("geometry", new JSONObject(g.toJson()));
                    mapAttribute.put(geometry);
                }
            }
            // The second geometry set is linked to the first one through its parent id
            if (wr.getWorkflowRequestGeometries().size() > 1 && wr.getWorkflowRequestGeometries().get(1) != null){
                geometryIdJoin = UUID.randomUUID().toString();
                for (Geometry g: wr.getWorkflowRequestGeometries().get(1).getGeometryList()){
                    JSONObject geometry = new JSONObject();
                    geometry.put("id", geometryIdJoin);
                    geometry.put("parentId", geometryId);
                    geometry.put("geometry", new JSONObject(g.toJson()));
                    mapAttribute.put(geometry);
                }
            }
        }catch (Exception e){
            ExceptionManager.writeLog(this.getClass().getName(), "refreshGISAttributes", e);
        }

        // This runs even after the serialization above failed, so "map" then holds only the
        // entries built before the exception.
        wr.getAttributes().put("map", mapAttribute.toString());

        double geometry_size = 0;
        try{
            if (geometryType != WorkflowGeometryType.POINT) {
                // With the affected-area flag and exactly two geometry sets, only the second set
                // is measured and numbered. Otherwise every set is, and the index runs across
                // sets. Sets of 2 and 1 geometries give map_R0, map_R1 and map_R2.
                if (hasFlagAffectedArea() && wr.getWorkflowRequestGeometries().size() == 2) {
                    int index = 0;
                    for (Geometry g : wr.getWorkflowRequestGeometries().get(1).getGeometryList()) {
                        geometry_size += getGeometrySize(g);
                        JSONObject geometry = new JSONObject();
                        geometry.put("id", UUID.randomUUID().toString());
                        // geometryIdJoin is still null when there is only one set, so these
                        // entries then carry no "parentId".
                        geometry.put("parentId", geometryIdJoin);
                        geometry.put("geometry", new JSONObject(g.toJson()));
                        wr.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(g)));
                        wr.getAttributes().put("map_R" + index, geometry.toString());
                        index += 1;
                    }
                }else{
                    int index = 0;
                    for (WorkflowRequestGeometry wrGeo: wr.getWorkflowRequestGeometries()) {
                        for (Geometry g : wrGeo.getGeometryList()) {
                            geometry_size += getGeometrySize(g);
                            JSONObject geometry = new JSONObject();
                            geometry.put("id", UUID.randomUUID().toString());
                            geometry.put("parentId", geometryIdJoin);
                            geometry.put("geometry", new JSONObject(g.toJson()));
                            wr.getAttributes().put("geometry_length_R" + index, String.valueOf(getGeometrySize(g)));
                            wr.getAttributes().put("map_R" + index, geometry.toString());
                            index += 1;
                        }
                    }
                }
            }
        }catch (Exception e){
            ExceptionManager.writeLog(this.getClass().getName(), "refreshGISAttributes", e);
        }

        wrg.setGeometrySize(geometry_size);

        Map<String, String> attributes = new HashMap<String, String>();

        wr.getAttributes().put("geometry_length", String.valueOf(currentWorkflowRequestGeometry.getGeometrySize()));

        // The unit is chosen only once per request; points get an empty abbreviation.
        if (wr.getAttributes().get("UNIT_MEASURE_ABREV") == null) {
            String unitMeasure = "";
            if (geometryType == WorkflowGeometryType.LINE) {
                unitMeasure = getLinearUnit().getAbbreviation();
            } else if (geometryType == WorkflowGeometryType.POLYGON) {
                unitMeasure = getAreaUnit().getAbbreviation();
            }

            wr.getAttributes().put("UNIT_MEASURE_ABREV", unitMeasure);
        }

        // Spatial-update and percent attributes are written only for single geometries, or for a
        // multigeometry with fewer than two sets.
        if ((!isMultigeometry() || wr.getWorkflowRequestGeometries().size() < 2)){
            wr.getAttributes().put("flag_spatial_update",
                    Boolean.toString(getFlagSpatialUpdate()));
            // The percentage is recomputed only when both sizes are positive, which avoids a zero
            // divisor. Otherwise the previously stored percentage is written again.
            if(geometry_size > 0 && wrg.getOriginalGeometrySize() > 0){
                wrg.setPercentGeometrySize(getPercentSize(geometry_size,
                        wrg.getOriginalGeometrySize()));
            }
            wr.getAttributes().put("percent_geometry_size",
                    String.valueOf(wrg.getPercentGeometrySize()));
        }

        // The merged attributes start from wrg and lose a key as soon as another geometry of the
        // request holds a different non-null value for it. Keys that are missing or null on the
        // other geometries are kept. For example, {a:1, b:2} against {a:1, b:3} leaves {a:1}.
        if(wr != null && !wr.savedAttributes() && wrg.getAttributes() != null) {
            Map<String, Object>
                    commonAttributes = new HashMap<>();
            commonAttributes.putAll(wrg.getAttributes());

            // Keep only the attributes whose values agree across all geometries of the request
            for (WorkflowRequestGeometry wrGeo : wr.getWorkflowRequestGeometries()){
                List<String> keysToDelete = new ArrayList<>();

                for (String key : commonAttributes.keySet()) {
                    if (wrGeo.getAttributes() != null && wrGeo.getAttributes().containsKey(key)) {
                        if (commonAttributes.get(key) != null && wrGeo.getAttributes().get(key) != null) {
                            if (!commonAttributes.get(key).equals(wrGeo.getAttributes().get(key))) {
                                keysToDelete.add(key);
                            }
                        }
                    }
                }

                for (String keyToDelete : keysToDelete) {
                    commonAttributes.remove(keyToDelete);
                }
            }

            for (String key : commonAttributes.keySet()) {
                if (commonAttributes.get(key) != null)
                    attributes.put(key, String.valueOf(commonAttributes.get(key)));
            }
        }

        // The puts run in order of precedence, and a later source overwrites an earlier one:
        // common geometry attributes first, then attributes to copy, then the request's own
        // attributes. Entries with null values are skipped.
        if(wr.getAttributesToCopy() != null){
            for(String key : wr.getAttributesToCopy().keySet()){
                if(wr.getAttributesToCopy().get(key) != null)
                    attributes.put(key, String.valueOf(wr.getAttributesToCopy().get(key)));
            }

            // Copied attributes are used once: clearing them keeps the next refresh from
            // reapplying them over the user's edits.
            wr.setAttributesToCopy(null);
        }

        for(String key : wr.getAttributes().keySet()){
            attributes.put(key, wr.getAttributes().get(key));
        }

        wr.getAttributeFragment().setFields(attributes);

        // The flag is cleared before rebuilding, so the form is replaced only once. The new form
        // receives the merged attributes and copies all of them when it initializes.
        if(wr.isCopiedFromForm()){
            wr.setCopiedFromForm(false);

            wr.setAttributeFragment(new DynamicFormFragment()
                    .setProcessDefinitionKey(workflowProcessDefinition.getId())
                    .setFields(attributes)
                    .setWorkflowTool(this)
                    .setDynamicFormHeaderActions(workflowProcessDefinition.getName(), onSaveAttributes(), onCloseAttributes()));

            wr.getAttributeFragment().setCopyAllOnInit(true);
        }
    }

    private View.OnClickListener ibSplitClear_OnClick(){
        return view -> {
            currentWorkflowRequest.setSplitPoints(new ArrayList<>());
            currentWorkflowRequest.incCurrentSplitPosition();
            // Clearing is stored as a new history entry, so undo can bring back the points from
            // before the clear. The entry is inserted, and any entries after it stay in the list,
            // shifted one place.
            currentWorkflowRequest.getCachedSplitPoints().add(currentWorkflowRequest.getCurrentSplitPosition(),
                    (ArrayList)currentWorkflowRequest.getSplitPoints().clone());

            graphicsLayerSplit.getGraphics().clear();
            setUpOptions();
        };
    }

    private View.OnClickListener ibSplitRedo_OnClick(){
        return view -> {
            // Redo needs a later entry to exist; undo never moves below entry 0, which stays as
            // the oldest state.
            if (currentWorkflowRequest.getCurrentSplitPosition() < currentWorkflowRequest.getCachedSplitPoints().size() - 1){
                currentWorkflowRequest.incCurrentSplitPosition();
                // The entry is shallow-cloned so that editing the working list does not alter the
                // stored history. The GeoPoint objects themselves are shared.
                currentWorkflowRequest.setSplitPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedSplitPoints().get(
                        currentWorkflowRequest.getCurrentSplitPosition())).clone());

                graphicsLayerSplit.getGraphics().clear();
                drawSplitLine();
                drawSplitVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSplitUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentSplitPosition() > 0){
                currentWorkflowRequest.decCurrentSplitPosition();
                currentWorkflowRequest.setSplitPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedSplitPoints().get(
                        currentWorkflowRequest.getCurrentSplitPosition())).clone());

                graphicsLayerSplit.getGraphics().clear();
                drawSplitLine();
                drawSplitVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibSelectByDrawingUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() > 0){
                currentWorkflowRequest.decCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibSelectByDrawingRedo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1){
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibSelectByDrawingAddGpsPoint_OnClick(){
        return view -> addGPSPointInSelectionTool();
    }

    private View.OnClickListener ibSelectByDrawingAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llSelectByDrawing.setVisibility(View.GONE);
            // The history position at the start of auto-collect is kept, so the state before the
            // collected points is known.
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
            autoCollect(ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT);
        };
    }

    /**
     * Intersect uses the same draw-point history and drawing layer as select by drawing.
     */
    private View.OnClickListener ibIntersectUndo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() > 0){
                currentWorkflowRequest.decCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener  ibIntersectRedo_OnClick(){
        return view -> {
            if (currentWorkflowRequest.getCurrentDrawPosition() < currentWorkflowRequest.getCachedDrawPoints().size() - 1){
                currentWorkflowRequest.incCurrentDrawPosition();
                currentWorkflowRequest.setDrawPoints((ArrayList)((ArrayList)currentWorkflowRequest.getCachedDrawPoints().get(
                        currentWorkflowRequest.getCurrentDrawPosition())).clone());

                graphicsLayerDrawTool.getGraphics().clear();
                drawSelectionToolLine();
                drawSelectionToolVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibIntersectAddGpsPoint_OnClick(){
        return view -> addGPSPointInSelectionTool();
    }

    private View.OnClickListener ibIntersectAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.INTERSECT_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llIntersect.setVisibility(View.GONE);
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentDrawPosition();
            autoCollect(ToolEnum.INTERSECT_AUTO_COLLECT);
        };
    }

    private View.OnClickListener ibSplitAutoCollect_OnClick(){
        return view -> {
            selectedTool = ToolEnum.SPLIT_AUTO_COLLECT;
            llAutoCollect.setVisibility(View.VISIBLE);
            llSplit.setVisibility(View.GONE);
            cachedPositionBeforeAutoCollect = currentWorkflowRequest.getCurrentSplitPosition();
            autoCollect(ToolEnum.SPLIT_AUTO_COLLECT);
        };
    }

    private View.OnClickListener ibAutoCollectPlay_OnClick(){
        return view -> {
            enableView(ibAutoCollectPause);
            disableView(ibAutoCollectPlay);
            // With no timer created yet, play only switches the buttons and nothing is scheduled.
            if(timerGPSAuto != null)
                scheduleTimerGPS(selectedTool);
        };
    }

    private View.OnClickListener ibAutoCollectPause_OnClick(){
        return view -> {
            disableView(ibAutoCollectPause);
            enableView(ibAutoCollectPlay);
            if(timerGPSAuto != null)
                timerGPSAuto.cancel();
        };
    }

    private View.OnClickListener ibEditVertexClear_OnClick(){
        return view -> {
            // In new-affected-area mode, clearing restores the geometries snapshotted by the last
            // new part. They are copied again so the snapshot stays intact for the next clear.
            if(isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                // Restore the geometries saved when the last part was started
                currentWorkflowRequestGeometry.getGeometryList().clear();
                currentWorkflowRequest.setHasSelectedFeature(false);
                for (Geometry geo : auxNewAffectedAreaGeometries) {
                    Geometry copiedGeo = copyGeometry(geo);
                    currentWorkflowRequestGeometry.getGeometryList().add(copiedGeo);
                }

                printGeometries();
            }else{
                // Outside that mode, clearing is recorded as a history entry holding one empty
                // GeoPoint and is marked in cachedDeletes, so undo can return to the points drawn
                // before it.
                currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
                currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

                currentPosition++;
                this.cachedPoints.add(currentPosition, (ArrayList<GeoPoint>)currentWorkflowRequestGeometry.getGeoPoints().clone());
                cachedDeletes.put(currentPosition, true);
                isGeometryDeleted = true;
                // For point geometries the clear also drops the most recent finished point.
                if (geometryType == WorkflowGeometryType.POINT && currentWorkflowRequestGeometry.getGeometryList().size() >= 1){
                    currentWorkflowRequestGeometry.getGeometryList().remove(currentWorkflowRequestGeometry.getGeometryList().size() - 1);
                }

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawHistGeometry(currentWorkflowRequest.getSavedGeometry());
                drawLine(true);
                drawVertex();
            }

            setUpOptions();
        };
    }

    private View.OnClickListener ibEditVertexRedo_OnClick(){
        return view -> {
            if (currentPosition < this.cachedPoints.size() - 1){
                currentPosition++;
                // Stepping onto a clear entry through redo, or off one through undo, sets
                // isGeometryDeleted. Neither handler ever resets it to false.
                if(cachedDeletes.containsKey(currentPosition)){
                    isGeometryDeleted = true;
                }

                currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>)this.cachedPoints.get(currentPosition).clone());

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibEditVertexUndo_OnClick(){
        return view -> {
            if (currentPosition > 0){
                if(cachedDeletes.containsKey(currentPosition)){
                    isGeometryDeleted = true;
                }

                currentPosition--;
                currentWorkflowRequestGeometry.setGeoPoints((ArrayList<GeoPoint>)this.cachedPoints.get(currentPosition).clone());

                graphicsLayerCurrentEdit.getGraphics().clear();
                drawLine(true);
                drawVertex();
                setUpOptions();
            }
        };
    }

    private View.OnClickListener ibEditVertexNewPart_OnClick(){
        return view -> {
            if(isNewAffectedArea() && geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA){
                // The snapshot copies each geometry so that later edits cannot change the state a
                // clear restores to.
                auxNewAffectedAreaGeometries = new ArrayList<>();
                for(Geometry geo : currentWorkflowRequestGeometry.getGeometryList()){
                    Geometry copiedGeometry = copyGeometry(geo);
                    auxNewAffectedAreaGeometries.add(copiedGeometry);
                }

                partsInfoManager.addNewPartInfoIfNew(auxNewAffectedAreaPartInfos);
                GeometryPartInfos totals = partsInfoManager.getTotals();

                tvAreaTotal.setText(totals.getFormattedArea(getAreaUnit().getAbbreviation()));
                tvPerimetroTotal.setText(totals.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
                tvDistanciaTotal.setText(totals.getFormattedDistance(getLinearUnit().getAbbreviation()));
                layoutPartes.setVisibility(View.VISIBLE);

                // Totals are shown once with the pending part info. They are then recomputed from
                // the snapshot after the intersected-part operation runs.
                doIntersectedPartOperation(auxNewAffectedAreaGeometries);
                setDistAreaPerim(auxNewAffectedAreaGeometries);

                currentWorkflowRequest.setHasSelectedFeature(false);

                printGeometries(auxNewAffectedAreaGeometries);
                setUpOptions();
            }else {
                // Ask before discarding an unsaved geometry
                if (this.cachedPoints != null
                        && currentPosition > 0
                        && currentWorkflowRequest.getSavedPoints() != null
                        && currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() > 0) {
                    DialogUtils.showConfirmDialog(getContext(), getString(R.string.workflow_tool_title), getString(R.string.workflow_dlg_unsaved_geometry),
                            getString(R.string.label_sim),
                            ((dialog, which) -> {
                                startNewPart(true, false);
                            }), getString(R.string.label_nao), ((dialog, which) -> {
                                startNewPart(false, false);
                            }));

                    return;
                }

                startNewPart(currentWorkflowRequest.getSavedPoints().get(0).getPoints().size() == 0, true);
            }
        };
    }

    /**
     * Part infos are rebuilt from scratch with indices 0 to n-1, and the manager is replaced, so
     * earlier part infos are discarded.
     */
    private void setDistAreaPerim(ArrayList<Geometry> geometryList) {
        GeometryPartsInfoManager newPartInfoManager = new GeometryPartsInfoManager();
        int partsCount = 0;

        for(Geometry g : geometryList){
            GeometryPartInfos partInfo = getGeometryPartDimensionsInfo(g);
            partInfo.setIndex(partsCount);

            newPartInfoManager.addNewPartInfoIfNew(partInfo);
            newPartInfoManager.getTotals();
            partsCount++;
        }

        partsInfoManager = newPartInfoManager;

        GeometryPartInfos totalsAfterClicking = partsInfoManager.getTotals();
        tvAreaTotal.setText(totalsAfterClicking.getFormattedArea(getAreaUnit().getAbbreviation()));
        tvPerimetroTotal.setText(totalsAfterClicking.getFormattedPerimeter(getLinearUnit().getAbbreviation()));
        tvDistanciaTotal.setText(totalsAfterClicking.getFormattedDistance(getLinearUnit().getAbbreviation()));
        layoutPartes.setVisibility(View.VISIBLE);
    }

    /**
     * The intersection is tested only when both geometries are set; a missing one gives false.
     */
    private boolean checkIntersectedParts(){
        if(auxNewGeometry != null && auxIntersectedGeometries != null && GeometryEngine.intersects(auxNewGeometry, auxIntersectedGeometries)){
            return true;
        }

        return false;
    }

}
