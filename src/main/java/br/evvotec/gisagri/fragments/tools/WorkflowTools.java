/*
 * Builds a side panel of workflow editing tools, grouped into sections such as map, selection,
 * vertex editing, attributes, geometry, request items and workflow, and shows them in a vertical
 * RecyclerView. Each tool entry gets a label, an icon, an enabled flag and a click listener that
 * forwards to the matching method on a host object set through setWorkflowToolInstance. The
 * enabled flags and the set of groups shown come from the geometry operation and geometry type
 * passed to newInstance, plus the host's current request, its request list and its affected-area
 * state. The host must be set before the view is created, because onCreateView calls
 * initializeTools only when the host and the operation are both present. Otherwise it shows an
 * empty list with just the back and settings icons.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.WorkflowGridToolsAdapter;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.WorkflowTools.WorkflowGroupTool;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * The unqualified WorkflowTool type here is the host class in this package. Tool entries use the
 * model class br.evvotec.gisagri.models.WorkflowTools.WorkflowTool, which has the same simple
 * name, so every entry is written with its full name.
 */
public class WorkflowTools extends Fragment {
    private OnFragmentInteractionListener mListener;
    /**
     * The host that every tool click forwards to, and whose state decides which tools are enabled
     * or listed. It is not stored in the arguments Bundle, so after the system recreates the
     * fragment it stays null until setWorkflowToolInstance is called again.
     */
    private WorkflowTool workflowToolInstance;

    /**
     * Replaced by a new list on every onCreateView and handed to the adapter as is. The adapter
     * therefore shows the groups as they were when the view was built, not as the host changes
     * later.
     */
    private List<WorkflowGroupTool> groupTools;

    /**
     * Package-private so that newInstance can assign them directly. onCreate falls back to the
     * arguments Bundle only when geometryOperation is still null.
     */
    WorkflowGeometryOperation geometryOperation;
    WorkflowGeometryType geometryType;

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so operation
     * and type must come from the arguments set in newInstance.
     */
    public WorkflowTools() {
    }

    /**
     * Operation and type are set in the fragment's fields right after construction and also kept
     * in the arguments Bundle, so they are restored when the system recreates the fragment.
     */
    public static WorkflowTools newInstance(WorkflowGeometryOperation geometryOperation, WorkflowGeometryType geometryType) {
        WorkflowTools fragment = new WorkflowTools();
        Bundle args = new Bundle();
        args.putSerializable("geometryOperation", geometryOperation);
        args.putSerializable("geometryType", geometryType);
        fragment.setArguments(args);

        // Assigning the fields here, besides the Bundle, makes them readable before onCreate runs
        // on a fragment created through newInstance.
        fragment.geometryOperation = geometryOperation;
        fragment.geometryType = geometryType;

        return fragment;
    }

    /**
     * Must be called before the view is created for any tool groups to appear. Click handlers read
     * the field when the click happens, so a later call also changes where clicks go.
     */
    public void setWorkflowToolInstance(WorkflowTool workflowToolInstance) {
        this.workflowToolInstance = workflowToolInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the fields were not set directly, as after recreation by the system.
        // geometryType is restored together with the operation, so a fragment built with a null
        // operation reads both from the Bundle again.
        if (geometryOperation == null && getArguments() != null) {
            geometryOperation = (WorkflowGeometryOperation) getArguments().getSerializable("geometryOperation");
            geometryType = (WorkflowGeometryType) getArguments().getSerializable("geometryType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the adapter is built on each view creation. This rebuilds groupTools from
        // the current request state so that enabled flags and labels reflect it. When no
        // workflowToolInstance is set the list stays empty, since initializeTools dereferences it
        // without a null check.
        if (workflowToolInstance != null && geometryOperation != null)
            initializeTools();
        else
            groupTools = new LinkedList<>();

        View v = inflater.inflate(R.layout.fragment_workflow_tools, container, false);

        // The variable names do not match the layout ids: addVertex holds the workflow_tools_back
        // image and removeVertex holds the workflow_tools_settings image.
        ImageView addVertex = (ImageView) v.findViewById(R.id.workflow_tools_back);
        ImageView removeVertex = (ImageView) v.findViewById(R.id.workflow_tools_settings);

        // Both header icons are tinted with the white color resource by recoloring the drawable
        // each ImageView currently shows.
        ColorUtils.colorizeDrawable(addVertex.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));
        ColorUtils.colorizeDrawable(removeVertex.getDrawable(), ResourcesUtil.getColorFromResources(getActivity(), R.color.white));

        // The back icon only hides the panel. The null check keeps the click harmless when no host
        // was set.
        addVertex.setOnClickListener(view -> {
            if (workflowToolInstance != null)
                workflowToolInstance.hideWorkflowTools();
        });

        // The settings icon hides the panel first and then asks the host to open its settings
        // dialog, in that order.
        removeVertex.setOnClickListener(view -> {
            if (workflowToolInstance != null) {
                workflowToolInstance.hideWorkflowTools();
                workflowToolInstance.showWorkflowSettingsDialog();
            }
        });

        RecyclerView listTools = (RecyclerView)v.findViewById(R.id.workflow_tools_list);
        listTools.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is built from groupTools exactly as left by initializeTools or by the
        // empty-list branch above.
        listTools.setAdapter(new WorkflowGridToolsAdapter(getContext(), groupTools));
        listTools.setHasFixedSize(true);
        listTools.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // Spacing comes from a dimension resource converted to pixels. GridSpaceItemDecoration
        // applies it above the first row only.
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.workflow_top_spacing);
        listTools.addItemDecoration(new GridSpaceItemDecoration(spacingInPixels));
        return v;
    }

