/*
 * Shows a map legend tool as a fragment over the map activity, with two modes: the "all layers"
 * mode shows a link to the layer dialog, and the single-layer mode shows a spinner of layers plus
 * that layer's legend. Layer lists, visibility and messages are rebuilt from the map's operational
 * layers, skipping application layers, tiled basemaps and layers outside their scale range. In
 * single-layer mode every other eligible layer is hidden, and the original visibility is stored in
 * LayerConfig records that are restored when leaving the mode or the tool. A custom map touch
 * listener replaces the activity's listener while the tool is open. It refreshes the list after a
 * pinch, and in single-layer mode it turns taps into a feature query whose symbol opens a legend
 * detail panel.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.LegendAdapter;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.OpenStreetMapLayer;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.MapScaleChangedListener;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.Symbol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class LayerLegendInMapTool extends FragmentTool {
    private Spinner layersOption;

    /**
     * Visibility of each hidden layer, captured the first time single-layer mode hides layers; an
     * empty list means nothing is pending restoration.
     */
    List<LayerConfig> layerConfigurations;
    /**
     * Layer whose legend is shown; null when no eligible layer is visible at the current scale.
     */
    private Layer selectedLayer;
    /**
     * Map location used by identify queries; starts as the activity's work point and is replaced
     * by each tap in single-layer mode.
     */
    private Point actualPoint;

    FrameLayout frameLayout;
    RecyclerView recyclerView;
    LegendAdapter legendAdapter;

    TextView textAllLayers;
    TextView textInformation;
    FrameLayout legendFrame;

    RelativeLayout legendDetail;
    FrameLayout legendList;
    ImageView legendDetailClose;
    ImageView legendDetailImage;
    TextView legendDetailText;

    private MapScaleChangedListener onMapScaleChangedListener;

    private MapView mapView;
    /**
     * True while single-layer mode is active; read by the tap handler and by teardown to decide
     * whether visibility must be restored.
     */
    boolean legendShowOnlyActualLayer = false;
    /**
     * Listener the map view had before this tool installed its own, put back by finishLegendTool.
     */
    private View.OnTouchListener mOldOnSingleTapListener;
    private OnFragmentInteractionListener mListener;

    public static LayerLegendInMapTool newInstance() {
        return new LayerLegendInMapTool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The content is wrapped in a plain FrameLayout so onConfigurationChanged can swap the
     * inflated legend view without replacing the fragment's root.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frameLayout = new FrameLayout(getActivity());
        frameLayout.setFitsSystemWindows(true);
        // The map view must be fetched before defineMapActions and initLegendTool, which both use
        // it.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();
        defineMapActions();
        // Null orientation makes initLegendTool read the current orientation from resources.
        frameLayout.addView(initLegendTool(inflater, container, null));
        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rebuild after rotation passes the new orientation explicitly so the list layout
        // matches it.
        if (frameLayout != null) {
            frameLayout.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            frameLayout.addView(initLegendTool(layoutInflater, frameLayout, newConfig.orientation));
        }
    }

    /**
     * Inflates the legend layout, binds all views and listeners, fills the spinner from the layers
     * available at the current scale, and picks the list layout for the orientation; it is called
     * again on every configuration change.
     */
    protected View initLegendTool(LayoutInflater inflater, ViewGroup container, Integer orientation) {
        View rootView = inflater.inflate(R.layout.fragment_layer_legend_in_map_tool, container, false);
        layersOption = rootView.findViewById(R.id.legend_spinner_layers);
        recyclerView = rootView.findViewById(R.id.legend_list_legends);
        textInformation = rootView.findViewById(R.id.legend_text_exp);
        textAllLayers = rootView.findViewById(R.id.legend_all_layers_txt);

        legendFrame = rootView.findViewById(R.id.layers_frame_legend);

        legendDetail = rootView.findViewById(R.id.legend_detail);
        legendDetailClose = rootView.findViewById(R.id.legend_detail_close);
        legendDetailImage = rootView.findViewById(R.id.legend_detail_image);
        legendDetailText = rootView.findViewById(R.id.legend_detail_text);

        legendList = rootView.findViewById(R.id.legend_list);

        Toolbar toolbar = rootView.findViewById(R.id.legend_toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.legenda_tool));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        // A rebuild always returns to "all layers" mode, so any layers hidden by single-layer mode
        // are restored first, before the history list is reset below.
        if (legendShowOnlyActualLayer) {
            returnLayerConfiguration();
        }
        layerConfigurations = new LinkedList<LayerConfig>();
        legendShowOnlyActualLayer = false;

        layersOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Clear the highlight of the previously chosen feature layer so it does not stay
                // selected on the map.
                if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
                    ((FeatureLayer) selectedLayer).clearSelection();
                }
                selectedLayer = ((LegendLayer) layersOption.getSelectedItem()).getLayer();
                // getLegendAdapter caches its adapter, so it is nulled here to force a new adapter
                // built for the newly selected layer.
                legendAdapter = null;
                recyclerView.setAdapter(getLegendAdapter());
                recyclerView.getAdapter().notifyDataSetChanged();
                // Re-applying hiding shows only the new layer; because the history list is already
                // filled, the stored original visibility is not overwritten.
                if (legendShowOnlyActualLayer) {
                    saveActualLayerConfigurationAndChangeVisibility();
                }
                refreshLayersViewOptions();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        textAllLayers.setOnClickListener(view -> {
            LayerDialogFragment layerDialogFragment = LayerDialogFragment.newInstance(getString(R.string.layers_title), true);
            layerDialogFragment.show(getFragmentManager(), "LayersFragment");
        });

        legendDetailClose.setOnClickListener(view -> {
            legendDetail.setVisibility(View.GONE);
            legendList.setVisibility(View.VISIBLE);
        });

        // ArrayAdapter displays each LegendLayer through its toString, which returns the layer
        // name.
        List<LegendLayer> spinnerDrawer = new ArrayList<LegendLayer>();
        spinnerDrawer.addAll(getAvaiableLayers());
        ArrayAdapter<LegendLayer> dataAdapter = new ArrayAdapter<LegendLayer>(getContext(), R.layout.simple_spinner_item, spinnerDrawer);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        layersOption.setAdapter(dataAdapter);

        // The spinner defaults to its first item, so this mirrors that choice; with no eligible
        // layers the selection stays null and the message below explains why.
        selectedLayer = spinnerDrawer.size() > 0 ? ((LegendLayer) layersOption.getSelectedItem()).getLayer() : null;
        int actualOrientation = 0;
        if (orientation == null) {
            actualOrientation = getResources().getConfiguration().orientation;
        } else {
            actualOrientation = orientation;
        }

        LinearLayoutManager layoutManager;
        // Landscape uses a vertical single-column list; portrait uses a horizontal grid with three
        // rows that scrolls sideways.
        if (actualOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new LinearLayoutManager(getActivity(), GridLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.HORIZONTAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(getLegendAdapter());
        recyclerView.setHasFixedSize(true);
        refreshLayersViewOptions();
        return rootView;
    }

    /**
     * Chooses between the legend list and one of three messages; the scale check comes first, so a
     * hidden layer outside its scale range reports the scale message rather than the visibility
     * one.
     */
    private void refreshLayersViewOptions() {
        if (selectedLayer == null) {
            refreshInformationMessage(getString(R.string.no_layers_at_scale));
        } else {
            if (checkLayerVisibleAtActualScale(selectedLayer)) {
                if (selectedLayer.isVisible()) {
                    hideInformationMessage();
                } else {
                    refreshInformationMessage(getString(R.string.layer_invisible));
                }
            } else {
                refreshInformationMessage(getString(R.string.layer_out_scale));
            }
        }
    }

    /**
     * Called after a pinch zoom: rebuilds the spinner because the set of layers within their scale
     * range may have changed, and keeps the previous layer selected when it is still listed.
     */
    private void refreshLayersByScale() {
        try {
            if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
                ((FeatureLayer) selectedLayer).clearSelection();
            }
            // Any open detail panel refers to the old selection, so the list view is shown again.
            legendDetail.setVisibility(View.GONE);
            legendList.setVisibility(View.VISIBLE);
            List<LegendLayer> spinnerDrawer = new ArrayList<LegendLayer>();
            spinnerDrawer.addAll(getAvaiableLayers());
            ArrayAdapter<LegendLayer> dataAdapter = new ArrayAdapter<LegendLayer>(getContext(), R.layout.simple_spinner_item, spinnerDrawer);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            layersOption.setAdapter(dataAdapter);
            if (spinnerDrawer.size() > 0) {
                int positionLayer = getPositionLayer(spinnerDrawer, selectedLayer);
                // selectedLayer is assigned directly so the message check below uses the new layer
                // without waiting for the spinner's item listener.
                selectedLayer = ((LegendLayer) layersOption.getItemAtPosition(positionLayer)).getLayer();
                layersOption.setSelection(positionLayer);
                refreshLayersViewOptions();
            } else {
                selectedLayer = null;
                refreshLayersViewOptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the layer in the new list, or 0 when it is no longer listed; for
     * example, if zooming out drops the selected layer, the first remaining layer becomes
     * selected.
     */
    private int getPositionLayer(List<LegendLayer> spinnerDrawer, Layer selectedLayer) {
        for (int i = 0; i < spinnerDrawer.size(); i++) {
            LegendLayer legendLayer = spinnerDrawer.get(i);
            if (legendLayer.getLayer().equals(selectedLayer)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The message and the legend list are mutually exclusive: showing a message hides the list.
     */
    private void refreshInformationMessage(String message) {
        textInformation.setText(message);
        textInformation.setVisibility(View.VISIBLE);
        this.recyclerView.setVisibility(View.GONE);
    }

    private void hideInformationMessage() {
        textInformation.setText("");
        textInformation.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Scales are denominators, and 0 means no limit on that side: minScale bounds zooming out and
     * maxScale bounds zooming in. With minScale 50000 and maxScale 1000, a map scale of 10000
     * passes both checks, while 100000 fails because 100000 > 50000.
     */
    private boolean checkLayerVisibleAtActualScale(Layer layer) {
        if ((layer.getMinScale() == 0 || mapView.getMapScale() <= layer.getMinScale())
                && (layer.getMaxScale() == 0 || mapView.getMapScale() >= layer.getMaxScale())) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.legend_tool_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the tool, with the same teardown as the back button; the
        // hide-layers item opens the mode chooser.
        switch (item.getItemId()) {
            case android.R.id.home:
                finishLegendTool();
                return true;
            case R.id.action_hide_layers:
                showChoiceView();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Index 0 is "all layers" and index 1 is the single-layer mode; the dialog pre-checks the
     * current mode and applies the choice as soon as an item is tapped.
     */
    private void showChoiceView() {
        final String[] types = new String[]{getString(R.string.legend_view_mode_todos),
                getString(R.string.legend_view_mode_unico)};
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.legend_view_mode_title))
                .setSingleChoiceItems(types, legendShowOnlyActualLayer ? 1 : 0, (dialog, selectedItem) -> {
                    legendShowOnlyActualLayer = selectedItem == 1;
                    applyChangeViewModeAction();
                    dialog.dismiss();
                })
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Swaps which controls are visible and then either restores the stored layer visibility or
     * hides all but the selected layer.
     */
    private void applyChangeViewModeAction() {
        if (!legendShowOnlyActualLayer) {
            textAllLayers.setVisibility(View.VISIBLE);
            legendFrame.setVisibility(View.GONE);
            layersOption.setVisibility(View.GONE);
            returnLayerConfiguration();
        } else {
            textAllLayers.setVisibility(View.GONE);
            legendFrame.setVisibility(View.VISIBLE);
            layersOption.setVisibility(View.VISIBLE);
            saveActualLayerConfigurationAndChangeVisibility();
        }
    }

    /**
     * Teardown order: the selection is cleared and visibility restored while the map still belongs
     * to this tool, then the map's previous touch listener is put back before the fragment is
     * removed.
     */
    public void finishLegendTool() {
        if (selectedLayer != null && selectedLayer instanceof FeatureLayer) {
            ((FeatureLayer) selectedLayer).clearSelection();
        }
        if (legendShowOnlyActualLayer) {
            returnLayerConfiguration();
            // Resetting the flag keeps a later teardown call from restoring visibility again.
            legendShowOnlyActualLayer = !legendShowOnlyActualLayer;
        }
        mapView.setOnTouchListener(mOldOnSingleTapListener);
        mapView.removeMapScaleChangedListener(onMapScaleChangedListener);
        finishActualFragment();
    }

    /**
     * Removes this fragment in a new transaction and tells the activity the tool has ended.
     */
    private void finishActualFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.remove(LayerLegendInMapTool.this);
        ft.commit();
        ((MapActivity) getActivity()).finishTool();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When attached to the map activity, the work point is taken as the first identify
        // location and the activity is told this tool is active.
        if (context instanceof MapActivity) {
            MapActivity mapActivity = (MapActivity) context;
            actualPoint = mapActivity.getWorkPoint();
            mapActivity.initTool(this);
        }
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onBackPressed() {
        finishLegendTool();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Hides every eligible operational layer and then shows only the selected one. Layers with
     * empty ids, application layers and tiled basemaps are left untouched. Layer ids are parsed as
     * long values, so this expects numeric ids; a non-numeric id throws NumberFormatException.
     */
    private void saveActualLayerConfigurationAndChangeVisibility() {
        List<String> applicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        // Only record the original visibility the first time, so it can be restored later
        boolean addToHistory = (layerConfigurations == null || layerConfigurations.size() == 0);

        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            if (layerHasEmptyId(layer)) {
                continue;
            }
            if (applicationLayers.contains(layer.getName())) {
                continue;
            }
            if (!checkLayerValidToLegend(layer)) continue;
            // History is only written on the first pass, so switching layers inside single-layer
            // mode keeps the visibility from before the mode was entered.
            if (addToHistory) {
                layerConfigurations.add(new LayerConfig(Long.parseLong(layer.getId()), layer.isVisible()));
            }
            layer.setVisible(false);
        }
        // Showing the selected layer last overrides the hiding done in the loop.
        if (selectedLayer != null) {
            selectedLayer.setVisible(true);
        }
    }

    private boolean layerHasEmptyId(Layer layer) {
        return (layer.getId() == null || layer.getId().equals(""));
    }

    /**
     * Puts back the visibility stored for each eligible layer; layers without a stored record keep
     * their current visibility. The list is then emptied so the next entry into single-layer mode
     * records visibility again.
     */
    private void returnLayerConfiguration() {
        List<String> applicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            if (layerHasEmptyId(layer) || applicationLayers.contains(layer.getName())) {
                continue;
            }
            if (!checkLayerValidToLegend(layer)) continue;
            LayerConfig config = getLayerConfig(layer);
            if (config != null) {
                layer.setVisible(config.isVisible());
            }
        }
        if (selectedLayer != null) {
            LayerConfig lconfig = getLayerConfig(selectedLayer);
            if (lconfig != null) {
                selectedLayer.setVisible(lconfig.isVisible());
            }
        }
        layerConfigurations = new LinkedList<LayerConfig>();
    }

    /**
     * Looks up the stored record by numeric layer id; returns null when the id is empty, when the
     * list is absent, or when no record matches.
     */
    private LayerConfig getLayerConfig(Layer layer) {
        if (!layerHasEmptyId(layer) && layerConfigurations != null) {
            for (LayerConfig layerConf : layerConfigurations) {
                if (layerConf.getIdLayer() == Long.parseLong(layer.getId())) {
                    return layerConf;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the map's current touch listener so finishLegendTool can restore it after this tool's
     * listener has been used.
     */
    private void defineMapActions() {
        mOldOnSingleTapListener = mapView.getOnTouchListener();
        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));
    }

    /**
     * Builds the spinner entries: operational layers that are not application layers, not tiled
     * basemaps, and within their scale range at the current map scale, in map order.
     */
    private ArrayList<LegendLayer> getAvaiableLayers() {
        List<String> applicationLayers = PreferenceManager.getInstance().getAllApplicationsLayers();
        ArrayList<LegendLayer> layers = new ArrayList<LegendLayer>();
        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            if (applicationLayers.contains(layer.getName())) {
                continue;
            }
            if (!checkLayerValidToLegend(layer)) continue;
            if (!checkLayerVisibleAtActualScale(layer)) continue;
            layers.add(new LegendLayer(layer.getName(), layer));
        }
        return layers;
    }

    /**
     * Identifies which legend entry the tapped feature uses. Only feature layers can be queried;
     * any other selection shows a toast and stops.
     */
    private void doIdentifyLegend() {
        if (!(selectedLayer instanceof FeatureLayer)) {
            Toast.makeText(getContext(), GISagriApplication.getAppContext().getResources().getString(R.string.identify_layer_invalido), Toast.LENGTH_LONG).show();
            return;
        }

        QueryParameters query = new QueryParameters();
        // Lines and points are hard to hit with a single tap, so search a buffer around it
        if (((FeatureLayer) selectedLayer).getFeatureTable().getGeometryType() == GeometryType.POLYLINE
                || ((FeatureLayer) selectedLayer).getFeatureTable().getGeometryType() == GeometryType.POINT) {
            // The buffer distance of 10 is in the units of the tapped point's spatial reference.
            Geometry buffer = GeometryEngine.buffer(actualPoint, 10d);
            query.setGeometry(buffer);
        } else {
            query.setGeometry(actualPoint);
        }
        query.setReturnGeometry(true);
        query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
        final FeatureLayer featureLayer = (FeatureLayer) selectedLayer;
        // NEW replaces any existing selection, so only features under the latest tap are
        // highlighted on the map.
        final ListenableFuture selectFeatureFuture = featureLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);
        selectFeatureFuture.addDoneListener(() -> {
            try {
                FeatureQueryResult result = (FeatureQueryResult) selectFeatureFuture.get();
                if (result != null && result.iterator().hasNext()) {
                    // Only the first ArcGISFeature in the result is used; the loop breaks after it
                    // whether or not its symbol matched a legend entry.
                    for (Object element : result) {
                        if (element instanceof ArcGISFeature) {
                            ArcGISFeature feature = (ArcGISFeature) element;
                            // The renderer gives the symbol drawn for this feature, which is
                            // matched against the symbols listed by the adapter.
                            Symbol symbolToFond = featureLayer.getRenderer().getSymbol(feature);
                            if (recyclerView != null) {
                                LegendAdapter legAdapter = (LegendAdapter) recyclerView.getAdapter();
                                int pos = (legAdapter).getPositionSymbolElement(symbolToFond);
                                // A position of -1 means no legend entry uses this symbol, so the
                                // detail panel is left unchanged.
                                if (pos > -1) {
                                    Activity activity = (Activity) getContext();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each adapter item is a tuple whose x holds the
                                                // label text and whose y holds the legend bitmap.
                                                LegendAdapter.Tuple element = ((LegendAdapter) recyclerView.getAdapter()).getItemAtPositon(pos);
                                                LegendAdapter.LegendBitmap legendBitmap = (LegendAdapter.LegendBitmap) element.y;
                                                legendDetailImage.setImageBitmap(legendBitmap.getBitmap());
                                                legendDetailText.setText((CharSequence) element.x);
                                                legendDetail.setVisibility(View.VISIBLE);
                                                legendList.setVisibility(View.GONE);
                                            } catch (Exception ex) {
                                                ExceptionManager.writeLog(getClass().getName(), "doIdentifyLegend", ex);
                                            }
                                        }
                                    });


                                }
                            }
                            break;
                        }
                    }
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Tiled, vector tiled and OpenStreetMap layers are excluded from legends and from visibility
     * changes; every other layer type passes.
     */
    private boolean checkLayerValidToLegend(Layer layer) {
        return !(layer instanceof ArcGISTiledLayer || layer instanceof ArcGISVectorTiledLayer || layer instanceof OpenStreetMapLayer);
    }

    /**
     * Creates the adapter lazily for the current selectedLayer and then reuses it; callers must
     * null legendAdapter before calling again if the layer changed.
     */
    private LegendAdapter getLegendAdapter() {
        if (legendAdapter == null) {
            FragmentActivity activity = getActivity();
            legendAdapter = new LegendAdapter(selectedLayer, activity);
        }
        return legendAdapter;
    }

    /**
     * Stores a layer's numeric id and the visibility it had before single-layer mode hid it.
     */
    public class LayerConfig {
        public long idLayer;
        public boolean visible;

        public LayerConfig(long idLayer) {
            this.idLayer = idLayer;
        }

        public LayerConfig(long idLayer, boolean visible) {
            this.idLayer = idLayer;
            this.visible = visible;
        }

        public long getIdLayer() {
            return idLayer;
        }

        public void setIdLayer(long idLayer) {
            this.idLayer = idLayer;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public String toString() {
            // Prefixing with an empty string turns the numeric id into its decimal text.
            return "" + idLayer;
        }
    }

    /**
     * Spinner entry that pairs a layer with the name shown for it.
     */
    public class LegendLayer {
        public String name;
        public Layer layer;

        public LegendLayer(String name, Layer layer) {
            this.name = name;
            this.layer = layer;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Layer getLayer() {
            return layer;
        }

        public void setLayer(Layer layer) {
            this.layer = layer;
        }

        @Override
        public String toString() {
            // The spinner's ArrayAdapter shows this value as the item text.
            return name;
        }
    }

    /**
     * Map touch handler installed while the tool is open; it keeps the default pan and zoom
     * behaviour and adds legend refresh after a pinch, tap identify, and compass updates.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        private Context context;

        public MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
            this.context = context;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector event) {
            // The pinch may have moved layers into or out of their scale range, so the spinner and
            // message are rebuilt.
            refreshLayersByScale();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(e.getX()), Math.round(e.getY()));
            if (legendShowOnlyActualLayer) {
                actualPoint = mMapView.screenToLocation(screenPoint);
                doIdentifyLegend();
            }
            return true;
        }

        /**
         * Updates the activity's compass only when the map rotation differs from the last value
         * the activity stored, and always passes the gesture to the default handler so the map
         * still rotates.
         */
        @Override
        public boolean onRotate(MotionEvent event, double rotationAngle) {
            if (((MapActivity) context).lastRotationValue == mapView.getMapRotation()) {
                return super.onRotate(event, rotationAngle);
            }
            ((MapActivity) context).mCompass.setRotationAngle(mapView.getMapRotation());
            ((MapActivity) context).lastRotationValue = mapView.getMapRotation();
            return super.onRotate(event, rotationAngle);
        }
    }
}
