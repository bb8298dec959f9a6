/*
 * Lists the map's layers so the user can pick one. The list holds the basemap's base layers plus
 * the operational layers, skipping any whose name is among the application layers kept in
 * PreferenceManager. Each entry is marked with whether it draws at the current map scale, and
 * out-of-scale entries can be dropped. Tapping an entry hands the layer to the parent
 * LayerDialogFragment and turns its ViewPager to the second page. The adapter is built once and
 * reused.
 */
package br.evvotec.gisagri.fragments.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.LayersAdapter;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LayersFragment extends Fragment {

    /**
     * Argument key; when true, layers not visible at the current scale are left out of the list.
     */
    static final String REMOVE_OUT_SCALE = "REMOVE_OUT_SCALE";
    LayersAdapter layersAdapter;
    MapView mapView;
    RecyclerView recyclerView;
    private String gdbPath;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_layers, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Arguments must be set, since a null bundle throws here; a missing flag counts as false.
        boolean removeOutScale = bundle.getBoolean(REMOVE_OUT_SCALE, false);
        gdbPath = bundle.getString("GDB_PATH");

        recyclerView = getView().findViewById(R.id.layers_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(getLayersAdapter(removeOutScale));
        recyclerView.setHasFixedSize(true);

    }

    /**
     * Builds the adapter only on the first call, so a later removeOutScale value has no effect. It
     * returns null when the map view is null or the map has no layers, leaving the list without an
     * adapter.
     */
    private LayersAdapter getLayersAdapter(boolean removeOutScale) {

        if (layersAdapter == null) {
            MapActivity mapActivity = (MapActivity) getActivity();
            mapView = mapActivity.getCurrentMapView();
            if (mapView != null) {
                List<HashMap<String, Object>> layerOptionsData = new LinkedList<>();
                List<Layer> layersList = new LinkedList<>();
                layersList.addAll(mapView.getMap().getBasemap().getBaseLayers());
                layersList.addAll(mapView.getMap().getOperationalLayers());

                List<Layer> listAux = new LinkedList<Layer>();
                List<String> appLayers =  PreferenceManager.getInstance().getAllApplicationsLayers();

                if (layersList.size() > 0) {

                    // Base layers come before operational ones, and each kept layer is inserted at
                    // index 0, so the final order is reversed: with base B and operational O1, O2
                    // the list reads O2, O1, B.
                    for (Layer layer : layersList) {

                        if(!appLayers.contains(layer.getName())) {

                            boolean visible = false;

                            // A scale bound of 0 means no limit. With minScale 50000 and maxScale
                            // 1000, the layer counts as visible for any map scale from 1000 to
                            // 50000 inclusive.
                            if ((layer.getMinScale() == 0 || mapView.getMapScale() <= layer.getMinScale()) &&
                                    (layer.getMaxScale() == 0 || mapView.getMapScale() >= layer.getMaxScale())) {
                                visible = true;
                            }
                            HashMap<String, Object> optionsAux = new HashMap<>();
                            optionsAux.put("VISIBLE_AT_ACTUAL_SCALE", visible);
                            // Skipped layers go into neither list, so layers and options stay
                            // index-aligned.
                            if (removeOutScale && !visible) {
                                continue;
                            }
                            listAux.add(0, layer);

                            // Inserted at the same index as its layer, keeping options paired with
                            // listAux entries.
                            layerOptionsData.add(0, optionsAux);
                        }
                    }

                    LayersAdapter.OnItemClickListener onItemClickListener =
                            selectedLayer -> {
                                // Assumes the parent fragment is a LayerDialogFragment whose view
                                // holds the pager. The pager is refreshed after the layer is set
                                // so its pages rebuild with the new selection.
                                ViewPager actualViewPager = (ViewPager) getParentFragment().getView().findViewById(R.id.layers_pages);
                                if (actualViewPager != null) {
                                    ((LayerDialogFragment) getParentFragment()).setActualLayer(selectedLayer);
                                    actualViewPager.setCurrentItem(1);
                                    actualViewPager.getAdapter().notifyDataSetChanged();
                                }
                            };

                    layersAdapter = new LayersAdapter(
                            listAux, layerOptionsData, onItemClickListener, mapView, gdbPath, getContext());
                }
            }
        }
        return layersAdapter;
    }
}
