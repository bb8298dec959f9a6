/*
 * Adapter that shows each sync event as a card with its date text and a collapsible nested list of
 * that event's items. Each bind gives the card's inner RecyclerView a new vertical layout manager
 * and a new CardEventHistoryItemAdapter over the event's item list. The card's button toggles that
 * inner list between shown and gone.
 */
package br.evvotec.gisagri.adapters.cardview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.EventoSync;

import java.util.List;

public class CardEventHistoryAdapter extends RecyclerView.Adapter<CardEventHistoryAdapter.EventHistoryViewHolder> {

    private List<EventoSync> eventoSyncList;

    public CardEventHistoryAdapter(List<EventoSync> eventoSyncList) {
        this.eventoSyncList = eventoSyncList;
    }

    @Override
    public EventHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardview_event_hist, parent, false);
        return new EventHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EventHistoryViewHolder holder, int position) {
        final EventoSync eventoSync = eventoSyncList.get(position);
        // A fresh layout manager is needed on each bind, because a LayoutManager can be attached
        // to only one RecyclerView at a time.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(holder.itemView.getContext(), RecyclerView.VERTICAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        CardEventHistoryItemAdapter itemAdapter = new CardEventHistoryItemAdapter(eventoSync.getEventoItemSyncList());
        holder.recyclerView.setAdapter(itemAdapter);
        // Shows whatever toString of the sync date returns; no formatter is applied.
        holder.textView.setText(eventoSync.getDataSync().toString());
        holder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before the visibility change so that the layout change inside the card
                // is animated.
                TransitionManager.beginDelayedTransition(holder.cardView);
                if (holder.recyclerView.getVisibility() == View.GONE) {
                    holder.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    holder.recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventoSyncList.size();
    }

    /**
     * Finds the card, date text, toggle button and inner list once per inflated view.
     */
    public class EventHistoryViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textView;
        ImageButton imageButton;
        RecyclerView recyclerView;

        public EventHistoryViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cv_event_hist);
            textView = (TextView) itemView.findViewById(R.id.tv_event_hist_date);
            imageButton = (ImageButton) itemView.findViewById(R.id.ib_event_hist_selector);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.rv_evento_sync_hist);
        }
    }
}
