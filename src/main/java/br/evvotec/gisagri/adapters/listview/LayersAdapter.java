/*
 * Lists map layers, each with its name and a visibility switch, and every switch sets its Layer's
 * visibility directly. The layers and layersProperties lists are matched by position. Each
 * property map's VISIBLE_AT_ACTUAL_SCALE entry enables or disables that row's switch. A row click
 * passes the layer to the OnItemClickListener when one is given.
 */
package br.evvotec.gisagri.adapters.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.util.HashMap;
import java.util.List;

public class LayersAdapter extends RecyclerView.Adapter<LayersAdapter.LayerHolder> {

    private List<Layer> layers;
    private final OnItemClickListener listener;
    private MapView mapView;
    /**
     * This is the key, in each layer's property map, that holds whether the layer is visible at
     * the current map scale.
     */
    public static final String VISIBLE_AT_ACTUAL_SCALE = "VISIBLE_AT_ACTUAL_SCALE";
    private List<HashMap<String, Object>> layersProperties;

    public LayersAdapter(List<Layer> layers, List<HashMap<String, Object>> layersProperties,
                         LayersAdapter.OnItemClickListener listener, MapView pMapView,
                         String where, Context context) {
        this.layers = layers;
        this.listener = listener;
        this.mapView = pMapView;
        this.layersProperties = layersProperties;
    }

    @Override
    public LayersAdapter.LayerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ly_row_list_layers, parent, false);
        return new LayersAdapter.LayerHolder(v);
    }

    @Override
    public void onBindViewHolder(LayersAdapter.LayerHolder holder, int position) {
        final Layer layer = layers.get(position);

        // Define name for the layer
        holder.layerName.setText(layer.getName());
        // The old listener is cleared before setChecked. Otherwise restoring the state on a
        // recycled holder would fire the previous row's listener and change the wrong layer's
        // visibility.
        holder.layerVisibility.setOnCheckedChangeListener(null);
        holder.layerVisibility.setChecked(layer.isVisible());

        holder.layerVisibility.setOnCheckedChangeListener((buttonView, isChecked) -> layer.setVisible(isChecked));

        // layersProperties needs an entry for every layer position, and each map needs a Boolean
        // under this key. A missing key unboxes null and throws a NullPointerException.
        final HashMap<String, Object> properties = layersProperties.get(position);
        holder.layerVisibility.setEnabled((Boolean) properties.get(VISIBLE_AT_ACTUAL_SCALE));

        // The listener is final, so either every row gets a click handler or none does.
        if(listener != null) {
            holder.itemView.setOnClickListener(view -> listener.onItemClick(layer));
        }
    }

    @Override
    public int getItemCount() {
        // A null layer list is treated as empty.
        return layers != null ? layers.size() : 0;
    }

    /**
     * Shared with InspecaoAdapter, which declares this class as its holder type.
     */
    public static class LayerHolder extends RecyclerView.ViewHolder {

        protected TextView layerName;
        protected Switch layerVisibility;
        protected ImageView showDetails;

        public LayerHolder(View v) {
            super(v);
                this.layerName = (TextView) v.findViewById(R.id.layer_txt_name);
                this.layerVisibility = (Switch) v.findViewById(R.id.layer_sw_visible);
                this.showDetails = (ImageView) v.findViewById(R.id.layer_img_detail);
        }


    }

    public interface OnItemClickListener{
        void onItemClick(Layer layer);
    }
}
