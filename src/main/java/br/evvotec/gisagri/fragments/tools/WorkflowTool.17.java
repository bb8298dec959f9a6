package br.evvotec.gisagri.fragments.tools;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.GeoPoint;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowRequest;
import br.evvotec.gisagri.models.Workflow.WorkflowRequestGeometry;
import br.evvotec.gisagri.models.WorkflowTools.ToolEnum;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkflowTool extends FragmentTool {

    public WorkflowRequestGeometry currentWorkflowRequestGeometry;

    public WorkflowRequest currentWorkflowRequest;

    private GraphicsOverlay graphicsLayerAllItemPaths;

    public WorkflowProcessDefinition workflowProcessDefinition;
    public List<WorkflowRequest> listWorkflowRequest;
    public List<WorkflowRequest> listWorkflowRequestInactive;
    public int currentWorkflowRequestPosition = -1;

    private GraphicsOverlay graphicsLayerCurrentEdit;
    private GraphicsOverlay graphicsLayerExtra;

    private Toolbar toolbar;
    private FloatingActionButton fabTools;

    private ToolEnum selectedTool;

    private MapView mapView;

    private WorkflowEdicao workflowEdicao;
    private WorkflowGeometryType geometryType;
    public String workflowEdicaoNome;

    private SearchTool searchTool;
    public boolean isSearchToolVisible = false;

    /**
     * Three cases. Single geometry with a selected feature: the current geometry is reset and both
     * edit overlays are cleared. Multigeometry with a selected feature: a new geometry part is
     * started and the existing parts are redrawn. Otherwise: the geometry is reset but the
     * overlays are kept.
     */
    private void newGeometry(Point point) {
        if (!isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());
            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
            graphicsLayerCurrentEdit.getGraphics().clear();
            graphicsLayerExtra.getGraphics().clear();
        } else if (isMultigeometry() && currentWorkflowRequest.hasSelectedFeature()) {
            newWorkflowRequestGeometry();
            printGeometries();
        } else {
            currentWorkflowRequestGeometry.setGeoPoints(new ArrayList<>());
            currentWorkflowRequestGeometry.getGeoPoints().add(new GeoPoint());

            currentWorkflowRequestGeometry.setCurrentGeometry(null);
            currentWorkflowRequestGeometry.setGeometryList(new ArrayList<>());
            currentWorkflowRequestGeometry.setGeometryOrigin(new ArrayList<>());
        }
        // In every case the saved state is cleared to one empty point, and vertex editing then
        // starts at point. The toolbar passes null.
        currentWorkflowRequestGeometry.setNewGeo(true);
        currentWorkflowRequest.setSavedGeometry(null);
        currentWorkflowRequest.setSavedPoints(new ArrayList<>());
        currentWorkflowRequest.getSavedPoints().add(new GeoPoint());
        toolEditVertex_OnClick(point);
    }

    /**
     * Hides the workflow tools, the FAB and the toolbar while searching. toolSearch_OnClose
     * restores the FAB and the toolbar.
     */
    public void toolSearch_OnClick() {
        selectedTool = ToolEnum.SEARCH;
        hideWorkflowTools();
        fabTools.hide();
        toolbar.setVisibility(View.GONE);
        showSearchTool();
    }

    public void toolSearch_OnClose() {
        selectedTool = ToolEnum.NONE;
        fabTools.show();
        toolbar.setVisibility(View.VISIBLE);
        hideSearchTool();
    }


    public void showSearchTool() {
        // The guard keeps a second SearchTool from being added while one is shown.
        if (!isSearchToolVisible) {
            MapActivity activity = (MapActivity) getActivity();
            mapView.getGraphicsOverlays().remove(activity.getPointGraphicsLayer());
            mapView.getGraphicsOverlays().remove(activity.getPointGraphicsLayer());

            searchTool = SearchTool.newInstance(activity.getCurrentMap(), mapView, activity.getPointGraphicsLayer());
            searchTool.backOnClick = searchBackOnClick;
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_up_msg, 0);
            ft.add(R.id.parent_map, searchTool);
            ft.commit();
            isSearchToolVisible = true;
        }
    }

    private View.OnClickListener searchBackOnClick;

    /**
     * The point graphics and the visibility flag are reset even when no SearchTool was ever added.
     */
    public void hideSearchTool() {
        ((MapActivity) getActivity()).getPointGraphicsLayer().getGraphics().clear();

        isSearchToolVisible = false;
        if (searchTool == null) {
            return;
        }

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        ft.remove(searchTool);
        ft.commit();
        searchTool = null;
    }


    public void toolNewGeometry_OnClick() {
        newGeometry(null);
    }

    public void toolSelectItem_OnClick() {
        selectTool(ToolEnum.SELECT_ITEM);
        graphicsLayerExtra.getGraphics().clear();
        graphicsLayerCurrentEdit.getGraphics().clear();
        graphicsLayerAllItemPaths.getGraphics().clear();
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            for (WorkflowRequestGeometry workflowRequestGeometry : workflowRequest.getWorkflowRequestGeometries()) {
                // With the affected-area flag, index 0 of each request's geometries is not drawn.
                // Only active requests are drawn.
                if (hasFlagAffectedArea() && workflowRequest.getWorkflowRequestGeometries().indexOf(workflowRequestGeometry) == 0) {
                    continue;
                }
                if (workflowRequestGeometry.getGeometryList() != null) {
                    for (Geometry geo : workflowRequestGeometry.getGeometryList()) {
                        // Point workflows use the vertex symbol; the other geometry types use the
                        // outline symbol.
                        if (geometryType == WorkflowGeometryType.POINT) {
                            graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geo, getOuterVertexSymbol()));
                        } else {
                            graphicsLayerAllItemPaths.getGraphics().add(new Graphic(geo, getOuterSymbol()));
                        }
                    }
                }
            }
        }
    }

    public void toolSaveItem_OnClick() {
        // A single-item save recurses the same way after collapsing a multigeometry. It requires
        // currentWorkflowRequestPosition to hold a valid index, because List.set throws for -1.
        if (validate(currentWorkflowRequest)) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSaveItem_OnClick();
                return;
            }

            saveWorkflowEdicao(false);
            saveWorkflowItemEdicao(currentWorkflowRequest, currentWorkflowRequestPosition, true);
            hideWorkflowTools();
            setItensBox();
        }
    }


    /**
     * The first geometry with a non-empty list decides the outcome. Each geometry list must be
     * non-null here. If every list is empty, the missing-geometry dialog is shown.
     */
    private boolean validate(WorkflowRequest workflowRequest) {
        if(!workflowRequest.getWasModified()){
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.error_workflow_save_no_change));
            deselectTool();
            hideWorkflowTools();
            return false;
        }
        for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
            if (wrg.getGeometryList().size() > 0) {
                refreshGISAttributes(workflowRequest);
                workflowRequest.getAttributeFragment().setFlags(false, false);
                if (workflowRequest.getAttributeFragment() == null || workflowRequest.getAttributeFragment().hasFormError()) {
                    DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                            getString(R.string.error_workflow_save_no_attributes));
                    deselectTool();
                    return false;
                }
                return true;
            }
        }

        DialogUtils.showAlertDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.error_workflow_save_no_geometry));
        deselectTool();
        hideWorkflowTools();
        return false;
    }

    /**
     * Stops at the first invalid request. That request's own dialog has already been shown.
     */
    private boolean validate() {
        for (WorkflowRequest workflowRequest : listWorkflowRequest) {
            if (!validate(workflowRequest)){
                return false;
            }
        }
        return true;

    }

    /**
     * Validates every request before saving. A multigeometry with more than one part is collapsed
     * first and then re-checked recursively. The recursion ends only once the part count drops to
     * one or less, or validation fails.
     */
    private void validateSaveAndExit(boolean showDialogConfirm) {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                validateSaveAndExit(showDialogConfirm);
            }
            else if(showDialogConfirm){
                showSaveWorkflowConfirm(false);
            }
            else {
                saveWorkflow(true);
            }
        }
    }

    public void toolFinish_OnClick() {
        validateSaveAndExit(true);
    }

    public void toolSave_OnClick() {
        if (validate()) {
            if (isMultigeometry() && currentWorkflowRequest.getWorkflowRequestGeometries().size() > 1 && !hasFlagAffectedArea()) {
                finishCollectMultigeometry();
                toolSave_OnClick();
            } else {
                saveWorkflow(false);
            }
        }
    }

    private void showSaveWorkflowConfirm(boolean canDiscard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View dlgView = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_workflow, null);
        builder.setView(dlgView);

        EditText txtWFName = dlgView.findViewById(R.id.dlg_save_workflow_input_name);
        txtWFName.setText(workflowEdicaoNome);

        TextView lblWFType = dlgView.findViewById(R.id.dlg_save_workflow_text_type);
        lblWFType.setText(workflowProcessDefinition.getName());

        builder.setCancelable(true);
        AlertDialog dlg = builder.show();

        Button btnCancel = dlgView.findViewById(R.id.dlg_save_workflow_btn_cancel);
        if (canDiscard) {
            btnCancel.setText(R.string.label_workflow_dlg_btn_discard);
        }

        Button btnSave = dlgView.findViewById(R.id.dlg_save_workflow_btn_save);

        // With canDiscard, cancel becomes discard and also closes the fragment without saving.
        btnCancel.setOnClickListener(view -> {
            dlg.dismiss();
            if (canDiscard) {
                finishFragment();
            }
        });

        // An empty name leaves the dialog open. After a save, validateSaveAndExit is re-entered
        // with false so that this dialog does not open again.
        btnSave.setOnClickListener(view -> {
            if (txtWFName.getText() == null || "".equals(txtWFName.getText().toString())) {
                return;
            }
            workflowEdicaoNome = txtWFName.getText().toString();
            dlg.dismiss();
            validateSaveAndExit(false);
        });
    }

    /**
     * With an affected area, the preparation runs off the UI thread first. The result is
     * re-validated on the UI thread, and the save task starts only if it passes. The catch covers
     * only the synchronous setup, not failures inside either task.
     */
    private void saveWorkflow(boolean canExit) {
        try {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);

            ProgressDialog progressDlg = new ProgressDialog(getContext());
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);

            boolean[] canContinue = new boolean[1];
            AsyncTask<Void, Void, Void> saveWorkflow = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    progressDlg.setMessage(getString(R.string.workflow_msg_saving));
                    progressDlg.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    saveWorkflowEdicao(true);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    progressDlg.dismiss();
                    callSuccessDialog(canExit);
                }
            };

            if (hasAffectedArea()) {
                AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.setMessage(getString(R.string.workflow_msg_loading_request));
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        prepareAffectedAreaSave();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        canContinue[0] = validate();
                        if (!canExit) {
                            // When staying in the tool, the selected item's path is redrawn after
                            // preparation.
                            changeSelectedItemPath();
                        }
                        if (canContinue[0]) {
                            saveWorkflow.execute();
                        }
                        progressDialog.dismiss();
                    }
                };

                task.execute();
            } else {
                saveWorkflow.execute();
            }
        } catch (Exception e) {
            DialogUtils.showErrorDialog(getContext(),
                    getString(R.string.workflow_tool_title),
                    getString(R.string.workflow_tool_save_error));
            ExceptionManager.writeLog(this.getClass().getName(), "saveWorkflow", e);
        }
    }

    /**
     * isFinish closes the fragment; otherwise only the dialog is dismissed.
     */
    private void callSuccessDialog(boolean isFinish) {
        DialogUtils.showSuccessDialog(getContext(), getString(R.string.workflow_tool_title),
                getString(R.string.workflow_tool_save_success_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideWorkflowTools();
                        deselectTool();
                        if (isFinish) {
                            finishFragment();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private static boolean isDraft = false;
    private static String taskKey;

    /**
     * Persists the edition header and, when cascade is set, every active and inactive request.
     * isDraft and taskKey are static, so they are shared by every instance of this tool. The first
     * save of any instance flips isDraft to true, and later saves then update rows instead of
     * copying them.
     */
    private void saveWorkflowEdicao(boolean cascade) {
        Date date = new Date(System.currentTimeMillis());

        if (workflowEdicao == null) {
            String key = workflowProcessDefinition.getKey();
            workflowEdicao = new WorkflowEdicao(0, workflowProcessDefinition.getId(),
                    workflowProcessDefinition.getVersion(), key,
                    GISagriApplication.getLoggedUser().getCdUsuario(),
                    workflowEdicaoNome,
                    "OPENED", date, "A", null, null, workflowProcessDefinition.getName());
            workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false, false));
        } else {
            // For a loaded edition (taskKey set and not "Start") that has not yet been saved as a
            // draft, the existing record is disabled and re-inserted as a new row: id 0, status
            // OPENED, the current user, and the new date.
            if (workflowEdicao != null && taskKey != null && !taskKey.equalsIgnoreCase("Start") && !isDraft) {
                Database.TABLE_GIS_WORKFLOW_EDICAO.disableWorkflowEdicao(workflowEdicao, null);

                if (workflowEdicaoNome != null && !workflowEdicaoNome.equals("")) {
                    workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
                }
                workflowEdicao.setCdWorkflowEdicao(0);
                workflowEdicao.setDataAtz(date);
                workflowEdicao.setStatus("OPENED");
                workflowEdicao.setCdUsuario(GISagriApplication.getLoggedUser().getCdUsuario());
                workflowEdicao.setCdWorkflowEdicao(Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(workflowEdicao, null, false, false));
            }
            else{
                if (workflowEdicaoNome != null && !workflowEdicaoNome.equals("")) {
                    workflowEdicao.setDcrWorkflowEdicao(workflowEdicaoNome);
                }
                workflowEdicao.setDataAtz(date);
                Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicao(workflowEdicao, null);
            }
        }
        // Items are cascaded only when the header has a valid id, so a failed insert that returns
        // -1 saves no items.
        if (cascade && (workflowEdicao.getCdWorkflowEdicao() > -1)) {
            int i = 0;
            for (WorkflowRequest wf : listWorkflowRequest) {
                saveWorkflowItemEdicao(wf, i, false);
                i++;
            }
            // After cascading, the last active request becomes current. This throws if
            // listWorkflowRequest is empty.
            currentWorkflowRequest = listWorkflowRequest.get(listWorkflowRequest.size() - 1);
            i = 0;
            // Inactive requests are saved with indexes into listWorkflowRequestInactive, which
            // matches where saveWorkflowItemEdicao writes them back.
            for (WorkflowRequest wf : listWorkflowRequestInactive) {
                saveWorkflowItemEdicao(wf, i, false);
                i++;
            }
        }
        if (!isDraft) {
            isDraft = true;
        }
    }

    /**
     * requestIndex must be the request's position in the list that matches its ativo flag. "S" is
     * written back into listWorkflowRequest and anything else into listWorkflowRequestInactive.
     */
    private void saveWorkflowItemEdicao(WorkflowRequest workflowRequest, int requestIndex, boolean cascade) {
        Date date = new Date(System.currentTimeMillis());
        long cdItemEdicao;
        WorkflowItemEdicao itemEdicao = null;

        // Draft path: the item already has a row, so its geometries, active flag and answers are
        // written against the existing id.
        if (workflowRequest.getCdWorkflowItemEdicao() > -1 && isDraft) {
            itemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                saveWorkflowGeometria(workflowRequest, wrg, itemEdicao.getCdWorkflowItemEdicao());
            }
            itemEdicao.setAtivo(workflowRequest.getAtivo());
            itemEdicao.setGeometriaJsonList(null);
            itemEdicao.setDataAtz(date);
            Database.TABLE_WORKFLOW_ITEM_EDICAO.updateWorkflowItemEdicao(itemEdicao);
            saveWorkflowResposta(workflowRequest.getAttributeFragment(), workflowRequest.getCdWorkflowItemEdicao());
        } else if (workflowRequest.getCdWorkflowItemEdicao() > 0 && !taskKey.equalsIgnoreCase("Start") && !isDraft) {
            itemEdicao = Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.getWorkflowItemEdicao(workflowRequest.getCdWorkflowItemEdicao());
            Database.TABLE_GIS_WORKFLOW_ITEM_EDICAO.disableWorkflowItemEdicao(itemEdicao);
            itemEdicao.setCdWorkflowItemEdicao(0);
            itemEdicao.setCdWorkflowEdicao(workflowEdicao.getCdWorkflowEdicao());
            itemEdicao.setDataAtz(date);
            itemEdicao.setEstReg("A");
            itemEdicao.setAtivo(workflowRequest.getAtivo());
            cdItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, false);
            if (cdItemEdicao > -1) {
                workflowEdicao.getWorkflowItemEdicaoList().get(0).setCdWorkflowItemEdicao(cdItemEdicao);
                workflowRequest.setCdWorkflowItemEdicao(cdItemEdicao);
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wrg, cdItemEdicao);
                }
                // Inactive requests whose attributes were never saved have them refreshed first,
                // so answers are still written for them.
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdItemEdicao);
            }
        } else {
            itemEdicao = new WorkflowItemEdicao(
                    0, workflowEdicao.getCdWorkflowEdicao(),
                    "", "", "", "",
                    date, "A", workflowRequest.getAtivo(), "",
                    "", "Start", null, null);
            cdItemEdicao = Database.TABLE_WORKFLOW_ITEM_EDICAO.insertWorkflowItemEdicao(itemEdicao, false);
            if (cdItemEdicao > -1) {
                workflowRequest.setCdWorkflowItemEdicao(cdItemEdicao);
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    saveWorkflowGeometria(workflowRequest, wrg, cdItemEdicao);
                }
                if (workflowRequest.getAtivo().equals("N") && !workflowRequest.savedAttributes()) {
                    refreshGISAttributes(workflowRequest);
                }
                saveWorkflowResposta(workflowRequest.getAttributeFragment(), cdItemEdicao);
            }
        }

        // These flags are set even when the insert returned -1 and nothing was persisted.
        workflowRequest.setIsNewRequest(false);
        workflowRequest.setPendingChanges(false);
        workflowRequest.setSavedAttributes(true);
        workflowRequest.setHasSelectedFeature(true);


        if (workflowRequest.getAtivo().equals("S")) {
            listWorkflowRequest.set(requestIndex, workflowRequest);
            // Only the single-item save passes cascade=true. The full cascade from
            // saveWorkflowEdicao passes false and saves the inactive list itself.
            if (cascade) {
                // Inactive requests sharing a geometry origin with this request are saved as well
                List<String> selectedFeatures = new ArrayList<>();
                for (WorkflowRequestGeometry wrg : workflowRequest.getWorkflowRequestGeometries()) {
                    selectedFeatures.addAll(wrg.getGeometryOrigin());
                }

                for (WorkflowRequest r : listWorkflowRequestInactive) {
                    // skip stops scanning an inactive request after its first matching origin, so
                    // each one is saved at most once.
                    boolean skip = false;
                    for (WorkflowRequestGeometry wrg : r.getWorkflowRequestGeometries()) {
                        if (skip) {
                            break;
                        }
                        for (String origin : wrg.getGeometryOrigin()) {
                            if (selectedFeatures.contains(origin)) {
                                saveWorkflowItemEdicao(r, listWorkflowRequestInactive.indexOf(r), false);
                                skip = true;
                                break;
                            }
                        }
                    }
                }
            }

        } else {
            listWorkflowRequestInactive.set(requestIndex, workflowRequest);
        }

        if (!isDraft) {
            isDraft = true;
        }
    }

}
