/*
 * Shows one card per workflow tool with its name and icon. Enabled tools get a white card that
 * runs the tool's own click listener; disabled ones get a dark gray card with the listener
 * cleared. A null tool list yields zero items.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.WorkflowTools.WorkflowTool;
import br.evvotec.gisagri.utils.ResourcesUtil;

import java.util.List;

public class WorkflowToolsAdapter extends RecyclerView.Adapter {

    private float DISABLE_APLHA = 0.2f;

    private List<WorkflowTool> tools;

    public WorkflowToolsAdapter(List<WorkflowTool> tools) {
        this.tools = tools;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is ignored, so every position uses the same holder, which inflates its own
        // layout.
        return new WorkflowToolsViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof WorkflowToolsViewHolder) {
            WorkflowToolsViewHolder viewHolderItem = (WorkflowToolsViewHolder) viewHolder;

            WorkflowTool tool = tools.get(position);

            viewHolderItem.toolTitle.setText(tool.getName());
            viewHolderItem.toolIcon.setImageDrawable(tool.getIcon());

            // Both branches set the background and the listener because holders are reused.
            // Without the null in the else branch, a disabled tool shown in a recycled card would
            // keep the last enabled tool's action.
            if (tool.isEnable()) {
                viewHolderItem.cardView.setCardBackgroundColor(ResourcesUtil.getColorFromResources(R.color.white));
                viewHolderItem.cardView.setOnClickListener(tool.getOnClickListener());
            } else {
                viewHolderItem.cardView.setCardBackgroundColor(ResourcesUtil.getColorFromResources(R.color.material_gray_800));
                viewHolderItem.cardView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return (tools == null ? 0 :tools.size());
    }

    private static class WorkflowToolsViewHolder extends RecyclerView.ViewHolder {
        TextView toolTitle;
        ImageView toolIcon;
        CardView cardView;

        private WorkflowToolsViewHolder(ViewGroup parent) {
            // Inflated against the parent without attaching it, so RecyclerView can add the view
            // itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_workflow_tools, parent, false));

            toolTitle = (TextView) itemView.findViewById(R.id.workflow_tool_item_title);
            toolIcon = (ImageView) itemView.findViewById(R.id.workflow_tool_item_icon);
            cardView = (CardView) itemView.findViewById(R.id.workflow_tool_card_view);
        }
    }

}
