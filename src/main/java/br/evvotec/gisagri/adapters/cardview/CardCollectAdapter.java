/*
 * RecyclerView adapter that shows each collect menu option as a card with its process definition's
 * name, a version label and an optional thumbnail. Tapping a card passes that definition, not the
 * option itself, to the listener given at construction. With a null listener, no click handler is
 * set on any card.
 */
package br.evvotec.gisagri.adapters.cardview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;

import java.util.List;

public class CardCollectAdapter extends RecyclerView.Adapter<CardCollectAdapter.CollectViewHolder>{

    private List<CollectMenuOption> optionsList;
    private CardCollectOnItemClickListener onClick;

    public CardCollectAdapter(List<CollectMenuOption> optionsList, CardCollectOnItemClickListener onClick){
        this.optionsList = optionsList;
        this.onClick = onClick;
    }

    @Override
    public CollectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_collect,parent,false);
        return new CollectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CollectViewHolder holder, int position) {
        final CollectMenuOption option = optionsList.get(position);
        holder.option.setText(option.getWorkflowProcessDefinition().getName());
        // Example: a definition at version 3 shows "Version 3".
        holder.version.setText("Version "+ String.valueOf(option.getWorkflowProcessDefinition().getVersion()));

        // Both branches set visibility because holders are recycled. Without the VISIBLE reset, a
        // row reused after showing an option with no thumbnail would stay hidden.
        if(option.getThumbnail() == null){
            holder.thumbnail.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setImageBitmap(option.getThumbnail());
            holder.thumbnail.setVisibility(View.VISIBLE);
        }


        if(onClick != null){
            // The listener is replaced on every bind, so a recycled holder reports the option at
            // its new position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClick.onItemClick(option.getWorkflowProcessDefinition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return optionsList.size();
    }

    /**
     * Looks up the three views once per inflated card, so binding doesn't search the layout again.
     */
    public class CollectViewHolder extends RecyclerView.ViewHolder {
        public TextView option;
        public TextView version;
        public ImageView thumbnail;

        public CollectViewHolder(View view){
            super(view);
            option = view.findViewById(R.id.text_card_view_collect_option);
            version = view.findViewById(R.id.text_card_view_collect_option_version);
            thumbnail = view.findViewById(R.id.thumbnail_card_view_collect);
        }
    }

    /**
     * Receives the tapped option's process definition.
     */
    public interface CardCollectOnItemClickListener{
        void onItemClick(WorkflowProcessDefinition item);
    }
}
