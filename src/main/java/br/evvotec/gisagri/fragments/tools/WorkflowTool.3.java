package br.evvotec.gisagri.fragments.tools;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessoMapa;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.Workflow.WorkflowEditTheme;
import br.evvotec.gisagri.utils.WorkflowTool.GeometryPartsInfoManager;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.List;
import java.util.Map;

/**
 * Map fragment for editing a workflow request's geometries. It owns the toolbar, the tool panels
 * and the graphics overlays it adds to the activity's map view.
 */
public class WorkflowTool extends FragmentTool {

    private Toolbar toolbar;
    private FloatingActionButton fabTools;
    private MapView mapView;

    private WorkflowGeometryOperation geometryOperation;
    private WorkflowMapa workflowMapa;
    private String workflowMapaFilter;
    private String unidadeGestaoFilter;
    public WorkflowProcessDefinition workflowProcessDefinition;
    public WorkflowRequestGeometry currentWorkflowRequestGeometry;
    private WorkflowEdicao workflowEdicao;
    private List<WorkflowEditTheme> editThemes;
    private WorkflowEditTheme editTheme;
    public String workflowEdicaoNome;

    /**
     * Whole-number GPS buffer read from the general preferences; 0 when it is not set.
     */
    private double gpsBuffer;

    private GeometryPartsInfoManager partsInfoManager;

    private GraphicsOverlay graphicsLayerInactive;
    private GraphicsOverlay graphicsLayerAllItemPaths;
    private GraphicsOverlay graphicsLayerAffectedArea;
    private GraphicsOverlay graphicsLayerExtra;
    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerSubFormGeometryExtra;

    private TextView txvwPainelInfo;
    private LinearLayout lnltPanelInfo;

    private LinearLayout lnltPanelStatus;
    private TextView txvwStatusDescriptor;
    private TextView txvwStatusTitle;

    private LinearLayout lnltPanelStatusExtraInfo;
    private TextView txvwStatusExtraInfoDescriptor;
    private TextView txvwStatusExtraInfoTitle;

    private LinearLayout llTolbox;
    private LinearLayout llSelectByDrawing;
    private LinearLayout llEditVertex;
    private LinearLayout llAutoCollect;
    private LinearLayout llIntersect;
    private LinearLayout llSplit;

    private ToolEnum selectedTool;

    private LinearLayout llItens;
    private TextView tvItens;
    private TextView tvItemDate;
    private ImageButton ibItemBack;
    private ImageButton ibItemNext;

    ImageButton ibConfirm;
    ImageButton ibCancel;

    private View.OnClickListener ibConfirm_OnClick;

    ImageButton ibSelectByDrawingUndo;
    ImageButton ibSelectByDrawingRedo;
    ImageButton ibSelectByDrawingAddGpsPoint;
    ImageButton ibSelectByDrawingAutoCollect;

    ImageButton ibIntersectUndo;
    ImageButton ibIntersectRedo;
    ImageButton ibIntersectAddGpsPoint;
    ImageButton ibIntersectAutoCollect;

    ImageButton ibEditVertexClear;
    ImageButton ibEditVertexUndo;
    ImageButton ibEditVertexRedo;
    ImageButton ibEditVertexNewPart;
    ImageButton ibEditVertexAddGpsPoint;

    ImageButton ibAutoCollectPause;
    ImageButton ibAutoCollectPlay;

    ImageButton ibSplitUndo;
    ImageButton ibSplitRedo;
    ImageButton ibSplitClear;
    ImageButton ibSplitAutoCollect;

    /**
     * String-keyed options read by the flag getters below.
     */
    private Map<String, Object> extraFlags;

    /**
     * The map view's touch listener from before this fragment replaced it.
     */
    private View.OnTouchListener oldSingleTapListener = null;

    TextView tvArea;
    TextView tvAreaTotal;

    TextView tvPerimetro;
    TextView tvPerimetroTotal;

    TextView tvDistancia;
    TextView tvDistanciaTotal;

    LinearLayout layoutArea;
    LinearLayout layoutAreaTotal;

    LinearLayout layoutPerimetro;
    LinearLayout layoutPerimetroTotal;

    LinearLayout layoutDistancia;
    LinearLayout layoutDistanciaTotal;

    LinearLayout layoutEmpty;

    LinearLayout layoutPartes;

    private Button btnButtonMultigeometry;

