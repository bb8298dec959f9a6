package br.evvotec.gisagri.adapters.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Maps.GISagriMap;

import java.util.List;

/**
 * Shows the name of each map from the given list as one row and reports the tapped map to an
 * optional listener. The list and listener are fixed at construction, so the rows change only if
 * the caller edits that same list and notifies the adapter.
 */
public class DialogListMapAdapter extends RecyclerView.Adapter{

    private final List<GISagriMap> maps;
    private final OnItemListMapClickListener listener;

    public DialogListMapAdapter(List<GISagriMap> maps, OnItemListMapClickListener listener){
        this.maps = maps;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DialogListMapViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DialogListMapViewHolder mapHolder = (DialogListMapViewHolder)holder;
        final GISagriMap map = maps.get(position);
        mapHolder.mapName.setText(map.getName());
        // The listener is final, so either every row gets a click handler or none does, and a
        // recycled row never keeps one that should be absent.
        if (listener != null) {
            mapHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(map);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null map list shows zero rows instead of failing.
        return maps != null ? maps.size() : 0;
    }

    static class DialogListMapViewHolder extends RecyclerView.ViewHolder{

        TextView mapName;

        public DialogListMapViewHolder(ViewGroup parent){
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_dialog_list_maps, parent, false));
            mapName = (TextView) this.itemView.findViewById(R.id.dialog_list_map_name);
        }
    }

    public interface OnItemListMapClickListener {
        void onItemClick(GISagriMap map);
    }
}
