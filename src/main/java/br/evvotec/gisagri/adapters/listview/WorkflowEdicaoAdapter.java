/*
 * Shows workflow edits as cards in a RecyclerView, or a single placeholder card when the list is
 * null or empty; CheckTools.hasWorkflowTool() picks which of two placeholder layouts is used. Each
 * card's icon, status label, colour strip, checkbox and expand button are driven by the edit's
 * status string. Synchronised edits get a nested WorkflowEdicaoListItemAdapter whose items are
 * loaded only when the card is first expanded. Ticking the checkbox flips the edit between CLOSED
 * and OPENED on the shared list object and writes the new status to the database table at once.
 * Callers can remove rows by position, and the placeholder comes back when the last row goes.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.Workflow.WorkflowItemEdicaoDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowItemViewObject;
import br.evvotec.gisagri.models.Workflow.WorkflowViewObject;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.List;

public class WorkflowEdicaoAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List<WorkflowViewObject> workflowEdicaoList;
    /**
     * Differs from the default view type 0 that super.getItemViewType returns, so the placeholder
     * and card types never clash.
     */
    private static final int EMPTY_VIEW = 10;

    public WorkflowEdicaoAdapter(Context context, List<WorkflowViewObject> workflowEdicaoList) {
        this.context = context;
        this.workflowEdicaoList = workflowEdicaoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both placeholder holders carry no data; only the inflated layout differs, chosen on each
        // creation by hasWorkflowTool().
        if (viewType == EMPTY_VIEW) {
            if(CheckTools.hasWorkflowTool())
                return new WorkflowEdicaoEmptyViewHolder(parent);
            else
                return new OcorrenciaEdicaoEmptyViewHolder(parent);
        } else {
            return new WorkflowEdicaoViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof WorkflowEdicaoViewHolder) {
            final WorkflowEdicaoViewHolder viewHolder = (WorkflowEdicaoViewHolder) holder;
            // Reached only with a non-empty list, because an empty list yields EMPTY_VIEW and a
            // placeholder holder that the instanceof test above skips.
            final WorkflowViewObject workflowEdicao = workflowEdicaoList.get(position);
            // A missing task key or a key equal to "Start" in any case counts as a new edit and
            // gets the new icon.
            if(isEdicaoNovo(workflowEdicao)){
                viewHolder.workflowIconStatus.setImageResource(R.drawable.ic_new);
            }else{
                viewHolder.workflowIconStatus.setImageResource(R.drawable.ic_task);
            }
            viewHolder.workflowEdicaoVersion.setText(String.valueOf(workflowEdicao.getVersao()));
            viewHolder.workflowEdicaoName.setText(workflowEdicao.getNome());
            // Exactly 1 uses the singular label; every other count, including 0, uses the plural
            // one, so 3 becomes label_qtd_items formatted with 3.
            viewHolder.workflowEdicaoQtd.setText(workflowEdicao.getQuantidadeItem() == 1 ?
                String.format(this.context.getString(R.string.label_qtd_item), workflowEdicao.getQuantidadeItem()) :
                String.format(this.context.getString(R.string.label_qtd_items), workflowEdicao.getQuantidadeItem()));

            // Both formats follow the device's locale and its 12/24-hour setting; a null date
            // leaves the text blank so a recycled holder drops the old date.
            java.text.DateFormat longDate_format = android.text.format.DateFormat.getDateFormat(context);
            java.text.DateFormat longTime_format = android.text.format.DateFormat.getTimeFormat(context);

            String workflowDate = workflowEdicao.getData() != null ? longDate_format.format(workflowEdicao.getData()) + " " + longTime_format.format(workflowEdicao.getData()) : "";
            viewHolder.workflowEdicaoDate.setText(workflowDate);

            String workflowStatus = "";
            String workflowTipo = workflowEdicao.getTipo();

            // Defaults are unchecked and disabled; SUSPENDED and unknown statuses keep them, so
            // their checkbox cannot be clicked.
            boolean workflowEdicaoState = false;
            boolean workflowEdicaoEnabled = false;
            // The colour is set from the status first; the CLOSED-with-error and default branches
            // below paint over it.
            setLabelColor(workflowEdicao.getStatus(), viewHolder.workflowEdicaoStatusColor);
            // A recycled holder may still show an earlier row's error and faded checkbox; only the
            // branches below that need them set them again.
            viewHolder.workflowEdicaoError.setVisibility(View.GONE);
            viewHolder.workflowEdicaoItemError.setVisibility(View.GONE);
            viewHolder.workflowEdicaoSwitch.setAlpha(1);

            switch (workflowEdicao.getStatus()) {
                case "OPENED":
                    workflowStatus = this.context.getString(R.string.evt_edi_aberto);
                    viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                    viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                    workflowEdicaoEnabled = true;
                    break;
                case "SUSPENDED":
                    workflowStatus = this.context.getString(R.string.evt_edi_suspenso);
                    viewHolder.workflowEdicaoSwitch.setAlpha((float) 0.3);
                    viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                    viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                    break;
                case "SYNCRONIZED":
                    // Starts true, so an edit with no items, or a lookup that fails before any
                    // item is checked, is shown as concluded. One item whose ended flag reads
                    // "false" or whose suspended flag reads "true" (any case) makes it only
                    // synchronised.
                    boolean isEnded = true;
                    try {
                        List<WorkflowItemViewObject> list = new WorkflowItemEdicaoDAO().getWorkflowItemList(workflowEdicao.getCodigo());
                        for(WorkflowItemViewObject vo: list){
                            if (vo.getProcessInstanceEnded().equalsIgnoreCase(String.valueOf(false)) ||
                                    vo.getProcessInstanceSuspended().equalsIgnoreCase(String.valueOf(true))) {
                                isEnded = false;
                            }
                        }
                    } catch (Exception e){
                        // keep whatever was determined before the failure
                    }
                    if(isEnded){
                        workflowStatus = this.context.getString(R.string.evt_edi_concluido);
                    }else{
                        workflowStatus = this.context.getString(R.string.evt_edi_sincronizado);
                    }

                    viewHolder.workflowEdicaoSwitch.setVisibility(View.GONE);
                    viewHolder.workflowEdicaoItems.setVisibility(View.VISIBLE);
                    // A fresh layout manager and adapter are made on each bind so a recycled
                    // holder never shows another edit's items; the new adapter stays empty until
                    // start() is called.
                    viewHolder.workflowEdicaoItemsList.setLayoutManager(new LinearLayoutManager(context));
                    viewHolder.workflowEdicaoItemsList.setAdapter(new WorkflowEdicaoListItemAdapter(context,
                            workflowEdicao.getCodigo()));
                    viewHolder.workflowEdicaoItemsList.setHasFixedSize(true);

                    // Expanding calls start(), which hits the database only the first time for
                    // this adapter; collapsing just hides the list and separator. The icon shows
                    // "less" while expanded and "more" while collapsed.
                    viewHolder.workflowEdicaoItems.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Drawable ic_less = ContextCompat.getDrawable(context, R.drawable.ic_action_expand);
                            Drawable ic_more = ContextCompat.getDrawable(context, R.drawable.ic_action_expand_less);
                            if(viewHolder.workflowEdicaoItemsList.getVisibility() == View.GONE){
                                ((WorkflowEdicaoListItemAdapter)viewHolder.workflowEdicaoItemsList.getAdapter()).start();
                                viewHolder.workflowEdicaoItemsList.setVisibility(View.VISIBLE);
                                viewHolder.workflowEdicaoItems.setImageDrawable(ic_more);
                                viewHolder.workflowEdicaoItemsSeparator.setVisibility(View.VISIBLE);
                            }else{
                                viewHolder.workflowEdicaoItemsList.setVisibility(View.GONE);
                                viewHolder.workflowEdicaoItemsSeparator.setVisibility(View.GONE);
                                viewHolder.workflowEdicaoItems.setImageDrawable(ic_less);
                            }
                        }
                    });
                    break;
                case "CLOSED":
                    // A non-empty error message turns the card into an error card: faded checkbox,
                    // error icon and message frame shown, strip painted red. Unlike SUSPENDED, the
                    // checkbox stays enabled (set below), so the user can still toggle it.
                    if(workflowEdicao.getMsgError() != null && !workflowEdicao.getMsgError().equals("")){
                        workflowStatus = this.context.getString(R.string.msg_error);
                        viewHolder.workflowEdicaoSwitch.setAlpha((float) 0.3);
                        viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                        viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                        viewHolder.workflowEdicaoError.setVisibility(View.VISIBLE);
                        viewHolder.workflowEdicaoItemError.setVisibility(View.VISIBLE);
                        TextView error = viewHolder.workflowEdicaoItemError.findViewById(R.id.textview_sync_edicao_error);
                        error.setText(workflowEdicao.getMsgError());
                        viewHolder.workflowEdicaoStatusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.red_pom));
                    }else{
                        workflowStatus = this.context.getString(R.string.evt_edi_fechado);
                        viewHolder.workflowEdicaoSwitch.setVisibility(View.VISIBLE);
                        viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                    }
                    // Both CLOSED variants bind as checked and enabled, letting the user reopen
                    // the edit.
                    workflowEdicaoState = true;
                    workflowEdicaoEnabled = true;
                    break;
                default:
                    viewHolder.workflowEdicaoSwitch.setVisibility(View.GONE);
                    viewHolder.workflowEdicaoItems.setVisibility(View.GONE);
                    viewHolder.workflowEdicaoStatusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_unknow));
                    break;
            }

            // Applied after the switch so the label and checkbox state chosen by whichever branch
            // ran take effect together.
            viewHolder.workflowEdicaoStatus.setText(workflowStatus);
            viewHolder.workflowEdicaoSwitch.setChecked(workflowEdicaoState);
            viewHolder.workflowEdicaoSwitch.setEnabled(workflowEdicaoEnabled);
            viewHolder.workflowEdicaoTipo.setText(workflowTipo);
            
            // Closes over this bind's holder and edit; the next bind replaces the listener. By the
            // time onClick runs the CheckBox has already flipped, so isChecked() gives the new
            // state: checked means CLOSED, unchecked means OPENED.
            viewHolder.workflowEdicaoSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against clicks on disabled rows, i.e. suspended or unknown statuses.
                    if (viewHolder.workflowEdicaoSwitch.isEnabled()) {
                        if(viewHolder.workflowEdicaoError.getVisibility() == View.VISIBLE)
                            viewHolder.workflowEdicaoError.setVisibility(View.GONE);
                        // Any error display is hidden as soon as the user changes the status.
                        viewHolder.workflowEdicaoItemError.setVisibility(View.GONE);

                        if (viewHolder.workflowEdicaoSwitch.isChecked()) {
                            workflowEdicao.setStatus("CLOSED");
                            viewHolder.workflowEdicaoStatus.setText(context.getString(R.string.evt_edi_fechado));
                            setLabelColor("CLOSED", viewHolder.workflowEdicaoStatusColor);
                        } else {
                            workflowEdicao.setStatus("OPENED");
                            viewHolder.workflowEdicaoStatus.setText(context.getString(R.string.evt_edi_aberto));
                            setLabelColor("OPENED", viewHolder.workflowEdicaoStatusColor);
                        }
                        // Only the status field of the list object is changed in memory; the
                        // database row for this code gets the same status with an empty string as
                        // the last argument.
                        Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoStatus(workflowEdicao.getCodigo(), workflowEdicao.getStatus(), "");

                    }
                }
            });
        }
    }

    /**
     * Null task key returns true; otherwise a case-insensitive compare with "Start".
     */
    private boolean isEdicaoNovo(WorkflowViewObject edicao){
        return edicao.getTaskKey() != null ? edicao.getTaskKey().equalsIgnoreCase("Start") : true;
    }
    /**
     * Maps each of the four known statuses to its colour; any other string falls to
     * workflow_status_unknow.
     */
    private void setLabelColor(String status, View statusColor){
        switch (status){
            case "OPENED":
                statusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_opened));
                break;
            case "CLOSED":
                statusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_closed));
                break;
            case "SYNCRONIZED":
                statusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_syncronized));
                break;
            case "SUSPENDED":
                statusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_suspended));
                break;
            default:
                statusColor.setBackgroundColor(ResourcesUtil.getColorFromResources(R.color.workflow_status_unknow));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Reports 1 for a null or empty list so the placeholder row exists: 0 edits gives 1 row, 4
        // edits give 4.
        return workflowEdicaoList != null && workflowEdicaoList.size() > 0  ? workflowEdicaoList.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same null-or-empty test as getItemCount so the single placeholder position gets
        // EMPTY_VIEW.
        if (workflowEdicaoList == null || workflowEdicaoList.size() == 0) {
            return EMPTY_VIEW;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Returns null only when no list was given; otherwise the edit at that index.
     */
    public WorkflowViewObject getItemByPosition(int position){
        return workflowEdicaoList == null ? null : workflowEdicaoList.get(position);
    }

    /**
     * Mutates the list shared with the caller.
     */
    public void remove(int position) {
        WorkflowViewObject workflowEdicao = workflowEdicaoList.get(position);
        if (workflowEdicaoList.contains(workflowEdicao)) {
            workflowEdicaoList.remove(position);
            notifyItemRemoved(position);
            // When the last row is removed the count goes from 0 real rows to 1 placeholder row,
            // so the placeholder's insertion is announced as well.
            if (workflowEdicaoList.isEmpty()) notifyItemInserted(0);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(WorkflowEdicao workflowEdicao);
    }

    /**
     * Inner, non-static holder so it can inflate with the adapter's context.
     */
    public class WorkflowEdicaoEmptyViewHolder extends RecyclerView.ViewHolder {

        public WorkflowEdicaoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_workflow_empty, parent, false));
        }
    }

    public class OcorrenciaEdicaoEmptyViewHolder extends RecyclerView.ViewHolder {

        public OcorrenciaEdicaoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }
    }

    /**
     * The field initialisers run after super() has set itemView, so each view is found once per
     * holder and reused on every bind.
     */
    public class WorkflowEdicaoViewHolder extends RecyclerView.ViewHolder {
        TextView
                workflowEdicaoName = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_description),
                workflowEdicaoQtd = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_quantidade),
                workflowEdicaoDate = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_data),
                workflowEdicaoStatus = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_status),
                workflowEdicaoTipo = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_tipo),
                workflowEdicaoVersion = (TextView) itemView.findViewById(R.id.text_card_view_workflow_edicao_versao);

        CheckBox
                workflowEdicaoSwitch = (CheckBox) itemView.findViewById(R.id.workflow_edicao_switch);

        ImageButton workflowEdicaoItems = itemView.findViewById(R.id.item_workflow_expand);
        View workflowEdicaoStatusColor = itemView.findViewById(R.id.fl_workflow_status);
        RecyclerView workflowEdicaoItemsList = itemView.findViewById(R.id.item_workflow_expanded_list);
        FrameLayout workflowEdicaoItemError = itemView.findViewById(R.id.item_workflow_error);
        View workflowEdicaoItemsSeparator = itemView.findViewById(R.id.item_workflow_expanded_list_separator);

        ImageView workflowEdicaoError = itemView.findViewById(R.id.imgvw_card_view_workflow_edicao_error);
        ImageView workflowIconStatus = itemView.findViewById(R.id.img_status_workflow);

        public WorkflowEdicaoViewHolder(ViewGroup parent) {

            super(LayoutInflater.from(context).inflate(R.layout.card_view_workflow_edicao, parent, false));
        }
    }
}
