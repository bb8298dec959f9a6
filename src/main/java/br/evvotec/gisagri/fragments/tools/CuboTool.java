/*
 * A map tool screen that lets the user pick a cubo configured for the current map and then
 * identify a map feature whose identifier value opens the cubo detail screen. On view creation it
 * loads the map's cubos from the database, takes over the MapView touch listener and fills a
 * spinner. Picking a real entry, or single-tapping the map, runs doCuboIdentify: it finds the
 * first visible operational FeatureLayer holding the cubo's identifier field and caches that layer
 * and field. doCuboQuery then selects features intersecting actualPoint and passes the first
 * feature's identifier to startCuboViewer. Leaving through home or back restores the old touch
 * listener, clears the selection and removes the fragment.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.InsightCuboDetailActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.interfaces.OnDetailCuboBackPressed;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class CuboTool extends FragmentTool {

    private static final String PARAM_MAPA = "PARAM_MAPA";
    /**
     * Code of the placeholder entry that changeCuboOption puts first in the spinner when there is
     * more than one cubo; selecting it opens nothing.
     */
    private final int defaultCuboCd = -1;
    private List<CuboToolItem> listCubos;
    private HashMap<Integer, String> cubosForMap;
    /**
     * Starts as the activity's work point in onAttach and is replaced by the map location of each
     * single tap, so a query before any tap uses the work point.
     */
    private Point actualPoint;
    private MapView mapView;

    private GISagriMap currentMap;
    /**
     * Kept so finishCuboTool can hand the map's touch handling back to whatever listener it had
     * before this tool.
     */
    private View.OnTouchListener mOldOnSingleTapListener;
    private CuboToolItem cuboSelected;
    private Spinner cuboOptions;
    /**
     * Cached layer used for queries; null means the layer and field must be resolved again for the
     * selected cubo, and it is always set together with fieldIdentify.
     */
    private FeatureLayer cuboIdentifyLayer;
    private String fieldIdentify;
    /**
     * Given to the detail activity and run when it returns; it moves the spinner back to its first
     * entry, which is the placeholder whenever the map has more than one cubo.
     */
    private final OnDetailCuboBackPressed onDetailCuboBackPressed = new OnDetailCuboBackPressed() {
        @Override
        public void onBackPressed() {

            try {

                if (cuboOptions != null &&
                        cuboOptions.getAdapter() != null &&
                        cuboOptions.getAdapter().getCount() > 0) {
                    cuboOptions.setSelection(0);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private OnFragmentInteractionListener mListener;

    public CuboTool() {
        // Required empty public constructor
    }

    /**
     * The map travels in the fragment arguments and is read back in onCreate; if there are no
     * arguments, currentMap stays null.
     */
    public static CuboTool newInstance(GISagriMap mapa) {
        CuboTool fragment = new CuboTool();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MAPA, mapa);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentMap = (GISagriMap) getArguments().getSerializable(PARAM_MAPA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cubo_tool, container, false);

        // Maps each cubo report code to its display name for the current map.
        cubosForMap = Database.TABLE_GIS_CUBO.getCubosForMap(currentMap);

        mapView = ((MapActivity) getActivity()).getCurrentMapView();

        // Installed before the spinner is filled, so a tap made before any cubo is chosen only
        // updates actualPoint, because doCuboIdentify does nothing while cuboSelected is null.
        defineOnMapClick();

        Toolbar toolbar = view.findViewById(R.id.cubo_toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.cubo_title));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Needed so onOptionsItemSelected receives the toolbar's home button.
        setHasOptionsMenu(true);

        cuboOptions = view.findViewById(R.id.cubo_spinner_cubos);
        cuboOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                cuboSelected = (CuboToolItem) cuboOptions.getSelectedItem();

                // With a single cubo there is no placeholder, so position 0 is a real cubo and
                // opens directly.
                boolean isCuboVazio = cuboSelected.getCdRelatorio() == defaultCuboCd;

                if (cuboOptions.getAdapter().getCount() >= 1 && !isCuboVazio) {
                    openCubo();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        changeCuboOption();


        return view;
    }

    private void openCubo() {

        // Clearing the cache forces doCuboIdentify to search the layers again for the newly chosen
        // cubo's identifier field.
        cuboIdentifyLayer = null;
        fieldIdentify = null;

        doCuboIdentify();


    }

    /**
     * For three cubos the spinner gets four entries with the placeholder first; for one cubo it
     * gets just that entry. A null or empty cubo map leaves the spinner without an adapter.
     */
    private void changeCuboOption() {
        if (cubosForMap != null && cubosForMap.size() > 0) {

            // Entry order follows HashMap iteration, not code or name order.
            List<Map.Entry<Integer, String>> listEntry = new ArrayList<>(cubosForMap.entrySet());

            listCubos = new LinkedList<>();

            if (listEntry.size() > 1)
                listCubos.add(new CuboToolItem(-1, String.format(getString(R.string.blank_cubo_option))));

            for (Map.Entry<Integer, String> entry : listEntry) {
                listCubos.add(new CuboToolItem(entry.getKey(), entry.getValue()));
            }

            ArrayAdapter<CuboToolItem> adap = new ArrayAdapter<>(getContext(),
                    R.layout.simple_spinner_item, listCubos);

            adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cuboOptions.setAdapter(adap);

        }
    }

    private void defineOnMapClick() {

        mOldOnSingleTapListener = mapView.getOnTouchListener();
        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Restores the previous touch listener before the fragment goes away and clears the highlight
     * left by the NEW-mode selection in doCuboQuery.
     */
    private void finishCuboTool() {
        mapView.setOnTouchListener(mOldOnSingleTapListener);
        if (cuboIdentifyLayer != null && cuboIdentifyLayer instanceof FeatureLayer) {
            cuboIdentifyLayer.clearSelection();
        }
        finishActualFragment();
    }

    private void finishActualFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commit();
        ((MapActivity) getActivity()).finishTool();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                finishCuboTool();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MapActivity host supplies the starting point and registers this fragment as its
        // active tool.
        if (context instanceof MapActivity) {
            MapActivity activity = (MapActivity) context;
            actualPoint = activity.getWorkPoint();
            activity.initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onBackPressed() {
        finishCuboTool();
    }

    /**
     * Resolves the layer and field only when the cache is empty, so repeated taps for the same
     * cubo skip the layer scan and go straight to the query.
     */
    private void doCuboIdentify() {
        if (cuboSelected != null) {

            if(cuboIdentifyLayer == null) {
                // The identifier field name is stored per cubo code in the database.
                String campoIdentificadorCubo = Database.TABLE_CUBO_INFO.getCampoIdentify(cuboSelected.getCdRelatorio());

                List<FeatureLayer> cuboIdentifyLayers = new LinkedList<>();
                List<String> fieldIdentifyList = new LinkedList<>();

                boolean isLyCuboExists = false;

                for (Layer ly : mapView.getMap().getOperationalLayers()) {

                    if (ly instanceof FeatureLayer) {

                        FeatureLayer lyFeature = (FeatureLayer) ly;

                        // This local shadows the fieldIdentify field; the field is only set later
                        // from the first match.
                        String fieldIdentify = checkFieldIdentify(campoIdentificadorCubo, lyFeature);

                        if (fieldIdentify != null) {
                            // Flags that some layer carries the field even when none of those
                            // layers is visible, which selects the error message below.
                            isLyCuboExists = true;
                            if (ly.isVisible()) {
                                if (!cuboIdentifyLayers.contains(ly)) {
                                    cuboIdentifyLayers.add(lyFeature);
                                    fieldIdentifyList.add(fieldIdentify);
                                }
                            }
                        }
                    }
                }

                if (cuboIdentifyLayers.size() == 0) {

                    // If a layer has the field but none is visible, erro_ly_campo_identify_indisp
                    // is shown; if no layer has it, erro_ly_cubo_invisivel is formatted with the
                    // field name.
                    String msgErro  = isLyCuboExists
                            ? getString(R.string.erro_ly_campo_identify_indisp)
                            : String.format(
                                    getString(R.string.erro_ly_cubo_invisivel),
                                    campoIdentificadorCubo
                            );

                    Snackbar.make(getView(), msgErro, Snackbar.LENGTH_LONG).setAction("Action", null).show();

                    // Returning leaves the cache null, so the next tap repeats the search, for
                    // example after the user turns a layer on.
                    return;
                }

                // The first match in operational-layer order wins when several visible layers
                // carry the field.
                cuboIdentifyLayer = cuboIdentifyLayers.get(0);
                fieldIdentify = fieldIdentifyList.get(0);
            }

            doCuboQuery();
        }
    }

    /**
     * Needs a resolved layer and field; the geometry is the current point, so a point-on-polygon
     * intersection picks the tapped feature.
     */
    private void doCuboQuery() {

        if (cuboIdentifyLayer != null && fieldIdentify != null) {

            QueryParameters query = new QueryParameters();
            query.setGeometry(actualPoint);

            query.setReturnGeometry(true);
            query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

            // NEW mode replaces the previous selection, so only the feature under the latest point
            // stays highlighted.
            ListenableFuture<FeatureQueryResult> selectionFuture = cuboIdentifyLayer.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);
            // Runs once the query has finished, so get() returns the result or throws its failure
            // rather than waiting.
            selectionFuture.addDoneListener(() -> {
                try {
                    FeatureQueryResult cuboSelect = selectionFuture.get();

                    if (cuboSelect == null || !cuboSelect.iterator().hasNext()) {

                        Snackbar.make(getView(), getString(R.string.cubo_nenhum_resultado), Snackbar.LENGTH_LONG)
                                .setAction("Action", null)
                                .show();

                        return;
                    }

                    // Only the first Feature is used; the break runs even when its identifier is
                    // blank, in which case no viewer opens.
                    for (Object feature : cuboSelect) {

                        if (feature instanceof Feature) {
                            Feature fea = (Feature) feature;

                            Object objIdentify = fea.getAttributes().get(fieldIdentify);

                            if(objIdentify!=null && !objIdentify.toString().trim().equals("")) {

                                String identify = objIdentify.toString();
                                // Double identifiers are trimmed to their integer part: 1234.0
                                // becomes "1234" and 12.7 becomes "12", while 0.0 stays "0.0"
                                // because zero is skipped.
                                if (objIdentify instanceof Double) {
                                    try {

                                        Double dbsIdentify = Double.parseDouble(identify);

                                        if (dbsIdentify != 0) {
                                            identify = "" + dbsIdentify.intValue();
                                        }
                                    } catch (Exception e) {
                                        ExceptionManager.writeLog(getClass().getName(), "doCuboQuery", e);
                                    }
                                }

                                startCuboViewer(identify);
                            }
                            break;
                        }

                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Passes the cubo's name, its report code and the tapped record's identifier to the detail
     * activity.
     */
    private void startCuboViewer(String registroId) {
        Intent it = new Intent(getActivity(), InsightCuboDetailActivity.class);

        int codCuboConsultar = cuboSelected.getCdRelatorio();
        String nomeMapa = Database.TABLE_GIS_CUBO.getCuboName(codCuboConsultar);

        try {
            // The back callback is registered on the detail activity before it starts, so the
            // spinner can be reset when the user returns.
            InsightCuboDetailActivity.setOnDetailCuboBackPressed(onDetailCuboBackPressed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle b = new Bundle();
        b.putString(InsightCuboDetailActivity.PARAM_NM_MAPA, nomeMapa);
        b.putInt(InsightCuboDetailActivity.PARAM_CD_RELATORIO, codCuboConsultar);
        b.putString(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, registroId);
        it.putExtras(b);
        startActivity(it);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Matches case-insensitively but returns the table's own spelling, which is the key needed for
     * the feature attributes. For example "DBO..CD_TALHAO" reduces to "cd_talhao", matches
     * "CD_TALHAO" and returns "DBO..CD_TALHAO". It returns null for a layer without a feature
     * table, and fieldIdentify must be non-null.
     */
    public String checkFieldIdentify(String fieldIdentify, FeatureLayer ly) {
        FeatureTable table = ly.getFeatureTable();
        if (table != null) {
            List<Field> lstFields = table.getFields();
            for (Field fields : lstFields) {
                String fieldName = fields.getName().toLowerCase();
                // Qualified names ("owner..field") are compared by their last part
                if (fieldName.contains("..")) {
                    String[] fieldSplit = fieldName.split("\\.\\.");
                    fieldName = fieldSplit[fieldSplit.length - 1];
                }
                if (fieldName.equals(fieldIdentify.toLowerCase())) {
                    return fields.getName();
                }
            }
        }
        return null;
    }

    /**
     * Extends the default listener so pan and zoom gestures keep working while single taps drive
     * identification.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {

        public MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Screen coordinates are rounded to whole pixels, so a tap at (120.6, 45.2) becomes
            // (121, 45) before conversion to map coordinates.
            android.graphics.Point point = new android.graphics.Point(Math.round(e.getX()), Math.round(e.getY()));
            actualPoint = mapView.screenToLocation(point);
            doCuboIdentify();
            // Returning true consumes the tap so the default single-tap handling does not also
            // run.
            return true;
        }
    }

    /**
     * A spinner entry pairing a cubo report code with its label; toString supplies the text the
     * ArrayAdapter shows.
     */
    private class CuboToolItem {
        private Integer cdRelatorio;
        private String dcrRelatorio;

        public CuboToolItem(Integer cdRelatorio, String dcrRelatorio) {
            this.cdRelatorio = cdRelatorio;
            this.dcrRelatorio = dcrRelatorio;
        }

        public Integer getCdRelatorio() {
            return cdRelatorio;
        }

        public void setCdRelatorio(Integer cdRelatorio) {
            this.cdRelatorio = cdRelatorio;
        }

        public String getDcrRelatorio() {
            return dcrRelatorio;
        }

        public void setDcrRelatorio(String dcrRelatorio) {
            this.dcrRelatorio = dcrRelatorio;
        }

        @Override
        public String toString() {
            return dcrRelatorio;
        }
    }

}