    /**
     * Inicializar ferramentas de acordo com a operação
     */
    private void initializeTools() {
        // A new list on each call keeps repeated view creation from adding the same groups twice.
        groupTools = new LinkedList<>();

        // GRUPO WORKFLOW - MAIN
        WorkflowGroupTool mapGroup = new WorkflowGroupTool("MAP", getString(R.string.workflow_group_tool_map));

        // GRUPO WORKFLOW - SELEÇÃO
        WorkflowGroupTool selectionGroup = new WorkflowGroupTool("SELECTION", getString(R.string.workflow_group_tool_selection));

        // GRUPO WORKFLOW - EDIÇÃO
        WorkflowGroupTool mapEditGroup = new WorkflowGroupTool("EDIT", getString(R.string.workflow_group_tool_edit));

        // GRUPO WORKFLOW - ATRIBUTOS
        WorkflowGroupTool attributeGroup = new WorkflowGroupTool("ATTRIBUTE", getString(R.string.workflow_group_tool_attb));

        // GRUPO WORKFLOW - OPERAÇÕES GEOMÉTRICAS
        WorkflowGroupTool geometryGroup = new WorkflowGroupTool("GEOMETRY", getString(R.string.workflow_group_tool_geometry));

        // GRUPO WORKFLOW - SOLICITAÇÃO
        WorkflowGroupTool requestGroup = new WorkflowGroupTool("REQUEST", getString(R.string.workflow_group_tool_request));

        // GRUPO WORKFLOW - WORKFLOW
        WorkflowGroupTool workflowGroup = new WorkflowGroupTool("WORKFLOW", getString(R.string.workflow_group_tool_workflow));

        // Pesquisa
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool mapSearch = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SEARCH",
            getString(R.string.workflow_tool_search),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_search));
        // Each listener factory below returns a lambda that reads workflowToolInstance when
        // clicked, not when it is built.
        mapSearch.setOnClickListener(toolSearch_OnClick());

        // Seleção de feição por desenho
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool mapSelectByDrawing = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SELECT_BY_DRAWING",
                getString(R.string.workflow_tool_by_drawing),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_select_by_drawing));
        mapSelectByDrawing.setOnClickListener(toolSelectByDrawing_OnClick());

        // Edição de vértices
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool mapEditVertex = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("EDIT_VTX",
            getString(R.string.workflow_tool_vtx_edit),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_edit));
        mapEditVertex.setOnClickListener(toolEditVertex_OnClick());

        // Coleta automática de vértices
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool mapAutoCollect = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("AUTO_COLLECT",
            getString(R.string.workflow_tool_auto_collect),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_autocollect));
        mapAutoCollect.setOnClickListener(toolAutoCollect_OnClick());

        // Histórico de vértices da geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool mapHistory = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("HISTORY",
            getString(R.string.workflow_tool_history),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_history));
        mapHistory.setOnClickListener(toolHistory_OnClick());

        // Criar nova geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryNew = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("NEW_GEOMETRY",
                getString(R.string.workflow_tool_new_geometry),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_add));
        geometryNew.setOnClickListener(toolNewGeometry_OnClick());

        // Remover geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryDel = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("DELETE_GEOMETRY",
                getString(R.string.workflow_tool_delete_geometry),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_delete));
        geometryDel.setOnClickListener(toolDeleteGeometry_OnClick());

        // Copiar geometria selecionada
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryCopy = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("COPY_GEOMETRY",
                getString(R.string.workflow_tool_copy_geometry),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_copy));
        geometryCopy.setOnClickListener(toolCopyGeometry_OnClick());

        // Merge Geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryMerge = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("MERGE",
            getString(R.string.workflow_tool_merge),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_merge));
        geometryMerge.setOnClickListener(toolMerge_OnClick());

        // Split Geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometrySplit = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SPLIT",
            getString(R.string.workflow_tool_split),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_split));
        geometrySplit.setOnClickListener(toolSplit_OnClick());

        // Regroup Geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryRegroup = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("REGROUP",
            getString(R.string.workflow_tool_regroup),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_regroup));
        geometryRegroup.setOnClickListener(toolRegroup_OnClick());

        // Intersect Geometria
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool geometryIntersect = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("INTERSECT",
            getString(R.string.workflow_tool_intersect),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_intersect));
        geometryIntersect.setOnClickListener(toolIntersect_OnClick());

        // Abrir formulário de atributos para a feição selecionada
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool attributeEdit = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("EDIT_ATTRIBUTE",
            getString(R.string.workflow_tool_edit_attrb),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_edit_attributes));
        attributeEdit.setOnClickListener(toolAttEdit_OnClick());

        // Cópia de atributos da feição
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool attributeCopy = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("COPY_ATTRIBUTE",
            getString(R.string.workflow_tool_copy_attributes),
            ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_workflow_tool_copy));
        attributeCopy.setOnClickListener(toolCopyAttributes_OnClick());

        // Adicionar item em workflow
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool requestNew = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("NEW_ITEM",
                getString(R.string.workflow_tool_new_item),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_add));
        requestNew.setOnClickListener(toolNewItem_OnClick());

        // Remover item de workflow
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool requestDel = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("DELETE_ITEM",
                getString(R.string.workflow_tool_delete_item),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_delete));
        requestDel.setOnClickListener(toolDeleteItem_OnClick());

        // Salvar item de workflow atual (SEM FINALIZAR WORKFLOW)
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool requestSave = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SAVE_ITEM",
                getString(R.string.workflow_tool_save_item),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
        requestSave.setOnClickListener(toolSaveItem_OnClick());

        // Selecionar item de workflow atual
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool requestSelect = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SELECT_ITEM",
                getString(R.string.workflow_tool_select_item),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_view_earth));
        requestSelect.setOnClickListener(toolSelectItem_OnClick());

        // Salvar workflow atual
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool workflowSave = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("SAVE",
                getString(R.string.workflow_tool_save),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
        workflowSave.setOnClickListener(toolSave_OnClick());

        // Finalizar workflow atual
        br.evvotec.gisagri.models.WorkflowTools.WorkflowTool workflowFinish = new br.evvotec.gisagri.models.WorkflowTools.WorkflowTool("FINISH",
                getString(R.string.workflow_tool_finish),
                ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_exit));
        workflowFinish.setOnClickListener(toolFinish_OnClick());

        // FILTRO POR OPERAÇÃO DE ACORDO COM CONFIGURAÇÃO DO ITEM DE FLUXO
        switch (this.geometryOperation){
            // INSERT allows drawing but not operating on existing features. New geometry is
            // allowed when the item is multigeometry or the current request is still unmodified.
            // For example, a single-geometry item whose request was already modified gets the tool
            // disabled. Geometry copy needs a polygon type and no affected-area flag.
            case INSERT: {
                // Seleção de feição por desenho
                mapSelectByDrawing.setEnable(false);

                // OPERAÇÕES GEOMÉTRICAS
                geometryIntersect.setEnable(false);

                // Edição de vértices
                mapEditVertex.setEnable(true);

                // Criar nova geometria
                geometryNew.setEnable( workflowToolInstance.isMultigeometry() || !workflowToolInstance.currentWorkflowRequest.getWasModified());

                // Split Geometria
                geometrySplit.setEnable(false);

                // Merge Geometria
                geometryMerge.setEnable(false);

                // Regroup Geometria
                geometryRegroup.setEnable(false);

                // Histórico de vértices da geometria
                mapHistory.setEnable(false);

                // Coleta automática de vértices
                mapAutoCollect.setEnable(this.geometryType != WorkflowGeometryType.POINT);

                // Cópia de Geometria
                geometryCopy.setEnable(this.geometryType == WorkflowGeometryType.POLYGON && !workflowToolInstance.hasFlagAffectedArea());

                break;
            }
            // SELECT allows only selection by drawing, and only for multigeometry items. Every
            // edit and geometry operation is turned off.
            case SELECT: {
                // Seleção de feição por desenho
                mapSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());

                // Edição de vértices
                mapEditVertex.setEnable(false);

                // OPERAÇÕES GEOMÉTRICAS
                geometryIntersect.setEnable(false);

                // Criar nova geometria
                geometryNew.setEnable(false);

                // Coleta automática de vértices
                mapAutoCollect.setEnable(false);

                // Cópia de Geometria
                geometryCopy.setEnable(false);

                // Split Geometria
                geometrySplit.setEnable(false);

                // Merge Geometria
                geometryMerge.setEnable(false);

                // Regroup Geometria
                geometryRegroup.setEnable(false);
                break;
            }
            // UPDATE ties vertex editing and auto collect to a selected feature on the current
            // request. Auto collect additionally excludes POINT. Copy, merge, split and regroup
            // need POLYGON, and intersect accepts any type except POINT. New geometry is off.
            case UPDATE: {
                // Seleção de feição por desenho
                mapSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());

                // OPERAÇÕES GEOMÉTRICAS
                geometryIntersect.setEnable(this.geometryType != WorkflowGeometryType.POINT);

                // Edição de vértices
                mapEditVertex.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());

                // Criar nova geometria
                geometryNew.setEnable(false);

                // Cópia de Geometria
                geometryCopy.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Merge Geometria
                geometryMerge.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Split Geometria
                geometrySplit.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Regroup Geometria
                geometryRegroup.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Coleta automática de vértices
                mapAutoCollect.setEnable(this.geometryType != WorkflowGeometryType.POINT && workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());
                break;
            }
            // UPDATE_INSERT follows UPDATE, except that new geometry uses the INSERT rule and auto
            // collect needs only a non-POINT type, with no selected feature required.
            case UPDATE_INSERT: {
                // Seleção de feição por desenho
                mapSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());

                // OPERAÇÕES GEOMÉTRICAS
                geometryIntersect.setEnable(this.geometryType != WorkflowGeometryType.POINT);

                // Edição de vértices
                mapEditVertex.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());

                // Criar nova geometria
                geometryNew.setEnable( workflowToolInstance.isMultigeometry() || !workflowToolInstance.currentWorkflowRequest.getWasModified());

                // Cópia de Geometria
                geometryCopy.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Merge Geometria
                geometryMerge.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Split Geometria
                geometrySplit.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Regroup Geometria
                geometryRegroup.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Coleta automática de vértices
                mapAutoCollect.setEnable(this.geometryType != WorkflowGeometryType.POINT);
                break;
            }
            // AREA_SELECT turns off creation, vertex editing, auto collect, copy and merge. Split
            // and regroup need POLYGON, and intersect needs any type other than POINT.
            case AREA_SELECT: {
                // Seleção de feição por desenho
                mapSelectByDrawing.setEnable(workflowToolInstance.isMultigeometry());

                // Edição de vértices
                mapEditVertex.setEnable(false);

                // OPERAÇÕES GEOMÉTRICAS
                geometryIntersect.setEnable(this.geometryType != WorkflowGeometryType.POINT);

                // Criar nova geometria
                geometryNew.setEnable(false);

                // Coleta automática de vértices
                mapAutoCollect.setEnable(false);

                // Cópia de Geometria
                geometryCopy.setEnable(false);

                // Split Geometria
                geometrySplit.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);

                // Merge Geometria
                geometryMerge.setEnable(false);

                // Regroup Geometria
                geometryRegroup.setEnable(this.geometryType == WorkflowGeometryType.POLYGON);
                break;
            }
        }

        // FILTRO POR REGRAS DE NEGÓCIO DA SOLICITAÇÃO DE CAMPO E ITEM DE WORKFLOW

        // Filtro de multi-geometria: falso quando o item multi-geometria
        // já possui duas ou mais geometrias

        boolean geometrweOveloadFilter = true;

        // The filter below gates both new item and select item. Starting from true, it turns false
        // when a multigeometry item already holds two or more geometries. For example, with a
        // multigeometry item and 2 geometries, new item and select item are both disabled. New
        // item also requires a modified request and no affected-area flag. Select item requires
        // more than one request in the list. Delete item requires more than one request and no
        // affected area.
        if(workflowToolInstance.isMultigeometry() && workflowToolInstance.currentWorkflowRequest.getWorkflowRequestGeometries().size() >= 2) {
            geometrweOveloadFilter = false;
        }
        // Checked after the geometry count, so it wins. When the affected-area flag is set but no
        // affected area exists yet, the filter is forced back to true whatever the count.
        if (workflowToolInstance.hasFlagAffectedArea() && !workflowToolInstance.hasAffectedArea()) {
            geometrweOveloadFilter = true;
        }

        // NOVO ITEM
        requestNew.setEnable(workflowToolInstance.currentWorkflowRequest.getWasModified() &&
                !workflowToolInstance.hasFlagAffectedArea() &&
                geometrweOveloadFilter);

        // SELECIONAR ITEM
        requestSelect.setEnable(workflowToolInstance.listWorkflowRequest.size() > 1 &&
                geometrweOveloadFilter);

        // EXCLUIR ITEM
        requestDel.setEnable(!(workflowToolInstance.listWorkflowRequest.size() <= 1) &&
                !workflowToolInstance.hasAffectedArea());

        // EDITAR ATRIBUTOS
        attributeEdit.setEnable(workflowToolInstance.currentWorkflowRequest.hasSelectedFeature());

        // COPIAR ATRIBUTOS
        attributeCopy.setEnable(!(this.geometryOperation == WorkflowGeometryOperation.SELECT) &&
                workflowToolInstance.currentWorkflowRequest.hasSelectedFeature() &&
                !workflowToolInstance.hasFlagAffectedArea()
        );

        // HISTÓRICO
        mapHistory.setEnable(false);

        // Verificar se existem alterações pendentes do fluxo atual
        if (!workflowToolInstance.currentWorkflowRequest.hasPendingChanges()) {
            // With no pending changes on the current request, the save-item entry switches to the
            // saved label and check icon and is disabled.
            requestSave.setName(getString(R.string.workflow_tool_saved_item));
            requestSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check));
            requestSave.setEnable(false);
        } else {
            requestSave.setName(getString(R.string.workflow_tool_save_item));
            requestSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
            // Inside this branch hasPendingChanges is already true, so the result depends only on
            // there being no affected area.
            requestSave.setEnable(workflowToolInstance.currentWorkflowRequest.hasPendingChanges() && !workflowToolInstance.hasAffectedArea());
        }

        // Configurar menu principal quando operacao é de area afetada
        if (workflowToolInstance.hasFlagAffectedArea() && workflowToolInstance.currentWorkflowRequest.getCdWorkflowItemEdicao() > 0) {
            // Runs after the operation switch, so it overrides that switch's result. An
            // affected-area operation tied to an edit item with code above 0 loses vertex editing
            // and auto collect.
            mapEditVertex.setEnable(false);
            mapAutoCollect.setEnable(false);
        }

        // Starts true so that an empty request list leaves the workflow-save entry in its saved,
        // disabled state.
        boolean hasSavedAll = true;

        // Verificar se ainda existem itens pendentes da solicitação
        for(WorkflowRequest workflowRequest : workflowToolInstance.listWorkflowRequest) {
            // The loop stops at the first request with pending changes, after setting the entry to
            // the save label and icon and enabling it. The remaining requests are not examined.
            if(workflowRequest.hasPendingChanges()) {
                hasSavedAll = false;

                workflowSave.setName(getString(R.string.workflow_tool_save));
                workflowSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_save));
                workflowSave.setEnable(true);
                break;
            }
        }

        // Nenhum item pendente
        if (hasSavedAll) {
            // Reached only when no request had pending changes.
            workflowSave.setName(getString(R.string.workflow_tool_saved));
            workflowSave.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check));
            workflowSave.setEnable(false);
        }

        // Adicionar ferramentas ao grupo principal
        mapGroup.addTool(mapSearch);

        // Adicionar ferramentas de seleção, edição e geometria
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            // Without the affected-area flag, each tool listed here is added whether or not it is
            // enabled, so disabled tools still appear in the list.
            selectionGroup.addTool(mapSelectByDrawing);
            mapEditGroup.addTool(mapEditVertex);
            mapEditGroup.addTool(mapAutoCollect);
            mapEditGroup.addTool(mapHistory);
            geometryGroup.addTool(geometryNew);
            geometryGroup.addTool(geometryCopy);
            geometryGroup.addTool(geometryMerge);
            geometryGroup.addTool(geometrySplit);
            geometryGroup.addTool(geometryRegroup);
            geometryGroup.addTool(geometryIntersect);
        } else if (workflowToolInstance.hasFlagAffectedArea() && workflowToolInstance.getGraphicsLayerCurrentEdit().getGraphics().isEmpty()) {
            // With the flag, only vertex editing and auto collect are listed, and only while the
            // host's current edit graphics layer has no graphics. Otherwise the selection, edit
            // and geometry groups stay empty and are dropped below.
            mapEditGroup.addTool(mapEditVertex);
            mapEditGroup.addTool(mapAutoCollect);
        }

        // Attribute editing is always listed. Its enabled flag follows whether the current request
        // has a selected feature.
        attributeGroup.addTool(attributeEdit);

        // Adicionar ferramentas da operação de atributos
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            attributeGroup.addTool(attributeCopy);
        }

        // Adicionar ferramentas da operação de requisições
        if (!workflowToolInstance.hasFlagAffectedArea()) {
            // The affected-area flag and hasAffectedArea are checked separately. New item depends
            // on the flag, while delete, save and select item depend on an affected area actually
            // existing.
            requestGroup.addTool(requestNew);
        }

        if (!workflowToolInstance.hasAffectedArea()) {
            requestGroup.addTool(requestDel);
            requestGroup.addTool(requestSave);
            requestGroup.addTool(requestSelect);
        }

        // Workflow save and finish are always listed, so the workflow group is always shown.
        workflowGroup.addTool(workflowSave);
        workflowGroup.addTool(workflowFinish);

        // Adicionar ferramentas com conteúdo a lista global de workflow
        if (mapGroup.getTools() != null && !mapGroup.getTools().isEmpty())
            groupTools.add(mapGroup);

        // Groups are appended in a fixed order: map, selection, edit, attribute, geometry,
        // request, workflow. A group with no tools is skipped, so the panel shows no empty
        // headers. The map group always holds search, so it always appears first.
        if (selectionGroup.getTools() != null && !selectionGroup.getTools().isEmpty())
            groupTools.add(selectionGroup);

        if (mapEditGroup.getTools() != null && !mapEditGroup.getTools().isEmpty())
            groupTools.add(mapEditGroup);

        if (attributeGroup.getTools() != null && !attributeGroup.getTools().isEmpty())
            groupTools.add(attributeGroup);

        if (geometryGroup.getTools() != null && !geometryGroup.getTools().isEmpty())
            groupTools.add(geometryGroup);

        if (requestGroup.getTools() != null && !requestGroup.getTools().isEmpty())
            groupTools.add(requestGroup);

        if (workflowGroup.getTools() != null && !workflowGroup.getTools().isEmpty())
            groupTools.add(workflowGroup);
    }

    /**
     * Definicao de cliques de ferramentas do widget de fluxo
     */

    private View.OnClickListener toolSearch_OnClick() {
        // Like the other factories below, it forwards the click to the host method of the same
        // name.
        return view -> {
            workflowToolInstance.toolSearch_OnClick();
        };
    }

    private View.OnClickListener toolDeleteGeometry_OnClick() {
        return view -> {
            workflowToolInstance.toolDeleteGeometry_OnClick();
        };
    }

    private View.OnClickListener toolSelectByDrawing_OnClick() {
        return view -> {
            workflowToolInstance.toolSelectByDrawing_OnClick();
        };
    }

    private View.OnClickListener toolIntersect_OnClick() {
        return view -> {
            workflowToolInstance.toolIntersect_OnClick();
        };
    }

    private View.OnClickListener toolSelectItem_OnClick() {
        return view -> {
            workflowToolInstance.toolSelectItem_OnClick();
        };
    }

    private View.OnClickListener toolNewGeometry_OnClick() {
        return view -> {
            workflowToolInstance.toolNewGeometry_OnClick();
        };
    }

    private View.OnClickListener toolNewItem_OnClick() {
        return view -> {
            workflowToolInstance.toolNewItem_OnClick();
        };
    }

    private View.OnClickListener toolDeleteItem_OnClick() {
        return view -> {
            workflowToolInstance.toolDeleteItem_OnClick();
        };
    }

    private View.OnClickListener toolEditVertex_OnClick() {
        return view -> {
            workflowToolInstance.toolEditVertex_OnClick();
        };
    }

    private View.OnClickListener toolAutoCollect_OnClick() {
        return view -> {
            workflowToolInstance.toolAutoCollect_OnClick();
        };
    }

    private View.OnClickListener toolHistory_OnClick() {
        return view -> {
            workflowToolInstance.toolHistory_OnClick();
        };
    }

    private View.OnClickListener toolCopyGeometry_OnClick() {
        return view -> {
            workflowToolInstance.toolCopyGeometry_OnClick();
        };
    }

    private View.OnClickListener toolMerge_OnClick() {
        return view -> {
            workflowToolInstance.toolMerge_OnClick();
        };
    }

    private View.OnClickListener toolSplit_OnClick() {
        return view -> {
            workflowToolInstance.toolSplit_OnClick();
        };
    }

    private View.OnClickListener toolRegroup_OnClick() {
        return view -> {
            workflowToolInstance.toolRegroup_OnClick();
        };
    }

    private View.OnClickListener toolAttEdit_OnClick() {
        return view -> {
            // The dialog cannot be cancelled and spins without progress. It is handed to the
            // current request's attribute fragment through setLoadingDynamicForm before it is
            // shown.
            final ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.gisagri_share_loading));

            workflowToolInstance.currentWorkflowRequest.getAttributeFragment().setLoadingDynamicForm(progressDialog);
            progressDialog.show();

            // The no-argument Handler is bound to the calling thread's looper, here the UI thread.
            // Posting the host call 100 ms later, instead of calling it directly, returns control
            // to the looper first so the dialog can be drawn before the attribute form work
            // starts.
            final Handler handler = new Handler();
            final Runnable runnableCode = () -> {
                workflowToolInstance.toolEditAttributes_OnClick();
            };
            handler.postDelayed(runnableCode, 100L);
        };
    }

    private View.OnClickListener toolCopyAttributes_OnClick() {
        return view -> {
            workflowToolInstance.toolCopyAttributes_OnClick();
        };
    }

    private View.OnClickListener toolSave_OnClick() {
        return view -> {
            workflowToolInstance.toolSave_OnClick();
        };
    }

    private View.OnClickListener toolFinish_OnClick() {
        return view -> {
            workflowToolInstance.toolFinish_OnClick();
        };
    }

    private View.OnClickListener toolSaveItem_OnClick() {
        return view -> {
            workflowToolInstance.toolSaveItem_OnClick();
        };
    }

    /**
     * Forwards the uri only when the attached context implements OnFragmentInteractionListener.
     * Otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement the interface leaves mListener null, which
        // onButtonPressed tolerates.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the field on detach drops the reference to the context the fragment was
        // attached to.
        mListener = null;
    }

    /**
     * Inner class, so each instance holds a reference to the enclosing fragment.
     */
    private class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        private GridSpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Left, right and bottom are fixed at zero, so only the top offset varies between
            // rows.
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;

            // Add top margin only for the first item
            if (parent.getChildLayoutPosition(view) == 0) {
                // Only the view at layout position 0 gets the top offset. For example, with a
                // dimension of 16 px, the first group is pushed 16 px down and every later group
                // gets 0.
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
        }
    }

    /**
     * Implemented by the hosting context and picked up in onAttach. Its only caller here is
     * onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