    @Override
    public boolean onOptionsItemSelected(MenuItem itemAux) {

        MenuItem item = itemAux;
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_workflow_edit:
                setProcessName();
                return true;
            case R.id.action_workflow_affected_area_collect_mode:
                // This toggles between drawing a new affected area and plain insert. Any other
                // current operation also switches to SELECT_NEW_AFFECTED_AREA. The icon and title
                // describe the mode that was just entered.
                if (geometryOperation != WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA)
                {
                    item.setIcon(R.drawable.ic_workflow_tool_select_by_drawing);
                    item.setTitle(R.string.workflow_tool_select_by_drawing);
                    geometryOperation = WorkflowGeometryOperation.SELECT_NEW_AFFECTED_AREA;
                } else {
                    item.setIcon(R.drawable.ic_workflow_tool_select);
                    item.setTitle(R.string.workflow_tool_vtx_edit);
                    geometryOperation = WorkflowGeometryOperation.INSERT;
                }

                // These run after geometryOperation changes so the tool and menu are rebuilt for
                // the new mode.
                switchNewAffectedAreaCollectTool();
                setUpOptions();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setProcessName() {
        String title = getString(R.string.workflow_dlg_set_workflow_name_title);
        String editTextInitialValue = workflowEdicaoNome;
        String hint = getString(R.string.workflow_dlg_set_workflow_name_hint);
        String positiveTextButton = getString(R.string.label_confirmar);
        String negativeTextButton = getString(R.string.label_cancel);

        // The dialog starts with the current name, which may be null before one is set.
        DialogUtils.showInputTextDialog(getActivity(),
                title,
                editTextInitialValue,
                hint,
                false,
                positiveTextButton,
                dialogSetWorkflowEdicaoNameConfirm(),
                negativeTextButton,
                null
        );
    }

    /**
     * Confirming stores the typed name and shows it as the toolbar title. Cancel has no listener
     * and leaves both unchanged.
     */
    private DialogUtils.OnClickResultListener dialogSetWorkflowEdicaoNameConfirm() {
        return result -> {
            workflowEdicaoNome = result;
            toolbar.setTitle(workflowEdicaoNome);
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workflow_tool, container, false);

        // setSupportActionBar must run before getSupportActionBar, otherwise the action bar
        // returned is not this toolbar.
        toolbar = view.findViewById(R.id.toolbar);

        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(workflowEdicaoNome);
        // workflowProcessDefinition must be set before the view is created, or this line throws a
        // NullPointerException.
        toolbar.setSubtitle(workflowProcessDefinition.getName());

        // Runs before the workflow map layers are loaded later in this method.
        saveOriginalLayerVisibility();

        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        fabTools = view.findViewById(R.id.workflow_tool_tools);

        ColorUtils.colorizeDrawable(fabTools.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));

        // The FAB icon is tinted white before its click handler is attached.
        fabTools.setOnClickListener(view1 -> showWorkflowTools());

        initializeViews(view);
        setHasOptionsMenu(true);

        // A new insert with no saved edition (null, or a code below 1) opens straight into vertex
        // editing. An existing edition, or any other operation, starts with no tool selected.
        if ((geometryOperation == WorkflowGeometryOperation.INSERT)){
            if (workflowEdicao == null || workflowEdicao.getCdWorkflowEdicao() < 1) {
                selectTool(ToolEnum.EDIT_VERTEX);
            } else {
                selectedTool = ToolEnum.NONE;
            }
        } else {
            selectedTool = ToolEnum.NONE;
        }

        //para ouvir somente cliques simples
        oldSingleTapListener = mapView.getOnTouchListener();

        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));

        editThemes = getWorkflowEditThemes();
        // Assumes getWorkflowEditThemes returns at least one theme; an empty list throws
        // IndexOutOfBoundsException here, and the first theme becomes the initial one.
        editTheme = editThemes.get(0);

        gpsBuffer = this.getGpsBuffer();

        //carregar workflowprocessomapa com base no definitionkey,
        //pegar o mapa e o filtro a ser aplicado.

        long cdUnidadeGestao;

        // In multiclient mode with a sync center, the selected client's code wins over the logged
        // user's own management unit.
        if (CheckTools.isMulticlient() && PreferenceManager.hasSyncCenter()) {
            cdUnidadeGestao = PreferenceManager.getInstance().getCurrentClientCode();
        } else {
            cdUnidadeGestao = GISagriApplication.getLoggedUser().getCdUnidadeGestao();
        }

        List<WorkflowProcessoMapa> workflowProcessoMapas = Database.TABLE_WORKFLOW_PROC_MAPA.getWorkflowProcessoMapaByProcessKey(workflowProcessDefinition.getKey(), cdUnidadeGestao);

        // Only the first process-map link and the first map it points to are used. With no map, an
        // INSERT still opens without map layers, while every other operation ends as invalid.
        if ((workflowProcessoMapas != null) && (workflowProcessoMapas.size() > 0)) {
            // The map is looked up by the id stored on the first process-map link.
            List<WorkflowMapa> workflowMapas = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapsByIdWorkflowMapa(workflowProcessoMapas.get(0).getIdWorkflowMapa());
            if (workflowMapas != null && (workflowMapas.size() > 0)) {
                workflowMapa = workflowMapas.get(0);
                workflowMapaFilter = workflowProcessoMapas.get(0).getFilter();
                unidadeGestaoFilter = getUnidadeGestaoFilter();

                loadWorkflowMapaLayers();
            } else {
                if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                    finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
                }
            }
        } else {
            if (geometryOperation != WorkflowGeometryOperation.INSERT) {
                finishForInvalidOperation(getString(R.string.workflow_invalid_operation_reason_no_map));
            }
        }

        // Only operations that work on existing geometries get the inactive overlay. It is added
        // before the others so it lies beneath them.
        if ((geometryOperation == WorkflowGeometryOperation.UPDATE) || (geometryOperation == WorkflowGeometryOperation.UPDATE_INSERT) || (geometryOperation == WorkflowGeometryOperation.AREA_SELECT)) {
            graphicsLayerInactive = new GraphicsOverlay();
            mapView.getGraphicsOverlays().add(graphicsLayerInactive);

            printInactiveGeometries();
            deleteUsedGeometriesFromLayer();
        }

        // Overlays draw in list order, so each one added later sits above the earlier ones and the
        // current edit stays near the top.
        graphicsLayerAllItemPaths = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerAllItemPaths);

        graphicsLayerAffectedArea = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerAffectedArea);

        graphicsLayerExtra = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerExtra);

        graphicsLayerCurrentEdit = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerCurrentEdit);

        graphicsLayerSubFormGeometryExtra = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(graphicsLayerSubFormGeometryExtra);

        partsInfoManager = new GeometryPartsInfoManager();

        // A non-null workflowEdicao requires currentWorkflowRequestGeometry to be set too. Its
        // geometry list is replaced first so the item path and area below both read the adjusted
        // list.
        if (this.workflowEdicao != null) {
            this.currentWorkflowRequestGeometry.setGeometryList(adjustStand(this.currentWorkflowRequestGeometry.getGeometryList()));
            changeSelectedItemPath();
            updateArea(true);
        }

        setItensBox();

        return view;
    }

    private double getGpsBuffer() {
        // The preference is parsed as a whole number, so "15" gives 15.0. A value like "2.5"
        // throws NumberFormatException, and a null or empty value gives 0.
        String gpsBufferPref = PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER");

        if ((gpsBufferPref != null) && (!gpsBufferPref.isEmpty()))
            return Integer.valueOf(gpsBufferPref);
        else
            return 0;
    }


    /**
     * Builds a SQL fragment padded with spaces so it can be concatenated directly. For example,
     * "1,2" becomes " CD_UNIDADE_GESTAO in (1,2) ". Returns null when there is no current
     * management-unit filter.
     */
    public static String getUnidadeGestaoFilter() {
        String currentUGs = Database.TABLE_CFG_UNIDADE_GESTAO.getCurrentUGSqlFilter();
        if (currentUGs == null) {
            return null;
        } else {
            String campoCodigoUnidadeGestao = "CD_UNIDADE_GESTAO";
            return String.format(" %s in (%s) ", campoCodigoUnidadeGestao, currentUGs);
        }
    }

    private void initializeViews(View view) {
        tvArea = view.findViewById(R.id.workflow_tool_tv_area);
        tvAreaTotal = view.findViewById(R.id.workflow_tool_tv_area_total);
        tvPerimetro = view.findViewById(R.id.workflow_tool_tv_perimeter);
        tvPerimetroTotal = view.findViewById(R.id.workflow_tool_tv_perimeter_total);
        tvDistancia = view.findViewById(R.id.workflow_tool_tv_distance);
        tvDistanciaTotal = view.findViewById(R.id.workflow_tool_tv_distance_total);
        layoutArea = view.findViewById(R.id.workflow_tool_tv_area_layout);
        layoutAreaTotal = view.findViewById(R.id.workflow_tool_tv_area_layout_m);
        layoutPerimetro = view.findViewById(R.id.workflow_tool_tv_perimeter_layout);
        layoutPerimetroTotal = view.findViewById(R.id.workflow_tool_tv_perimeter_layout_m);
        layoutDistancia = view.findViewById(R.id.workflow_tool_tv_distance_layout);
        layoutDistanciaTotal = view.findViewById(R.id.workflow_tool_tv_distance_layout_m);
        layoutEmpty = view.findViewById(R.id.workflow_tool_tv_empty_layout);
        layoutPartes = view.findViewById(R.id.workflow_tool_tv_total_partes_layout);

        btnButtonMultigeometry = view.findViewById(R.id.fragment_workflow_tool_ib_multigeometry);
        btnButtonMultigeometry.setOnClickListener(btnButtonMultigeometry_OnClick());

        llItens = view.findViewById(R.id.fragment_workflow_tool_ll_itens);
        tvItens = view.findViewById(R.id.fragment_workflow_tool_tv_itens);

        tvItemDate  = view.findViewById(R.id.fragment_workflow_tool_tv_date);
        ibItemBack  = view.findViewById(R.id.fragment_workflow_tool_ib_itens_back);
        ibItemBack.setOnClickListener(ibItemBack_OnClick());
        ibItemNext  = view.findViewById(R.id.fragment_workflow_tool_ib_itens_next);
        ibItemNext.setOnClickListener(ibItemNext_OnClick());

        ibConfirm = view.findViewById(R.id.fragment_workflow_tool_ib_confirm);
        // The listener is read from the field at this moment. Assigning ibConfirm_OnClick later
        // does not change what the button calls.
        ibConfirm.setOnClickListener(ibConfirm_OnClick);
        ibCancel = view.findViewById(R.id.fragment_workflow_tool_ib_cancel);
        ibCancel.setOnClickListener(ibCancel_OnClick());

        llTolbox = view.findViewById(R.id.fragment_workflow_tool_ll_toolbox);

        llSelectByDrawing = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing);
        llIntersect = view.findViewById(R.id.fragment_workflow_tool_intersect);
        llEditVertex = view.findViewById(R.id.fragment_workflow_tool_ll_edit_vertex);
        llAutoCollect = view.findViewById(R.id.fragment_workflow_tool_ll_auto_collect);
        llSplit = view.findViewById(R.id.fragment_workflow_tool_ll_split);

        ibSelectByDrawingUndo = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_undo);
        ibSelectByDrawingUndo.setOnClickListener(ibSelectByDrawingUndo_OnClick());
        ibSelectByDrawingRedo = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_redo);
        ibSelectByDrawingRedo.setOnClickListener(ibSelectByDrawingRedo_OnClick());
        ibSelectByDrawingAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_add_gps_point);
        ibSelectByDrawingAddGpsPoint.setOnClickListener(ibSelectByDrawingAddGpsPoint_OnClick());
        ibSelectByDrawingAutoCollect = view.findViewById(R.id.fragment_workflow_tool_select_by_drawing_ib_auto_collect);
        ibSelectByDrawingAutoCollect.setOnClickListener(ibSelectByDrawingAutoCollect_OnClick());

        ibIntersectUndo = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_undo);
        ibIntersectUndo.setOnClickListener(ibIntersectUndo_OnClick());
        ibIntersectRedo = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_redo);
        ibIntersectRedo.setOnClickListener(ibIntersectRedo_OnClick());
        ibIntersectAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_add_gps_point);
        ibIntersectAddGpsPoint.setOnClickListener(ibIntersectAddGpsPoint_OnClick());
        ibIntersectAutoCollect = view.findViewById(R.id.fragment_workflow_tool_intersect_ib_auto_collect);
        ibIntersectAutoCollect.setOnClickListener(ibIntersectAutoCollect_OnClick());

        ibEditVertexClear = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_clear);
        ibEditVertexClear.setOnClickListener(ibEditVertexClear_OnClick());
        ibEditVertexUndo = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_undo);
        ibEditVertexUndo.setOnClickListener(ibEditVertexUndo_OnClick());
        ibEditVertexRedo = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_redo);
        ibEditVertexRedo.setOnClickListener(ibEditVertexRedo_OnClick());
        ibEditVertexNewPart = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_new_part);
        ibEditVertexNewPart.setOnClickListener(ibEditVertexNewPart_OnClick());
        ibEditVertexAddGpsPoint = view.findViewById(R.id.fragment_workflow_tool_edit_vertex_ib_add_gps_point);
        ibEditVertexAddGpsPoint.setOnClickListener(ibEditVertexAddGpsPoint_OnClick());

        ibAutoCollectPause = view.findViewById(R.id.fragment_workflow_tool_auto_collect_ib_pause);
        ibAutoCollectPause.setOnClickListener(ibAutoCollectPause_OnClick());
        ibAutoCollectPlay = view.findViewById(R.id.fragment_workflow_tool_auto_collect_ib_play);
        ibAutoCollectPlay.setOnClickListener(ibAutoCollectPlay_OnClick());

        ibSplitUndo = view.findViewById(R.id.fragment_workflow_tool_split_ib_undo);
        ibSplitUndo.setOnClickListener(ibSplitUndo_OnClick());
        ibSplitRedo = view.findViewById(R.id.fragment_workflow_tool_split_ib_redo);
        ibSplitRedo.setOnClickListener(ibSplitRedo_OnClick());
        ibSplitClear = view.findViewById(R.id.fragment_workflow_tool_split_ib_clear);
        ibSplitClear.setOnClickListener(ibSplitClear_OnClick());
        ibSplitAutoCollect = view.findViewById(R.id.fragment_workflow_tool_split_ib_auto_collect);
        ibSplitAutoCollect.setOnClickListener(ibSplitAutoCollect_OnClick());

        lnltPanelInfo = view.findViewById(R.id.lnltPanelInfo);
        txvwPainelInfo = view.findViewById(R.id.txvwPainelInfo);

        lnltPanelStatus = view.findViewById(R.id.lnltPanelStatus);
        txvwStatusTitle = view.findViewById(R.id.txvwStatusTitle);
        txvwStatusDescriptor = view.findViewById(R.id.txvwStatusDescriptor);

        lnltPanelStatusExtraInfo = view.findViewById(R.id.txvwStatusExtraInfo);
        txvwStatusExtraInfoTitle = view.findViewById(R.id.txvwStatusExtraInfoTitle);
        txvwStatusExtraInfoDescriptor = view.findViewById(R.id.txvwStatusExtraInfoDescriptor);
    }


    public boolean hasAffectedArea() {
        // An affected area counts only when the flag is on and the overlapped geometry list is
        // non-null and non-empty.
        return (hasFlagAffectedArea()) && (currentWorkflowRequestGeometry.getOverlapedGeometries() != null) && (!currentWorkflowRequestGeometry.getOverlapedGeometries().isEmpty());
    }

    /**
     * Same rule as above, applied to a given request geometry instead of the current one.
     */
    public boolean hasAffectedArea(WorkflowRequestGeometry workflowRequestGeometry) {
        return (hasFlagAffectedArea()) && (workflowRequestGeometry.getOverlapedGeometries() != null) && (!workflowRequestGeometry.getOverlapedGeometries().isEmpty());
    }

    /**
     * extraFlags must be non-null. The value goes through toString, so Boolean.TRUE or "true" in
     * any letter case gives true, while a missing key or any other text gives false.
     */
    public boolean hasFlagAffectedArea() {
        Object hasAffectedAreaObj = extraFlags.get("flag_affected_area");
        if (hasAffectedAreaObj != null)
            return Boolean.valueOf(hasAffectedAreaObj.toString());

        return false;
    }

    public boolean isMultigeometry() {
        // A new affected area is always treated as a single geometry, whatever the multigeometry
        // flag says.
        if (isNewAffectedArea()) {
            return false;
        }

        Object multigeometryObj = extraFlags.get("flag_multigeometry");
        if (multigeometryObj != null)
            return Boolean.valueOf(multigeometryObj.toString());

        return false;
    }

    public boolean isFullGeometry() {
        // Parsed the same way as the other flags; a missing key means false.
        Object fullGeometryObj = extraFlags.get("full_geometry_in_event_map");
        if (fullGeometryObj != null)
            return Boolean.valueOf(fullGeometryObj.toString());

        return false;
    }


}
