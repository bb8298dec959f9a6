/*
 * Turns single taps on the map view into feature identification while the tool is open. A tap
 * becomes a map location, which is shown as WGS 84 coordinates and used to select features in the
 * feature layer chosen in a spinner. The first feature hit has its attributes formatted into
 * label/value pairs for a result list. The spinner holds the visible, in-scale feature layers that
 * appear in neither ignore list, and it is rechecked on every map scale change. Finishing through
 * back, home or close restores the map's earlier touch listener, removes the scale listener,
 * clears the selection and hands the spinner position back to the activity.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.IdentifyToolResultAdapter;
import br.evvotec.gisagri.models.IdentifyAttributeValue;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.MapScaleChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 * Use the {@link IdentifyTool#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IdentifyTool extends FragmentTool {

    /**
     * Layer names supplied by the host activity in onAttach, excluded from the spinner in addition
     * to the application-wide list read in getAvaiableLayers.
     */
    private List<String> layersToIgnore;

    private TextView textCoordinate, textNoLayer;
    /**
     * Last identified location in the map's spatial reference, seeded from the activity's work
     * point in onAttach and replaced on every confirmed single tap; doIdentify queries around it.
     */
    private Point currentPoint;
    private MapScaleChangedListener onMapScaleChangedListener;
    private LinearLayout coordinatePainel;
    private ImageButton btnShare;
    private Layer selectedLayerToIdentify;
    /**
     * Spinner position the activity remembered from an earlier session of this tool; null means
     * none, and onCreateView then identifies at once.
     */
    private Integer selectedLayerPosToIdentify;

    Spinner layersOption;

    private RecyclerView identifyRecyclerView;
    private OnFragmentInteractionListener mListener;

    /**
     * Touch listener the map view had before this tool took over; finishIdentifyTool puts it back.
     */
    private View.OnTouchListener mOldOnSingleTapListener;
    private com.esri.arcgisruntime.mapping.view.MapView mapView;



    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment IdentifyTool.
     */
    public static IdentifyTool newInstance() {
        IdentifyTool fragment = new IdentifyTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public IdentifyTool() {
        // Required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map view must be fetched before defineOnMapClick, which saves and replaces its touch
        // listener; the host is assumed to be a MapActivity.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        defineOnMapClick();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_identify_tool, container, false);
        final Toolbar toolbar = view.findViewById(R.id.identify_toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.identify_result_title));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);

        identifyRecyclerView = view.findViewById(R.id.identify_result_list);
        textNoLayer = view.findViewById(R.id.legend_layers_no_visible);
        coordinatePainel = view.findViewById(R.id.ly_coord);
        textCoordinate = view.findViewById(R.id.txt_coordinate);
        btnShare = view.findViewById(R.id.btn_share_coords);
        selectedLayerPosToIdentify = ((MapActivity) getActivity()).getIdentifyPosLayer();

        layersOption = (Spinner) view.findViewById(R.id.identify_spinner_layers);
        // Changing the layer clears the old layer's highlight first. Identification is rerun only
        // while the result list is visible, so a layer change with no result on screen does not
        // start a query.
        layersOption.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                if (selectedLayerToIdentify != null && selectedLayerToIdentify instanceof FeatureLayer) {
                    FeatureLayer ft = (FeatureLayer) selectedLayerToIdentify;
                    ft.clearSelection();
                }
                selectedLayerToIdentify = ((IdentifyLayer) layersOption.getSelectedItem()).getLayer();
                if (identifyRecyclerView.getVisibility() == View.VISIBLE) {
                    showCoordinate(currentPoint);
                    doIdentify();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // onAttach runs before onCreateView, so the seeded work point, if any, is shown right
        // away.
        showCoordinate(currentPoint);
        configShareCoords();
        // Fills the spinner; this comes after the selection listener is set so selections made
        // here reach it.
        changeLayersOption();
        // With no remembered position and at least one layer, the seed point is identified
        // immediately; with a remembered position, identification waits for a tap or a layer
        // change while results show.
        if (selectedLayerPosToIdentify == null && layersOption.getSelectedItem() != null) {
            doIdentify();
        }

        return view;
    }

    /**
     * Rebuilds the spinner from getAvaiableLayers. It returns early when the same layer objects
     * are already listed in the same order, so a scale change that leaves the set as it is keeps
     * the user's choice. With no layers it hides the spinner and results and shows the no-layer
     * text instead.
     */
    private void changeLayersOption() {
        final java.util.List<IdentifyLayer> avaiableLayers = getAvaiableLayers();

        if (avaiableLayers != null && avaiableLayers.size() > 0) {
            if (sameLayersAsSpinner(avaiableLayers) && layersOption.getVisibility() == View.VISIBLE) {
                return;
            }
            ArrayAdapter<IdentifyLayer> dataAdapter;
            dataAdapter = new ArrayAdapter<IdentifyLayer>(getContext(), R.layout.simple_spinner_item, avaiableLayers);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            layersOption.setAdapter(dataAdapter);
            // The last listed layer is the default choice.
            layersOption.setSelection(avaiableLayers.size() - 1);

            // A remembered position is used only if it is in range: with 3 layers, positions 0 to
            // 2 apply and a remembered 3 keeps the last layer. In the remembered case the layer
            // field is set later by the selection listener, not here.
            if (selectedLayerPosToIdentify != null && selectedLayerPosToIdentify <= avaiableLayers.size() - 1) {
                layersOption.setSelection(selectedLayerPosToIdentify);
            } else {
                selectedLayerToIdentify = ((IdentifyLayer) layersOption.getSelectedItem()).getLayer();
            }

            textNoLayer.setVisibility(View.GONE);
            layersOption.setVisibility(View.VISIBLE);
        } else {
            layersOption.setVisibility(View.GONE);
            textNoLayer.setVisibility(View.VISIBLE);
            identifyRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Compares layer objects by identity position by position, so equal names with different
     * objects count as different; a missing adapter or a different count also returns false.
     */
    private boolean sameLayersAsSpinner(List<IdentifyLayer> layers) {
        android.widget.SpinnerAdapter current = layersOption.getAdapter();
        if (current == null || current.getCount() != layers.size()) {
            return false;
        }
        for (int i = 0; i < layers.size(); i++) {
            if (((IdentifyLayer) current.getItem(i)).getLayer() != layers.get(i).getLayer()) {
                return false;
            }
        }
        return true;
    }

    private void defineOnMapClick() {
        mOldOnSingleTapListener = mapView.getOnTouchListener();

        // Zooming changes which layers are visible at the current scale, so the spinner list is
        // checked on every scale change and rebuilt only when the visible layers differ.
        onMapScaleChangedListener = mapScaleChangedEvent -> changeLayersOption();

        // Map taps now go to MapViewTouch until finishIdentifyTool restores the saved listener.
        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));
        mapView.addMapScaleChangedListener(onMapScaleChangedListener);
    }

    /**
     * A null point changes nothing, so the panel keeps whatever it showed before.
     */
    private void showCoordinate(Point point) {
        if (point == null)
            return;

        // Projects the map point to WGS 84 latitude/longitude so the shown X/Y are degrees
        // whatever the map's spatial reference is.
        Point pGeo = (Point) GeometryEngine.project(point, SpatialReference.create(4326));

        // Eight decimal places, formatted with the default locale, so the decimal separator may be
        // a comma on some devices.
        String coord = "X: " + String.format("%.8f", pGeo.getX()) + " Y: " + String.format("%.8f", pGeo.getY());
        textCoordinate.setText(coord);
        coordinatePainel.setVisibility(View.VISIBLE);
    }

    private void configShareCoords() {
        // Shares the coordinate text exactly as displayed, through a system chooser.
        btnShare.setOnClickListener((v) -> {
            Intent shareAction = new Intent();
            shareAction.setAction(Intent.ACTION_SEND);
            shareAction.putExtra(Intent.EXTRA_TEXT, textCoordinate.getText());
            shareAction.setType("text/plain");
            startActivity(Intent.createChooser(shareAction, getString(R.string.gisagri_share_msg)));
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.identify_tool_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home steps back one level: with results showing it hides them and the coordinate panel and
     * restores the tool title; with no results it finishes the tool. Close always finishes.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                if (identifyRecyclerView.getVisibility() == View.GONE) {
                    finishIdentifyTool();
                } else {
                    if (((MapActivity) getActivity()).getSupportActionBar() != null) {
                        ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.identify_tool));
                        ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                    identifyRecyclerView.setVisibility(View.GONE);
                    coordinatePainel.setVisibility(View.GONE);
                }
                return true;
            case R.id.action_close_identify:
                finishIdentifyTool();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each guard shows a toast and returns without querying or changing the list.
     */
    private void doIdentify() {
        if (selectedLayerToIdentify == null) {
            Toast.makeText(getContext(), GISagriApplication.getAppContext().getResources().getString(R.string.aviso_nenhum_layer_selecionado), Toast.LENGTH_LONG).show();
            return;
        }

        if (!(selectedLayerToIdentify instanceof FeatureLayer)) {
            Toast.makeText(getContext(), GISagriApplication.getAppContext().getResources().getString(R.string.identify_layer_invalido), Toast.LENGTH_LONG).show();
            return;
        }

        // lines and points are hit through a buffer around the tapped location
        QueryParameters params = new QueryParameters();
        if (((FeatureLayer) selectedLayerToIdentify).getFeatureTable().getGeometryType() == GeometryType.POLYLINE ||
                ((FeatureLayer) selectedLayerToIdentify).getFeatureTable().getGeometryType() == GeometryType.POINT ||
                ((FeatureLayer) selectedLayerToIdentify).getFeatureTable().getGeometryType() == GeometryType.MULTIPOINT) {
            // The buffer distance of 10 is in the units of the tapped point's spatial reference.
            params.setGeometry(GeometryEngine.buffer(currentPoint, 10));
        } else {
            params.setGeometry(currentPoint);
        }

        params.setReturnGeometry(true);
        params.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

        final FeatureTable featureTable = ((FeatureLayer) selectedLayerToIdentify).getFeatureTable();

        // NEW mode replaces any existing selection on the layer, so only the current hits stay
        // highlighted.
        final ListenableFuture<FeatureQueryResult> future = ((FeatureLayer) selectedLayerToIdentify).selectFeaturesAsync(params, FeatureLayer.SelectionMode.NEW);
        // add done loading listener to fire when the selection returns
        future.addDoneListener(() -> {
            try {
                // call get on the future to get the result
                FeatureQueryResult result = future.get();

                // An empty result still makes the list visible, with a null list given to the
                // adapter.
                if (result == null || !result.iterator().hasNext()) {
                    populateList(null);
                    return;
                }

                // Only the first feature returned is shown; the loop stops after it.
                for (Object element : result) {
                    if (element instanceof Feature) {
                        Feature feature = (Feature) element;
                        populateList(IdentifyTool.convertHashMap2IdentifyArray(feature.getAttributes(), featureTable));
                        break;
                    }
                }
            } catch (ExecutionException e) {
                // On failure the stack trace is printed and the list keeps its previous content.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Builds one entry per field of the table, in the table's field order, rather than per
     * attribute key; a field with no value, or a null one, gets an empty string. Calendar values
     * use the device time zone, while epoch-millisecond Longs in DATE fields use GMT, so 0 becomes
     * "01/01/1970 00:00:00". A null map yields an empty list.
     */
    public static ArrayList<IdentifyAttributeValue> convertHashMap2IdentifyArray(Map<String, Object> results, FeatureTable featureTable) {
        ArrayList<IdentifyAttributeValue> identifyAttributeValues = new ArrayList<>();

        if (results == null)
            return identifyAttributeValues;

        for (Field field : featureTable.getFields()) {
            Object value = results.get(field.getName());
            Object valueStr = "";
            if (value != null) {
                if (value instanceof GregorianCalendar) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getDefault());
                    value = simpleDateFormat.format(((GregorianCalendar) value).getTime());
                }

                // By this point a calendar value has already become a String, so only raw Long
                // values reach this step.
                if ((value instanceof Long) && field.getFieldType() == Field.Type.DATE) {
                    Date d = new Date((Long) value);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    value = simpleDateFormat.format(d).toString();
                }

                // intValue truncates toward zero: 12.9 gives "12" and -3.7 gives "-3". Doubles in
                // other field types keep their toString form.
                if ((value instanceof Double) && (field.getFieldType() == Field.Type.INTEGER || field.getFieldType() == Field.Type.SHORT)) {
                    value = "" + ((Double) value).intValue();
                }

                if (value instanceof Integer) {
                    value = "" + ((Integer) value).intValue();
                }

                valueStr = value;
            }

            // The alias is the row label, with the raw field name used only when the alias is
            // null.
            String aliasName = (field.getAlias() != null ? field.getAlias() : field.getName());
            IdentifyAttributeValue identifyAttributeValue = new IdentifyAttributeValue(aliasName, valueStr.toString());
            identifyAttributeValues.add(identifyAttributeValue);
        }

        return identifyAttributeValues;
    }

    /**
     * The query callback may run off the UI thread, so view work is posted to it. Nothing is done
     * once the fragment is detached. A new layout manager and adapter replace the old ones on every call.
     */
    private void populateList(final ArrayList<IdentifyAttributeValue> identifyValues) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (identifyRecyclerView != null) {
                identifyRecyclerView.setVisibility(View.VISIBLE);
                // This already runs on the UI thread, and runOnUiThread runs its task at once
                // there, so this inner call adds no delay.
                activity.runOnUiThread(() -> {
                    LinearLayoutManager llm = new LinearLayoutManager(activity);
                    identifyRecyclerView.setLayoutManager(llm);

                    IdentifyToolResultAdapter adapter = new IdentifyToolResultAdapter(identifyValues);
                    identifyRecyclerView.setAdapter(adapter);
                    identifyRecyclerView.setHasFixedSize(true);
                    identifyRecyclerView.getAdapter().notifyDataSetChanged();
                });
            }
        });
    }

    /**
     * Forwards to the host listener if one is attached; after onDetach it does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Reads the ignore list and the work point from the MapActivity and registers this fragment
     * with it through initTool.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            layersToIgnore = ((MapActivity) context).getLayersToIdentifyIgnore();
            currentPoint = ((MapActivity) context).getWorkPoint();
            ((MapActivity) context).initTool(this);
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

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * The local layersToIgnore, the application-wide list from preferences, hides the field of the
     * same name, which is read through this. A layer is kept only if it is a feature layer,
     * appears in neither list, is in scale range and is visible. The result keeps the
     * operational-layer order.
     */
    private ArrayList<IdentifyLayer> getAvaiableLayers() {
        List<String> layersToIgnore = PreferenceManager.getInstance().getAllApplicationsLayers();
        ArrayList<IdentifyLayer> actualsFeatures = new ArrayList<IdentifyLayer>();

        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            if (layer instanceof FeatureLayer &&
                    !layersToIgnore.contains(layer.getName()) &&
                    !this.layersToIgnore.contains(layer.getName()) &&
                    checkLayerVisibleAtCurrentScale(layer) && layer.isVisible()) {
                actualsFeatures.add(new IdentifyLayer(layer.getName(), (FeatureLayer) layer));
            }
        }

        return actualsFeatures;
    }

    private boolean checkLayerVisibleAtCurrentScale(Layer layer) {
        // Scales are denominators and 0 means no limit. With min 50000, max 1000 and a map scale
        // of 20000 both tests pass; at 80000 the min test fails and the layer is left out.
        boolean mininVisible = layer.getMinScale() == 0 || mapView.getMapScale() <= layer.getMinScale();
        boolean maxVisible = layer.getMaxScale() == 0 || mapView.getMapScale() >= layer.getMaxScale();

        return mininVisible && maxVisible;
    }

    /**
     * Spinner item that pairs a display name with its feature layer; ArrayAdapter shows the
     * toString value, which is the name.
     */
    public class IdentifyLayer {
        public String name;
        public FeatureLayer layer;

        public IdentifyLayer(String name, FeatureLayer feature) {
            this.name = name;
            this.layer = feature;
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

        public void setLayer(FeatureLayer layer) {
            this.layer = layer;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Only confirmed single taps are overridden, so the default listener's other gestures still
     * apply.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        public MapViewTouch(Context context, com.esri.arcgisruntime.mapping.view.MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
            // Screen coordinates are rounded to whole pixels for android.graphics.Point.
            android.graphics.Point screenPoint = new android.graphics.Point(Math.round(e.getX()), Math.round(e.getY()));
            ActionBar actionBar = ((MapActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(R.string.identify_result_title));
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Converts the screen pixel to a location in the map's spatial reference, which
            // doIdentify then buffers or uses as is.
            currentPoint = mMapView.screenToLocation(screenPoint);
            showCoordinate(currentPoint);
            doIdentify();

            // Returning true consumes the tap.
            return true;
        }

    }

    @Override
    public void onBackPressed() {
        finishIdentifyTool();
    }

    /**
     * The listener restore and scale-listener removal come first so this fragment no longer reacts
     * to the map once it is gone. The saved spinner position is what the next session reads
     * through getIdentifyPosLayer.
     */
    private void finishIdentifyTool() {
        mapView.setOnTouchListener(mOldOnSingleTapListener);
        mapView.removeMapScaleChangedListener(onMapScaleChangedListener);
        if (selectedLayerToIdentify != null && selectedLayerToIdentify instanceof FeatureLayer) {
            FeatureLayer ft = (FeatureLayer) selectedLayerToIdentify;
            ft.clearSelection();
        }
        ((MapActivity) getActivity()).setIdentifyPosLayer(layersOption.getSelectedItemPosition());

        finishActualFragment();
    }

    /**
     * Removes this fragment through a transaction, then tells the activity the tool has ended.
     */
    private void finishActualFragment() {
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
        trans.remove(this);
        trans.commit();
        ((MapActivity) getActivity()).finishTool();
    }

}
