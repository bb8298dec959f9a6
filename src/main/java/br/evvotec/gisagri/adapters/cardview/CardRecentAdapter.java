/*
 * Adapter that lists recently edited workflow items as cards. Each card shows the edit's
 * description, its process definition's name and version when there is one, its last update time
 * and an optional thumbnail. The holder keeps the version label's layout text in its tag, so every
 * bind builds the version string from the same prefix. Tapping a card hands the underlying
 * WorkflowEdicao to the listener given at construction.
 */
package br.evvotec.gisagri.adapters.cardview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.RecentMenuOption;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.text.DateFormat;
import java.util.List;

public class CardRecentAdapter extends RecyclerView.Adapter<CardRecentAdapter.RecentViewHolder>{

    private List<RecentMenuOption> optionList;
    private CardRecentOnItemClickListener onClick;

    public CardRecentAdapter(List<RecentMenuOption> optionList,CardRecentOnItemClickListener onClick){
        this.optionList = optionList;
        this.onClick = onClick;
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_recent,parent,false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentViewHolder holder, int position) {
        // Any exception while binding one row is printed and swallowed, leaving that row with
        // whatever was set before the failure instead of crashing the list.
        try{
            final RecentMenuOption option = optionList.get(position);

            holder.option.setText(option.getOption().getDcrWorkflowEdicao());

            if(option.getProcessDefinition() != null ){
                holder.optionDetail.setText(option.getProcessDefinition().getName());
                // Prefixes the label saved in the tag rather than the current text, so rebinding
                // doesn't stack versions. With a layout text of "v" and version 2, the view shows
                // "v 2".
                holder.optionVersion.setText(holder.optionVersion.getTag() + " " + option.getProcessDefinition().getVersion());
                holder.optionDetail.setVisibility(View.VISIBLE);
                holder.listSeparator.setVisibility(View.GONE);
            } else {
                holder.optionDetail.setVisibility(View.GONE);
                holder.listSeparator.setVisibility(View.GONE);
            }

            // Formats the update time with the device's own date and time formats from the
            // application context, joined by a space.
            if(option.getOption().getDataAtz() != null){
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(GISagriApplication.getAppContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(GISagriApplication.getAppContext());
                String strDate = dateFormat.format(option.getOption().getDataAtz()) + " " + timeFormat.format(option.getOption().getDataAtz());
                holder.date.setText(strDate);
            }

            // Visibility is set in both branches because a recycled holder may carry the other
            // state.
            if(option.getThumbnail() == null){
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                holder.thumbnail.setImageBitmap(option.getThumbnail());
                holder.thumbnail.setVisibility(View.VISIBLE);
            }

            if(onClick != null){
                // option is final so each listener forwards the edit bound at that position.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClick.onItemClick(option.getOption());
                    }
                });
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }


    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    public class RecentViewHolder extends RecyclerView.ViewHolder {

        public TextView option;
        public TextView optionDetail;
        public TextView optionVersion;
        public LinearLayout content;
        public TextView date;
        public ImageView thumbnail;
        public View listSeparator;

        public RecentViewHolder(View view){
            super(view);
            content = view.findViewById(R.id.recent_content);
            option = view.findViewById(R.id.text_card_view_recent_option);
            optionDetail = view.findViewById(R.id.text_card_view_recent_option_detail);
            optionVersion = view.findViewById(R.id.text_card_view_recent_option_version);
            // Saves the layout's original version text before any bind overwrites it;
            // onBindViewHolder reads it back as the prefix.
            optionVersion.setTag(optionVersion.getText());
            date = view.findViewById(R.id.text_card_view_recent_date);
            thumbnail = view.findViewById(R.id.thumbnail_card_view_recent);
            listSeparator = view.findViewById(R.id.recent_separator);
        }
    }

    /**
     * Receives the tapped row's WorkflowEdicao, not the whole menu option.
     */
    public interface CardRecentOnItemClickListener{
        void onItemClick(WorkflowEdicao item);
    }
}
