/*
 * Shows a list of GISagriMap objects in a RecyclerView, with nearby maps first and all other maps
 * after, each group optionally under a text header row. The constructor flattens the maps into
 * listaItens once. getItemViewType, onCreateViewHolder and onBindViewHolder then read that list by
 * position, and remove() edits it while keeping RecyclerView informed. When the list holds no
 * rows, a single empty row with a download button is shown instead. A click on a map row reaches
 * the listener only after onMapItemClick finds the map usable on the device.
 */
package br.evvotec.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.MapUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class MapAdapter extends RecyclerView.Adapter {

    /**
     * These are view-type codes handed to RecyclerView. They differ from ItemModel.TYPE_HEADER and
     * ItemModel.TYPE_MAP (0 and 1), which mark row kinds inside listaItens, so the two sets must
     * not be mixed.
     */
    private static final int TYPE_HEADER = 11;
    private static final int TYPE_MAP = 12;
    private static final int EMPTY_VIEW = 10;

    /**
     * Holds the flattened rows in display order: an optional header, the near maps, an optional
     * header, then the other maps. Positions from RecyclerView index this list directly.
     */
    List<ItemModel> listaItens;

    private final OnItemClickListener listener;

    private final Activity currentActivity;

    /**
     * Builds the rows in two passes over listaMap, so near maps come first while each group keeps
     * its input order. Example with viewHeader true and input [A far, B near, C far]: rows become
     * [nearby header, B, other header, A, C]. With viewHeader false they are [B, A, C]. A group
     * with no maps gets no header.
     */
    public MapAdapter(List<GISagriMap> listaMap, boolean viewHeader,OnItemClickListener listener, Activity currentActivity) {
        this.listener = listener;
        this.currentActivity = currentActivity;
        this.listaItens = new ArrayList<>();

        boolean headerDA = false;
        boolean headerArea = false;

        for (GISagriMap map : listaMap) {
            if (map.isNear()) {
                // An exception while adding a map is printed and the loop goes on with the next
                // map, so that map is left out of the rows.
                try {

                    if (!headerArea) {
                        if (viewHeader) {
                            listaItens.add(new HeaderItem(currentActivity.getString(R.string.offline_maps_nearby_maps)));
                            headerArea = true;
                        }
                    }
                    listaItens.add(new MapItem(map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        for (GISagriMap map : listaMap) {
            if (!map.isNear()) {

                try {

                    if (!headerDA) {

                        if (viewHeader) {

                            listaItens.add(new HeaderItem(currentActivity.getString(R.string.offline_maps_other_maps)));
                            headerDA = true;
                        }

                    }
                    listaItens.add(new MapItem(map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(GISagriMap item);
    }

    /**
     * Picks the holder from the code returned by getItemViewType. Any code other than EMPTY_VIEW
     * and TYPE_HEADER gets a map row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == EMPTY_VIEW) {
            holder = new MapEmptyViewHolder(parent);
        } else if (viewType == TYPE_HEADER) {
            holder = new MapViewHeaderViewHolder(parent);
        } else {
            holder = new MapViewHolder(parent);
        }
        return holder;
    }

    /**
     * Holders are recycled, so each bind sets clickability and background again instead of relying
     * on earlier state. The empty row needs no binding because its button is wired when the holder
     * is created.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof MapEmptyViewHolder){

        }else {
            if (listaItens.get(position).getType() == ItemModel.TYPE_HEADER) {
                MapViewHeaderViewHolder viewHolder = (MapViewHeaderViewHolder) holder;
                viewHolder.itemView.setClickable(false);
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
                viewHolder.mapDescription.setText(((HeaderItem) listaItens.get(position)).getHeader());
            } else {
                MapViewHolder viewHolder = (MapViewHolder) holder;
                final GISagriMap map = ((MapItem) listaItens.get(position)).getMap();
                viewHolder.itemView.setClickable(true);
                viewHolder.itemView.setBackgroundColor(Color.WHITE);
                viewHolder.mapName.setVisibility(View.VISIBLE);
                viewHolder.mapName.setText(map.getName());
                viewHolder.mapDescription.setVisibility(View.VISIBLE);
                viewHolder.mapDescription.setText(map.getDescription());
                // With a null listener no click handler is set here.
                if (listener != null)
                    viewHolder.itemView.setOnClickListener(v -> onMapItemClick(map));

                // Only the MAPA, EDITAVEL and WORKFLOW types set an icon. Any other type leaves
                // the icon as it currently is.
                switch (map.getType()) {
                    case MAPA:
                        viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_runtime));
                        break;
                    case EDITAVEL:
                        viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_editavel));
                        break;
                    case WORKFLOW:
                        viewHolder.mapIcon.setImageDrawable(ResourcesUtil.getDrawableFromResources(currentActivity, R.drawable.icon_map_workflow));
                        break;
                }
            }
        }
    }

    /**
     * Reports one row when the list is empty, so that the empty view chosen in getItemViewType
     * still appears.
     */
    @Override
    public int getItemCount() {
        return listaItens != null && listaItens.size() > 0 ? listaItens.size() : 1;
    }

    /**
     * Turns ItemModel kinds into view-type codes: kind 0 (header) becomes TYPE_HEADER and anything
     * else becomes TYPE_MAP.
     */
    @Override
    public int getItemViewType(int position) {

        if(listaItens == null || listaItens.size() == 0){
            return EMPTY_VIEW;
        }
        else{
            return listaItens.get(position).getType() == 0?TYPE_HEADER:TYPE_MAP;
        }
    }

    /**
     * The position must point at a map row, because a header row is a HeaderItem and the cast to
     * MapItem would throw ClassCastException. Returns null only when listaItens is null.
     */
    public GISagriMap getItemByPosition(int position) {
        if (listaItens == null) {
            return null;
        } else {
            return ((MapItem) listaItens.get(position)).getMap();
        }
    }

    /**
     * Removes the row, counts the map rows left in each group, and then removes any header whose
     * group is now empty. Example: for rows [nearby header, B, other header, A], remove(1) leaves
     * zero near maps and one other map. The nearby header at index 0 is therefore removed, giving
     * [other header, A].
     */
    public void remove(int position) {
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
                    // Headers are recognized by comparing their text with the same string
                    // resources the constructor used, so both must keep producing equal text.
                    if (headerItem.getHeader().equals(currentActivity.getString(R.string.offline_maps_nearby_maps))) {
                        if (qtdMapasPerto == 0) {
                            itensRemover.add(listaItens.indexOf(item));
                        }
                    } else if (headerItem.getHeader().equals(currentActivity.getString(R.string.offline_maps_other_maps))) {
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
            // Once the last row is gone, getItemCount switches to reporting the single empty row,
            // so that row is announced as inserted at position 0.
            if (listaItens.isEmpty()) notifyItemInserted(0);
        }
    }

    /**
     * Common base for the two row kinds kept in listaItens. getType returns TYPE_HEADER (0) or
     * TYPE_MAP (1), which drives getItemViewType and the casts in binding and removal.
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
        private GISagriMap map;

        public MapItem(GISagriMap map) {
            this.map = map;
        }

        public GISagriMap getMap() {
            return map;
        }

        public void setMap(GISagriMap map) {
            this.map = map;
        }

        @Override
        public int getType() {
            return TYPE_MAP;
        }
    }

    public class MapViewHolder extends RecyclerView.ViewHolder {

        TextView mapName;
        TextView mapDescription;
        ImageView mapIcon;

        public MapViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_map, parent, false));

            mapName = itemView.findViewById(R.id.map_title);
            mapDescription = itemView.findViewById(R.id.map_description);
            mapIcon = itemView.findViewById(R.id.map_icon);
        }
    }

    public class MapViewHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mapDescription;

        public MapViewHeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_map_header, parent, false));

            mapDescription = itemView.findViewById(R.id.map_header_title);
        }
    }

    public class MapEmptyViewHolder extends RecyclerView.ViewHolder {


        public MapEmptyViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_offline_maps_empty, parent, false));

            Button btnDownloadMaps = itemView.findViewById(R.id.maps_offline_btn_download_maps);

            // Performs the nav_download item of the nav_view NavigationView found in
            // currentActivity, and does nothing when the activity has no such view. Flag 1 is
            // Menu.FLAG_PERFORM_NO_CLOSE.
            btnDownloadMaps.setOnClickListener(view -> {
                try {
                    NavigationView navigationView = currentActivity.findViewById(R.id.nav_view);
                    if (navigationView != null) {
                        Menu menu = navigationView.getMenu();
                        menu.performIdentifierAction(R.id.nav_download, 1);
                    }
                } catch (Exception ex) {
                    // Inside the lambda, this is the MapEmptyViewHolder, so its class name is what
                    // gets logged.
                    ExceptionManager.writeLog(this.getClass().getName(), "MapEmptyViewHolder.onClick", ex);
                }
            });
        }
    }

    /**
     * The listener is called when MapUtils.mapMmpkExistsInDevice is true, or else when both
     * mapExistsInDevice and isGeoDataBaseValid are true. isGeoDataBaseValid runs only after
     * mapExistsInDevice passes. In every other case a long toast with workflow_invalid_map is
     * shown and the listener is not called.
     */
    private void onMapItemClick(GISagriMap map) {
        if (MapUtils.mapMmpkExistsInDevice(map)) {
            listener.onItemClick(map);
        } else if (MapUtils.mapExistsInDevice(map) && MapUtils.isGeoDataBaseValid(currentActivity, map)) {
            listener.onItemClick(map);
        } else {
            Toast.makeText(currentActivity, currentActivity.getString(R.string.workflow_invalid_map), Toast.LENGTH_LONG).show();
        }
    }
}
