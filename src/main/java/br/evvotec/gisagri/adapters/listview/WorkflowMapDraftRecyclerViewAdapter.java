/*
 * Lists saved workflow map drafts. Each row shows the edition description, process key, process
 * definition name and version, and the last-update date and time. When the list is null or empty,
 * the adapter reports a single row of view type 1 inflated from the no-data layout, so the empty
 * state fills the list instead of leaving it blank. Tapping a row hands that draft's option to the
 * click listener given at construction.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.cardview.CardRecentAdapter;
import br.evvotec.gisagri.models.RecentMenuOption;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.text.DateFormat;
import java.util.List;

public class WorkflowMapDraftRecyclerViewAdapter extends RecyclerView.Adapter<WorkflowMapDraftRecyclerViewAdapter.ViewHolder> {

    private final List<RecentMenuOption> mValues;
    private CardRecentAdapter.CardRecentOnItemClickListener onClick;

    public WorkflowMapDraftRecyclerViewAdapter(List<RecentMenuOption> items, CardRecentAdapter.CardRecentOnItemClickListener onClick) {
        mValues = items;
        this.onClick = onClick;
    }

    @Override
    public WorkflowMapDraftRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // The view type chooses the layout. ViewHolderEmpty
        // subclasses ViewHolder only so both layouts fit the declared return type.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_workflow_map_draft, parent, false);

            return new ViewHolder(view);
        } else {
            view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.nodata, parent, false);

            return new ViewHolderEmpty(view);
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {


        // Any exception while filling the row is printed and swallowed, and the row keeps whatever
        // it showed before.
        try {

            // The placeholder row also reaches this method at position 0, and this check leaves it
            // untouched.
            if (mValues.size() > 0) {
                final RecentMenuOption item = mValues.get(position);

                holder.mTitle.setText(item.getOption().getDcrWorkflowEdicao());
                holder.mTask.setText(item.getOption().getProcessKey());
                holder.mName.setText(item.getProcessDefinition().getName());
                holder.mVersion.setText(String.valueOf(item.getProcessDefinition().getVersion()));
                holder.mDate.setText(getDate(item));

                // Without a listener, rows get no click handler; the listener is fixed for the
                // adapter, so all rows either have one or lack one.
                if (onClick != null) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClick.onItemClick(item.getOption());
                        }
                    });
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDate(RecentMenuOption option) {
        // Both formats follow the device locale, and the time format follows the 12 or 24 hour
        // setting; they are read through the application context.
        DateFormat df1 = android.text.format.DateFormat.getDateFormat(GISagriApplication.getAppContext());
        DateFormat df2 = android.text.format.DateFormat.getTimeFormat(GISagriApplication.getAppContext());

        String date = df1.format(option.getOption().getDataAtz());
        String time = df2.format(option.getOption().getDataAtz());


        // The date part and the time part of the same timestamp, joined by one space.
        return date + " " + time;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for real items and 1 for the placeholder; onCreateViewHolder picks the layout
        // from this value.
        return mValues != null && mValues.size() > 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Reports one row when there is nothing to show, so the placeholder is displayed.
        return mValues != null && mValues.size() > 0 ? mValues.size() : 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTitle;
        public final TextView mName;
        public final TextView mTask;
        public final TextView mVersion;
        public final TextView mDate;

        public ViewHolder(View view) {
            super(view);

            mTitle = view.findViewById(R.id.workflow_map_draft_item_title);
            mName = view.findViewById(R.id.workflow_map_draft_item_name);
            mTask = view.findViewById(R.id.workflow_map_draft_item_task);
            mVersion = view.findViewById(R.id.workflow_map_draft_item_version);
            mDate = view.findViewById(R.id.workflow_map_draft_item_date);
        }
    }

    /**
     * Looks up the same text views as ViewHolder on the no-data layout; onBindViewHolder writes to
     * them only when the list has items.
     */
    public static class ViewHolderEmpty extends ViewHolder {

        public ViewHolderEmpty(View view) {
            super(view);
        }
    }
}
