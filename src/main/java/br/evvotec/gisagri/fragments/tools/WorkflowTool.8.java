package br.evvotec.gisagri.fragments.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WorkflowTool extends FragmentTool {

    private MapView mapView;
    private FloatingActionButton fabTools;
    public boolean isWorkflowToolsVisible;
    private WorkflowTools workflowTools;
    private Toolbar toolbar;

    // tool
    private ToolEnum selectedTool;
    private GraphicsOverlay graphicsLayerSplit;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerDrawTool;
    private LinearLayout llTolbox, llEditVertex, llSplit, llSelectByDrawing, llIntersect, llAutoCollect, llItens;
    ImageButton ibEditVertexUndo, ibEditVertexRedo, ibEditVertexAddGpsPoint, ibEditVertexClear, ibEditVertexNewPart, ibSplitUndo, ibSplitRedo, ibSplitClear, ibSplitAutoCollect, ibSelectByDrawingUndo, ibSelectByDrawingRedo, ibIntersectUndo, ibIntersectRedo, ibAutoCollectPause, ibAutoCollectPlay;
    /**
     * Vertex edit history: one point list per state, with currentPosition indexing the state
     * shown.
     */
    ArrayList<ArrayList<GeoPoint>> cachedPoints = new ArrayList<ArrayList<GeoPoint>>();
    private HashMap<Integer, Boolean> cachedDeletes = new HashMap<Integer, Boolean>();
    int currentPosition = -1;

    // auto collect

    private Integer intervalo;
    private Timer timerGPSAuto;
    /**
     * In seconds; multiplied by 1000 for the delay.
     */
    private static int TIME_TO_WAIT_GPS_CALIBRATE = 5;

    // workflow
    public String workflowEdicaoNome;
    public WorkflowProcessDefinition workflowProcessDefinition;
    public WorkflowRequest currentWorkflowRequest;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowGeometryType geometryType;

    // new affected area
    ArrayList<Geometry> auxNewAffectedAreaGeometries;
    TextView tvArea;

    private WorkflowEditTheme editTheme;

    public void showWorkflowTools() {
        if (isWorkflowToolsVisible) {
            return;
        }

        // The guard above keeps a second panel fragment from being added over the first. The tool
        // link is set on the instance, which does not depend on the asynchronous commit having
        // run.
        workflowTools = WorkflowTools.newInstance(geometryOperation, geometryType);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up_msg, 0);
        ft.add(R.id.parent_map, workflowTools);
        ft.commit();
        isWorkflowToolsVisible = true;
        workflowTools.setWorkflowToolInstance(this);
    }

    public void hideWorkflowTools() {
        // The flag is cleared even when no panel exists, so showWorkflowTools can always open a
        // new one.
        isWorkflowToolsVisible = false;
        if (workflowTools == null) {
            return;
        }
        tvArea.setText("-");

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        ft.remove(workflowTools);
        ft.commit();
        // Clearing the reference makes the next back press go to the tool branch of onBackPressed
        // instead of closing the panel again.
        workflowTools = null;
    }

    private void startGPSAuto(ToolEnum te) {
        try {
            disableView(ibAutoCollectPlay);
            enableView(ibAutoCollectPause);
            mapView.getLocationDisplay().setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
            scheduleTimerGPS(te);
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.writeLog("WorkflowTool", "startGPSAuto", e);
        }
    }

    private void scheduleTimerGPS(ToolEnum te) {
        Dialog d = showToolInProgressDialog(getString(R.string.workflow_tool_auto_collect), getString(R.string.workflow_tool_calibrating_gps), ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_gps_point), null);
        d.show();

        // The location display must be running during the wait, or there is no position to collect
        // when the first point is taken.
        if (!(mapView.getLocationDisplay().isStarted())) {
            mapView.getLocationDisplay().startAsync();
        }

        // esperar a calibração do GPS
        Handler handler = new Handler();
        // Runs on the thread that created the Handler once the 5 s wait
        // (TIME_TO_WAIT_GPS_CALIBRATE * 1000 = 5000 ms) has passed. The first point is added with
        // the flag true. Only then is the repeating timer created, so no timed point comes before
        // the first one.
        handler.postDelayed(() -> {

            getActivity().runOnUiThread(() -> {
                d.dismiss();
                addGPSPoint(te, true);
            });

            timerGPSAuto = new Timer();
            // Timer tasks run on a background thread, so each point is posted back to the UI
            // thread. Both the first delay and the period are intervalo ms. For example, with
            // intervalo = 10000, timed points follow at about 15 s, 25 s and so on after start.
            timerGPSAuto.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(() -> addGPSPoint(te, false));
                }
            }, intervalo, intervalo);
        }, WorkflowTool.TIME_TO_WAIT_GPS_CALIBRATE * 1000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mapView is set only when hosted by MapActivity; any other host leaves it null.
        if (context instanceof MapActivity) {
            MapActivity mainActivity = (MapActivity) context;
            mapView = mainActivity.getCurrentMapView();
            mainActivity.initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the panel. With no tool it leaves the fragment. Attribute editing
        // closes with false, and any other tool is cancelled.
        if (workflowTools != null) {
            hideWorkflowTools();
        } else {
            if (selectedTool == ToolEnum.NONE) {
                finishCurrentFragment();
            } else if (selectedTool == ToolEnum.EDIT_ATTRIBUTES) {
                toolEditAttributes_OnClose(false);
            } else {
                cancelTool();
            }
        }
    }

    private void setUpOptions() {
        int minimun = 0;

        switch (geometryType) {
            case POINT:
                minimun = 1;
                break;
            case LINE:
                minimun = 2;
                break;
            case POLYGON:
                minimun = 3;
                break;
        }

        ToolEnum te = selectedTool;
        switch (te) {
            case EDIT_VERTEX:

                if (geometryType != WorkflowGeometryType.POINT) {

                    enableView(ibEditVertexNewPart, (geometryOperation == WorkflowGeometryOperation.INSERT || geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT)
                            && (currentWorkflowRequestGeometry.getCurrentGeometry() != null)
                            && ((Multipart) currentWorkflowRequestGeometry.getCurrentGeometry()).getParts().get(0).size() >= minimun);

                } else {

                    // feições pontuais
                    if (currentWorkflowRequestGeometry.getCurrentGeometry() instanceof Point) {
                        enableView(ibEditVertexNewPart, true);
                    } else if (currentWorkflowRequestGeometry.getCurrentGeometry() instanceof Multipoint) {
                        if (((Multipoint) currentWorkflowRequestGeometry.getCurrentGeometry()).getPoints().size() > 0) {
                            enableView(ibEditVertexNewPart, true);
                        } else {
                            enableView(ibEditVertexNewPart, false);
                        }
                    } else {
                        enableView(ibEditVertexNewPart, false);
                    }

                }

                // Clear is possible only when the first part has at least one point.
                enableView(ibEditVertexClear, currentWorkflowRequestGeometry.getGeoPoints().size() > 0 && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0);

                if (cachedPoints != null && cachedPoints.size() > 0) {
                    // Undo is off at the oldest state (position 0) and redo is off at the newest.
                    // With 3 cached states and currentPosition 2, undo is enabled and redo
                    // disabled.
                    enableView(ibEditVertexUndo, currentPosition != 0);
                    enableView(ibEditVertexRedo, currentPosition != cachedPoints.size() - 1);

                } else {
                    disableViews(ibEditVertexUndo, ibEditVertexRedo);
                }

                // Point layers never get undo or redo, whatever the cache holds.
                if (geometryType == WorkflowGeometryType.POINT) {
                    disableViews(ibEditVertexUndo, ibEditVertexRedo);
                }

                // GPS points can be added when a feature is selected or when inserting.
                enableView(ibEditVertexAddGpsPoint, currentWorkflowRequest.hasSelectedFeature() || geometryOperation == WorkflowGeometryOperation.INSERT);

                // These calls run after the general ones above and override them, so their order
                // decides the final button state for new-affected-area editing.
                if (isNewAffectedArea()) {
                    enableView(ibEditVertexClear, currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() > 0);
                    enableView(ibEditVertexAddGpsPoint, geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA);

                    if (geometryOperation == WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA) {
                        if (auxNewAffectedAreaGeometries != null) {
                            enableView(ibEditVertexNewPart, currentWorkflowRequest.hasSelectedFeature());
                            enableView(ibEditVertexClear, currentWorkflowRequest.hasSelectedFeature());
                        } else {
                            enableView(ibEditVertexNewPart, false);
                            enableView(ibEditVertexClear, false);
                        }
                    }


                }

                break;
            case SPLIT:

                if (currentWorkflowRequest.getCachedSplitPoints() != null && currentWorkflowRequest.getCachedSplitPoints().size() > 0) {
                    enableView(ibSplitClear, currentWorkflowRequest.getSplitPoints().size() > 0);
                    enableView(ibSplitUndo, currentWorkflowRequest.getCurrentSplitPosition() != 0);
                    enableView(ibSplitRedo, currentWorkflowRequest.getCurrentSplitPosition() != currentWorkflowRequest.getCachedSplitPoints().size() - 1);

                } else {
                    disableViews(ibSplitUndo, ibSplitRedo, ibSplitClear);
                }

                // Automatic split collection needs a selected feature to split.
                if (currentWorkflowRequest.hasSelectedFeature()) {
                    enableView(ibSplitAutoCollect);
                } else {
                    disableView(ibSplitAutoCollect);
                }

                break;
            case SELECT_BY_DRAWING:

                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {

                    enableView(ibSelectByDrawingUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibSelectByDrawingRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);

                } else {
                    disableViews(ibSelectByDrawingUndo, ibSelectByDrawingRedo);
                }

                break;

            case INTERSECT:

                if (currentWorkflowRequest.getCachedDrawPoints() != null && currentWorkflowRequest.getCachedDrawPoints().size() > 0) {

                    enableView(ibIntersectUndo, currentWorkflowRequest.getCurrentDrawPosition() != 0);
                    enableView(ibIntersectRedo, currentWorkflowRequest.getCurrentDrawPosition() != currentWorkflowRequest.getCachedDrawPoints().size() - 1);

                } else {
                    disableViews(ibIntersectUndo, ibIntersectRedo);
                }

                break;
        }
    }

    /**
     * Disabled buttons stay visible, dimmed to 20% alpha and not clickable.
     */
    private void enableView(View view, boolean enable) {
        if (enable) {
            enableView(view);
        } else {
            disableView(view);
        }
    }

    private void enableView(View view) {
        view.setAlpha(1f);
        view.setClickable(true);
    }

    private void disableView(View view) {
        view.setAlpha(0.2f);
        view.setClickable(false);
    }

    private void disableViews(View... views) {
        for (View view : views) {
            disableView(view);
        }
    }

    private void selectTool(ToolEnum toolEnum) {

        selectedTool = toolEnum;

        // Snapshot taken before the new tool changes anything. clone() on an ArrayList is shallow,
        // so the saved list shares its GeoPoint objects with the live one.
        if (currentWorkflowRequestGeometry.getGeoPoints() != null) {
            currentWorkflowRequest.setSavedPoints((ArrayList<GeoPoint>) currentWorkflowRequestGeometry.getGeoPoints().clone());
        }

        if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
            // The geometry is copied rather than referenced, so later edits do not change the
            // saved one.
            Geometry geometry = copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
            currentWorkflowRequest.setSavedGeometry(geometry);
        }

        hideWorkflowTools();

        // A name of 0 means the tool has no string resource; the title falls back to the workflow
        // name and process.
        if (toolEnum.getName() != 0) {
            toolbar.setTitle(getString(toolEnum.getName()));
            toolbar.setSubtitle(null);
        } else {
            toolbar.setTitle(workflowEdicaoNome);
            if (workflowProcessDefinition != null) {
                toolbar.setSubtitle(workflowProcessDefinition.getName());
            }
        }

        MenuItem menuWorkflowEdit = toolbar.getMenu().findItem(R.id.action_workflow_edit);
        if (menuWorkflowEdit != null) {
            menuWorkflowEdit.setVisible(false);
        }

        switch (toolEnum) {
            case AUTO_COLLECT:

                showHideToolBox(true);

                break;
            case EDIT_VERTEX:

                // Resets the vertex undo history. currentPosition -1 means no cached state yet.
                currentPosition = -1;
                cachedPoints = new ArrayList<>();
                cachedDeletes.clear();

                if (geometryOperation == WorkflowGeometryOperation.INSERT ||
                        geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT) {
                    // A geometry counts as new only when its first part has no points and no
                    // geometry exists yet.
                    if (currentWorkflowRequestGeometry != null && currentWorkflowRequestGeometry.getGeoPoints().get(0).getPoints().size() == 0 && currentWorkflowRequestGeometry.getCurrentGeometry() == null) {
                        currentWorkflowRequestGeometry.setNewGeo(true);
                    }
                }

                if (isNewAffectedArea()) {
                    MenuItem menuModeItem = toolbar.getMenu().findItem(R.id.action_workflow_affected_area_collect_mode);
                    if (menuModeItem != null) {
                        menuModeItem.setVisible(true);
                    }
                }

                showHideToolBox(true);

                break;
            case SELECT_ITEM:
                fabTools.hide();
                llItens.setVisibility(View.GONE);
                break;
            case SPLIT:

                if (currentWorkflowRequest.hasSelectedFeature()) {
                    Geometry geometry = copyGeometry(currentWorkflowRequestGeometry.getCurrentGeometry());
                    currentWorkflowRequest.setSavedGeometry(geometry);
                }

                // Each split session gets a fresh overlay and empty split state. Position -1 means
                // nothing is cached, matching the empty cache.
                graphicsLayerSplit = new GraphicsOverlay();
                graphicsLayerExtra.getGraphics().clear();
                mapView.getGraphicsOverlays().add(graphicsLayerSplit);

                currentWorkflowRequest.setSplitPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.setCurrentSplitPosition(-1);
                currentWorkflowRequest.setCachedSplitPoints(new ArrayList<>());

                showHideToolBox(true);
                break;
            case COPY_GEOMETRY:
                if (currentWorkflowRequestGeometry.getCurrentGeometry() != null) {
                    Graphic graphic = new Graphic(currentWorkflowRequestGeometry.getCurrentGeometry(), getExtraSymbol());
                    graphicsLayerExtra.getGraphics().add(graphic);
                }

                showHideToolBox(true);
                break;
            case MERGE:
                showHideToolBox(true);
                break;
            case COPY_ATTRIBUTES:
                showHideToolBox(true);
                break;
            case REGROUP:
                showHideToolBox(true);
                break;
            case SELECT_MERGED_ITEM_TO_GET_PROPERTIES:
                showHideToolBox(true);
                break;
            case SELECT_BY_DRAWING:

                // Drawing and intersect share the draw point state on the request, so entering
                // either one resets it.
                graphicsLayerDrawTool = new GraphicsOverlay();
                mapView.getGraphicsOverlays().add(graphicsLayerDrawTool);
                currentWorkflowRequest.setDrawPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.setCurrentDrawPosition(-1);
                currentWorkflowRequest.setCachedDrawPoints(new ArrayList<>());

                showHideToolBox(true);
                break;
            case INTERSECT:

                graphicsLayerDrawTool = new GraphicsOverlay();
                mapView.getGraphicsOverlays().add(graphicsLayerDrawTool);
                currentWorkflowRequest.setDrawPoints(new ArrayList<GeoPoint>());
                currentWorkflowRequest.setCurrentDrawPosition(-1);
                currentWorkflowRequest.setCachedDrawPoints(new ArrayList<>());
                showHideToolBox(true);
                break;
        }

        // After the switch exactly one tool panel is visible. Auto-collect shares its panel with
        // the two auto-collect variants of drawing and split.
        llSelectByDrawing.setVisibility(selectedTool == ToolEnum.SELECT_BY_DRAWING ? View.VISIBLE : View.GONE);
        llIntersect.setVisibility(selectedTool == ToolEnum.INTERSECT ? View.VISIBLE : View.GONE);
        llEditVertex.setVisibility(selectedTool == ToolEnum.EDIT_VERTEX ? View.VISIBLE : View.GONE);
        llAutoCollect.setVisibility(selectedTool == ToolEnum.AUTO_COLLECT ||
                selectedTool == ToolEnum.SELECT_BY_DRAWING_AUTO_COLLECT ||
                selectedTool == ToolEnum.SPLIT_AUTO_COLLECT ? View.VISIBLE : View.GONE);

        llSplit.setVisibility(selectedTool != ToolEnum.SPLIT ? View.GONE : View.VISIBLE);

        // Point layers skip button setup here.
        if (geometryType != WorkflowGeometryType.POINT) {
            setUpOptions();
        }

        setItensBox();
        updateButtonMultigeometryVisibility();
    }

    /**
     * The floating button and the toolbox are never shown together.
     */
    private void showHideToolBox(boolean show) {
        if (show) {
            fabTools.hide();
        } else {
            fabTools.show();
        }
        llTolbox.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private SimpleMarkerSymbol getLastVertexSymbol() {
        return editTheme.getLastVertexSymbol();
    }

    private SimpleMarkerSymbol getVertexSymbol() {
        return editTheme.getVertexSymbol();
    }

    private SimpleMarkerSymbol getOuterVertexSymbol() {
        return editTheme.getOuterVertexSymbol();
    }

    private SimpleFillSymbol getSelectedSymbol() {
        return editTheme.getSelectedSymbol();
    }

    private SimpleFillSymbol getHistSymbol() {
        return editTheme.getHistSymbol();
    }

    private SimpleMarkerSymbol getMiddleVertexSymbol() {
        return editTheme.getMiddleVertexSymbol();
    }

    private SimpleFillSymbol getExtraSymbol() {
        return editTheme.getExtraSymbol();
    }

    private SimpleFillSymbol getOtherGeometrySymbol() {
        return editTheme.getOtherGeometrySymbol();
    }

    private SimpleFillSymbol getOuterSymbol() {
        return editTheme.getOuterSymbol();
    }

    private SimpleFillSymbol getIntersectedSymbol() {
        return editTheme.getIntersectedSymbol();
    }

    private void printOtherGeometries() {
        for (WorkflowRequestGeometry wrg : currentWorkflowRequest.getWorkflowRequestGeometries()) {
            // Draws every other geometry of the request in the extra overlay, skipping the one
            // being edited. Lines use only the outline of the fill symbol, and points use the
            // vertex symbol.
            if (wrg.getGeometryList() != null && !wrg.equals(currentWorkflowRequestGeometry)) {
                for (Geometry g : wrg.getGeometryList()) {

                    if (geometryType == WorkflowGeometryType.POINT) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getVertexSymbol()));
                    } else if (geometryType == WorkflowGeometryType.LINE) {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol().getOutline()));
                    } else {
                        graphicsLayerExtra.getGraphics().add(new Graphic(g, getOtherGeometrySymbol()));
                    }
                }
            }
        }
    }

}
