/*
 * Adapter for the items of one sync event, used as the nested list inside each event history card.
 * It inflates one item layout per entry and reports the list's size as the count. Binding leaves
 * the inflated layout as it is, and the holder keeps no view references.
 */
package br.evvotec.gisagri.adapters.cardview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.EventoItemSync;

import java.util.List;

public class CardEventHistoryItemAdapter extends RecyclerView.Adapter<CardEventHistoryItemAdapter.EventHistoryItemViewHolder> {

    private List<EventoItemSync> eventoItemSyncList;

    public CardEventHistoryItemAdapter(List<EventoItemSync> eventoItemSyncList) {
        this.eventoItemSyncList = eventoItemSyncList;
    }

    @Override
    public EventHistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_item_event_hist, parent, false);
        return new EventHistoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventHistoryItemViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor fails here with NullPointerException.
        return eventoItemSyncList.size();
    }

    public class EventHistoryItemViewHolder extends RecyclerView.ViewHolder {

        public EventHistoryItemViewHolder(View view){
            super(view);
        }
    }
}
