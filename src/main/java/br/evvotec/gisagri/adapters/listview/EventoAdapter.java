/*
 * Lists Evento records as cards with a name, a description and an icon taken from the first
 * attachment's file, falling back to a drawable when there are no attachments. A null or empty
 * list is shown as one placeholder row: getItemCount returns 1 and getItemViewType returns
 * EMPTY_VIEW. Clicks go to the optional OnItemClickListener. remove keeps the row count consistent
 * with the placeholder rule when the last event goes.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Anexo;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ImageUtils;

import java.util.List;

public class EventoAdapter extends RecyclerView.Adapter {

    /**
     * Differs from the default view type 0 used for event rows.
     */
    private static final int EMPTY_VIEW = 10;

    private final Context context;
    private final br.evvotec.gisagri.adapters.listview.EventoAdapter.OnItemClickListener listener;
    /**
     * Held by reference, so remove changes the caller's list as well.
     */
    private final List<Evento> eventos;

    public EventoAdapter(Context context, br.evvotec.gisagri.adapters.listview.EventoAdapter.OnItemClickListener listener, List<Evento> eventos) {
        this.context = context;
        this.listener = listener;
        this.eventos = eventos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if (viewType == EMPTY_VIEW) {
            holder = new br.evvotec.gisagri.adapters.listview.EventoAdapter.EventoEmptyViewHolder(parent);
        } else {
            holder = new br.evvotec.gisagri.adapters.listview.EventoAdapter.EventoViewHolder(parent);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hHolder, int position) {

        if (hHolder instanceof br.evvotec.gisagri.adapters.listview.EventoAdapter.EventoViewHolder) {
            final br.evvotec.gisagri.adapters.listview.EventoAdapter.EventoViewHolder holder = (br.evvotec.gisagri.adapters.listview.EventoAdapter.EventoViewHolder) hHolder;
            final Evento item = eventos.get(position);

            holder.eventoName.setText(item.getNomeDesenho());
            holder.eventoDescription.setText(item.getDcrEvento());

            // Image loading is wrapped so that a failure is logged and the row still shows its
            // text.
            try {

                if (eventos.get(position).getAnexo() != null && eventos.get(position).getAnexo().size() > 0) {
                    // Only the first attachment is used, loaded at 200 by 200.
                    ImageUtils.setImageViewFromPath(holder.eventoIcon, eventos.get(position).getAnexo().get(0).getCaminhoArquivo(),
                            200, 200);
                } else {
                    holder.eventoIcon.setImageResource(R.drawable.ic_map_draw_points);
                }

            } catch (Exception ex) {
                ExceptionManager.writeLog(this.getClass().getName(), "onBindViewHolder", ex);
            }

            // With no listener, rows get no click handler at all.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(item);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Placeholder rule: 0 events gives 1 row, and n events give n rows.
        return eventos != null && eventos.size() > 0 ? eventos.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (eventos == null || eventos.size() == 0) {
            return EMPTY_VIEW;
        } else {
            return super.getItemViewType(position);
        }
    }

    static class EventoViewHolder extends RecyclerView.ViewHolder {

        TextView eventoName;
        TextView eventoDescription;
        ImageView eventoIcon;

        public EventoViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_eventos, parent, false));
            eventoName = itemView.findViewById(R.id.evento_title);
            eventoDescription = itemView.findViewById(R.id.evento_description);
            eventoIcon = itemView.findViewById(R.id.evento_icon);
        }



    }

    public class EventoEmptyViewHolder extends RecyclerView.ViewHolder {

        public EventoEmptyViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_eventos_empty, parent, false));
        }

    }

    public interface OnItemClickListener {
        void onItemClick(Evento item);
    }

    /**
     * Removes the event at position and notifies that single removal. When it was the last event,
     * the count drops from 1 to 0 and getItemCount then reports 1 again for the placeholder. An
     * insertion at 0 is therefore notified to keep RecyclerView's count in step.
     */
    public void remove(int position) {
        Evento objectItem = eventos.get(position);
        if (eventos.contains(objectItem)) {
            eventos.remove(position);
            notifyItemRemoved(position);
            if (eventos.isEmpty()) notifyItemInserted(0);
        }
    }

    /**
     * Returns null only for a null list. An out-of-range position still throws from List.get.
     */
    public Evento getItemByPosition(int position){
        if(eventos == null)
            return null;

        return eventos.get(position);
    }
}
