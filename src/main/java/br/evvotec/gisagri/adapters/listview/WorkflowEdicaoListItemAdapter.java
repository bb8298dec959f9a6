/*
 * Lists the items of one workflow edit, picked by its code, inside an expanded card. Construction
 * only stores the context and code; the item list stays null and the count 0 until start() fetches
 * it from WorkflowItemEdicaoDAO and refreshes the whole view. Later start() calls keep the cached
 * list. Each row shows the item's name, its 1-based position, its status and chips for ended and
 * suspended instances.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Workflow.WorkflowItemEdicaoDAO;
import br.evvotec.gisagri.models.Workflow.WorkflowItemViewObject;

import com.google.android.material.chip.Chip;

import java.util.List;

public class WorkflowEdicaoListItemAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Null until start() runs, which getItemCount treats as no rows.
     */
    private List<WorkflowItemViewObject> lista;
    private long codigo;

    public WorkflowEdicaoListItemAdapter(Context context, long codigo) {
        this.context = context;
        this.codigo = codigo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WorkflowEdicaoListItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkflowEdicaoListItemHolder viewHolder = (WorkflowEdicaoListItemHolder) holder;
        WorkflowItemViewObject obj = lista.get(position);

        viewHolder.workflowItemEdicaoID.setText(obj.getNome());
        // The description view shows the row number counted from 1, so position 0 shows "1".
        viewHolder.workflowItemEdicaoDescription.setText(String.valueOf(position +1));
        viewHolder.workflowItemEdicaoStatus.setText(obj.getStatus());

        // A null flag or "false" in any case hides the chip; any other value, such as "TRUE",
        // shows it. The suspended chip below follows the same rule.
        if(obj.getProcessInstanceEnded() == null || obj.getProcessInstanceEnded().equalsIgnoreCase(String.valueOf(false)))
            viewHolder.workflowItemEnded.setVisibility(View.GONE);
        else
            viewHolder.workflowItemEnded.setVisibility(View.VISIBLE);
        if(obj.getProcessInstanceSuspended() == null || obj.getProcessInstanceSuspended().equalsIgnoreCase(String.valueOf(false)))
            viewHolder.workflowItemSuspended.setVisibility(View.GONE);
        else
            viewHolder.workflowItemSuspended.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // 0 before start() so the nested list renders nothing until the card is expanded.
        return lista != null ? lista.size() : 0;
    }

    public class WorkflowEdicaoListItemHolder extends RecyclerView.ViewHolder {
        TextView workflowItemEdicaoID = itemView.findViewById(R.id.title_wkf_item),
                workflowItemEdicaoDescription = itemView.findViewById(R.id.description_wkf_item),
                workflowItemEdicaoStatus = itemView.findViewById(R.id.status_wkf_item);

        Chip workflowItemEnded = itemView.findViewById(R.id.status_wkf_Ended),
             workflowItemSuspended = itemView.findViewById(R.id.status_wkf_Suspended);

        public WorkflowEdicaoListItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(context)
                    .inflate(R.layout.adapter_item_list_workflow_items, parent, false));
        }
    }

    /**
     * Loads only when nothing is cached, so reopening a card keeps the first result; the parent
     * adapter builds a new instance on each bind, which is when fresh data is read.
     */
    public void start(){
        if(lista == null){
            lista = new WorkflowItemEdicaoDAO().getWorkflowItemList(codigo);
            notifyDataSetChanged();
        }
    }
}
