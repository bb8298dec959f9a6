/*
 * Shows a list of Map objects grouped into near maps and then the others, each group optionally
 * under a header row, with a single empty row holding a download button when no rows remain. Rows
 * whose map is in itemsPendingRemoval are drawn with a red background and no name. Each bind of a
 * normal map row starts a background intranet check. When online, that check runs MapUpdateCheck,
 * whose callback shows or hides the upgrade icon. remove() drops a map from both the pending list
 * and the rows, and also removes headers left without maps.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.sync.MapUpdateCheck;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapAdapter extends RecyclerView.Adapter {

    /**
     * These are view-type codes for RecyclerView, distinct from the ItemModel kinds 0 and 1 stored
     * in listaItens.
     */
    private static final int EMPTY_VIEW = 10;
    private static final int TYPE_HEADER = 11;
    private static final int TYPE_MAP = 12;

    /**
     * Holds the flattened rows in display order. Adapter positions index this list directly.
     */
    List<ItemModel> listaItens;
    /**
     * Holds the maps whose rows are drawn as pending removal. List.contains matches entries by
     * Map.equals, and remove() takes a map out of this list again.
     */
    List<Map> itemsPendingRemoval;
    private final OnItemClickListener listener;

    private final Activity actualActivity;

    /**
     * Uses two passes so near maps precede the others, each group keeping its input order. Example
     * with viewHeader true and input [A far, B near]: rows become [nearby header, B, other header,
     * A]. A group without maps gets no header.
     */
    public OfflineMapAdapter(List<Map> mapList, boolean viewHeader, OnItemClickListener listener, Activity actualActivity) {
        this.listener = listener;
        this.itemsPendingRemoval = new ArrayList<>();

        this.actualActivity = actualActivity;

        listaItens = new ArrayList<>();

        boolean headerDA = false;
        boolean headerArea = false;

        for (Map map : mapList) {
            if (map.isNear()) {
                if (!headerArea) {
                    if (viewHeader) {
                        listaItens.add(new HeaderItem(actualActivity.getString(R.string.offline_maps_nearby_maps)));
                        headerArea = true;
                    }
                }
                listaItens.add(new MapItem(map));

            }
        }

        for (Map map : mapList) {
            if (!map.isNear()) {

                if (!headerDA) {

                    if (viewHeader) {

                        listaItens.add(new HeaderItem(actualActivity.getString(R.string.offline_maps_other_maps)));
                        headerDA = true;
                    }

                }
                listaItens.add(new MapItem(map));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Map item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == EMPTY_VIEW) {
            holder = new OfflineMapEmptyViewHolder(parent);
        } else if (viewType == TYPE_HEADER) {
            holder = new OfflineMapHeaderViewHolder(parent);
        } else {
            holder = new OfflineMapViewHolder(parent);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof OfflineMapEmptyViewHolder){

        }else {
            // Row kind comes from listaItens, not from the holder, so getItemViewType and this
            // check must agree for the casts below to hold.
            if (listaItens.get(position).getType() == ItemModel.TYPE_HEADER) {
                OfflineMapHeaderViewHolder viewHolder = (OfflineMapHeaderViewHolder) holder;
                viewHolder.itemView.setClickable(false);
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
                viewHolder.mapDescription.setText(((HeaderItem) listaItens.get(position)).getHeader());
            } else {
                final OfflineMapViewHolder viewHolder = (OfflineMapViewHolder) holder;
                final Map map = ((MapItem) listaItens.get(position)).getMap();
                // A map pending removal is drawn with the flatAlizarin color, read through the
                // application context, and with its name hidden.
                if (itemsPendingRemoval.contains(map)) {
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.flatAlizarin));
                    viewHolder.mapName.setVisibility(View.GONE);
                } else {
                    viewHolder.itemView.setClickable(true);
                    viewHolder.itemView.setBackgroundColor(Color.WHITE);
                    viewHolder.mapName.setVisibility(View.VISIBLE);
                    viewHolder.mapName.setText(map.getName());
                    viewHolder.mapDescription.setVisibility(View.VISIBLE);
                    viewHolder.mapDescription.setText(map.getDescription());
                    if (listener != null)
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemClick(map);
                            }
                        });

                    // Shows the upgrade icon only when the update check returns values, and only
                    // while the holder still shows this map: scrolling may have rebound it to
                    // another map before the check ended.
                    ParameterRunnable r = new ParameterRunnable() {
                        @Override
                        public void run() {
                            // The holder check compares Map references with !=, so an equal but
                            // distinct Map object at that position also ends the callback early.
                            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION
                                    || getItemByPosition(viewHolder.getAdapterPosition()) != map)
                                return;
                            if (getValores().isEmpty())
                                viewHolder.mapUpgradeButton.setVisibility(View.GONE);
                            else
                                viewHolder.mapUpgradeButton.setVisibility(View.VISIBLE);
                        }
                    };

                    // Connectivity is tested in doInBackground, off the main thread. onPostExecute
                    // then runs on the main thread and starts the update check only when online.
                    // While offline, the upgrade icon keeps whatever visibility it had. A new task
                    // starts on every bind, so scrolling back to a row checks again.
                    new AsyncTask<Void, Integer, Void>() {

                        boolean online = false;

                        @Override
                        protected Void doInBackground(Void... voids) {
                            online = RestConnectionManager.isConnectedIntranet(actualActivity);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (online) {
                                MapUpdateCheck.checkHasUpdate(map, r);
                            }

                        }
                    }.execute((Void) null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row when the list is empty, so the EMPTY_VIEW row from getItemViewType is
        // shown.
        return listaItens != null && listaItens.size() > 0 ? listaItens.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {

        if(listaItens == null || listaItens.size() == 0){
            return EMPTY_VIEW;
        }
        else{
            // Kind 0 (ItemModel.TYPE_HEADER) maps to the TYPE_HEADER view code, and every other
            // kind maps to TYPE_MAP.
            return listaItens.get(position).getType() == 0?TYPE_HEADER:TYPE_MAP;
        }
    }

    /**
     * The position must be a map row, because a HeaderItem cannot be cast to MapItem. Returns null
     * only when listaItens is null.
     */
    public Map getItemByPosition(int position) {
        if (listaItens == null) {
            return null;
        } else {
            return ((MapItem) listaItens.get(position)).getMap();
        }
    }

    /**
     * The position must be a map row because of the MapItem cast on the first line. The map leaves
     * itemsPendingRemoval before its row is removed. Headers are then removed when their group has
     * no maps left. Example: for rows [nearby header, B, other header, A], remove(3) leaves one
     * near map and no others, so the other header at index 2 goes, giving [nearby header, B].
     */
    public void remove(int position) {
        final MapItem m = (MapItem) listaItens.get(position);
        Map map = m.getMap();
        if (itemsPendingRemoval.contains(map)) {
            itemsPendingRemoval.remove(map);
        }
        if (listaItens.contains(listaItens.get(position))) {
            listaItens.remove(position);
            notifyItemRemoved(position);

            int qtdMapasPerto = 0;
            int qtdMapasOutros = 0;

            for (ItemModel item : listaItens) {
                if (item.getType() == ItemModel.TYPE_MAP) {
                    MapItem mapItem = (MapItem) item;
                    if (mapItem.getMap().isNear()) {
                        qtdMapasPerto++;
                    } else {
                        qtdMapasOutros++;
                    }
                }
            }

            List<Integer> itensRemover = new ArrayList<>();

            // Headers left without any map below them are removed as well
            for (ItemModel item : listaItens) {
                if (item.getType() == ItemModel.TYPE_HEADER) {
                    HeaderItem headerItem = (HeaderItem) item;
                    // Headers are told apart only by their text, compared with the string
                    // resources the constructor used.
                    if (headerItem.getHeader().equals(actualActivity.getString(R.string.offline_maps_nearby_maps))) {
                        if (qtdMapasPerto == 0) {
                            itensRemover.add(listaItens.indexOf(item));
                        }
                    } else if (headerItem.getHeader().equals(actualActivity.getString(R.string.offline_maps_other_maps))) {
                        if (qtdMapasOutros == 0) {
                            itensRemover.add(listaItens.indexOf(item));
                        }
                    }
                }
            }

            for (int index : itensRemover) {
                listaItens.remove(index);
                notifyItemRemoved(index);
            }
            // When no rows remain, getItemCount reports the single empty row, so it is announced
            // as inserted at position 0.
            if (listaItens.isEmpty()) notifyItemInserted(0);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Common base for the row kinds in listaItens. getType returns 0 for headers and 1 for maps.
     */
    private abstract class ItemModel {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_MAP = 1;

        public abstract int getType();
    }

    public class HeaderItem extends ItemModel {
        private String header;

        public HeaderItem(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        @Override
        public int getType() {
            return TYPE_HEADER;
        }
    }

    public class MapItem extends ItemModel {
        private Map map;

        public MapItem(Map map) {
            this.map = map;
        }

        public Map getMap() {
            return map;
        }

        public void setMap(Map map) {
            this.map = map;
        }

        @Override
        public int getType() {
            return TYPE_MAP;
        }
    }

    static class OfflineMapViewHolder extends RecyclerView.ViewHolder {

        TextView mapName;
        TextView mapDescription;
        ImageView mapUpgradeButton;

        public OfflineMapViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_row_list_map, parent, false));

            mapName = itemView.findViewById(R.id.title_text_view);
            mapDescription = itemView.findViewById(R.id.description_text_view);
            mapUpgradeButton = itemView.findViewById(R.id.upgrade_avaiable_icon);
        }
    }

    public class OfflineMapHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mapDescription;

        public OfflineMapHeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_row_list_map_header, parent, false));

            mapDescription = itemView.findViewById(R.id.title_text_view);
        }
    }

    public class OfflineMapEmptyViewHolder extends RecyclerView.ViewHolder {


        public OfflineMapEmptyViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_offline_maps_empty, parent, false));

            Button btnDownloadMaps = itemView.findViewById(R.id.maps_offline_btn_download_maps);

            // Performs the nav_download item of the activity's nav_view menu with flag 1
            // (Menu.FLAG_PERFORM_NO_CLOSE), and does nothing when that view is absent. No
            // exception is caught here, unlike the MapAdapter version.
            btnDownloadMaps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationView navigationView = actualActivity.findViewById(R.id.nav_view);
                    if (navigationView != null) {
                        Menu menu = navigationView.getMenu();
                        menu.performIdentifierAction(R.id.nav_download, 1);
                    }
                }
            });
        }
    }
}
