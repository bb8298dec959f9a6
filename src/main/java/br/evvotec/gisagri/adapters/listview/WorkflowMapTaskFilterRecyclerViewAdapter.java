/*
 * Shows one on/off switch per workflow edition, labelled with its type name and set from its
 * checked flag. Each switch carries the edition's process key as its tag, so the single change
 * listener supplied by the caller can tell which edition changed. The adapter does not write the
 * new state back to the item.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;

import java.util.List;

public class WorkflowMapTaskFilterRecyclerViewAdapter extends RecyclerView.Adapter<WorkflowMapTaskFilterRecyclerViewAdapter.ViewHolder> {

    private final List<WorkflowEdicao> mValues;
    private final CompoundButton.OnCheckedChangeListener mOnChangeOption;

    public WorkflowMapTaskFilterRecyclerViewAdapter(List<WorkflowEdicao> items, CompoundButton.OnCheckedChangeListener onChangeOption) {
        mValues = items;
        mOnChangeOption = onChangeOption;

    }

    @Override
    public WorkflowMapTaskFilterRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_workflow_map_task_filter_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        WorkflowEdicao item = mValues.get(position);

        // The listener from an earlier bind is detached before setChecked runs.
        holder.mOption.setOnCheckedChangeListener(null);
        // The switch is set while no listener is attached, so a recycled switch does not report a
        // change that the user never made.
        holder.mOption.setChecked(item.isOnChecked());
        holder.mOption.setText(item.getTipoNome());
        holder.mOption.setTag(item.getProcessKey());
        // The listener is reattached only after state, text and tag are in place, so it sees user
        // changes with the correct tag.
        holder.mOption.setOnCheckedChangeListener(mOnChangeOption);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final SwitchCompat mOption;

        public ViewHolder(View view) {
            super(view);

            mOption = view.findViewById(R.id.workflow_map_task_switch_item);
        }
    }
}
