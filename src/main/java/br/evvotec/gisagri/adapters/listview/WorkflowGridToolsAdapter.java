/*
 * Shows tool groups as a vertical list in which each row holds a title and a nested grid of that
 * group's tools. Each bind gives the nested RecyclerView a new GridLayoutManager and
 * WorkflowToolsAdapter. The grid has two columns, or three when the is_tablet resource is true. A
 * spacing decoration splits the card gap between neighbouring columns.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.WorkflowTools.WorkflowGroupTool;

import java.util.List;

public class WorkflowGridToolsAdapter extends RecyclerView.Adapter {

    private List<WorkflowGroupTool> groupTools;
    private Context context;

    public WorkflowGridToolsAdapter(Context context, List<WorkflowGroupTool> groupTools) {
        this.groupTools = groupTools;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is not used; every row has the same layout.
        return new WorkflowToolGridViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof WorkflowToolGridViewHolder) {
            WorkflowToolGridViewHolder holder = (WorkflowToolGridViewHolder) viewHolder;

            WorkflowGroupTool groupTool = groupTools.get(i);
            holder.groupTitle.setText(groupTool.getName());

            int columns = context.getResources().getBoolean(R.bool.is_tablet) ? 3 : 2;

            GridLayoutManager layoutManager = new GridLayoutManager(context, columns, GridLayoutManager.VERTICAL, false);
            holder.tools.setLayoutManager(layoutManager);

            // Manager and adapter are created anew on every bind, so a recycled holder shows only
            // the current group's tools.
            WorkflowToolsAdapter adapter = new WorkflowToolsAdapter(groupTool.getTools());
            holder.tools.setAdapter(adapter);

            holder.tools.setHasFixedSize(true);

            int padding = context.getResources().getDimensionPixelSize(R.dimen.workflow_card_spacing);
            // Each bind adds a decoration to the nested grid, after clearing any that a rebound
            // holder already has.
            while (holder.tools.getItemDecorationCount() > 0) {
                holder.tools.removeItemDecorationAt(0);
            }
            // The decoration gets the same column count as the layout manager, so its column test
            // matches the grid.
            holder.tools.addItemDecoration(new SpacesItemDecoration(padding, columns));
        }
    }

    public WorkflowGroupTool getItemAtPosition(int position) {
        // A null list is treated as empty here and in getItemCount.
        if (groupTools == null) return null;
        else return groupTools.get(position);
    }

    @Override
    public int getItemCount() {
        return groupTools == null ? 0 : groupTools.size();
    }

    private static class WorkflowToolGridViewHolder extends RecyclerView.ViewHolder {

        TextView groupTitle;
        RecyclerView tools;

        private WorkflowToolGridViewHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_item_workflow_grid_tools, viewGroup, false));

            groupTitle = itemView.findViewById(R.id.workflow_tools_item_title);
            tools = itemView.findViewById(R.id.workflow_tools_item_grid_tools);
        }
    }

    /**
     * Adds horizontal gaps between grid cells; vertical offsets stay zero.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;
        private int columns;

        private SpacesItemDecoration(int space, int columns) {
            this.space = space;
            this.columns = columns;
        }


        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // Every side starts at zero, and only left or right is changed below.
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = 0;
            outRect.top = 0;

            // Example with columns 3 and space 16: position 3 is in the first column and gets
            // right 16, position 4 is in the middle and gets 8 on each side, and position 5 is in
            // the last column and gets left 16. With two columns the middle branch is never
            // reached.
            if (parent.getChildLayoutPosition(view) % columns == 0) {
                outRect.right = space;
            } else if (parent.getChildLayoutPosition(view) % columns == columns - 1) {
                outRect.left = space;
            } else {
                outRect.right = space / 2;
                outRect.left = space / 2;
            }
        }
    }
}
