/*
 * A fragment that searches place names stored in the local database and pins the match on a map.
 * newInstance passes in the map view, the map and the overlay. onCreateView adds the overlay to
 * the map view and starts a background load of name suggestions for the current map extent.
 * Picking a suggestion or pressing Enter calls searchByTextGeocode, which zooms to the first
 * match, pins its centroid and slides up a description panel. The back button removes the overlay,
 * clears its graphics, hides the keyboard, and then calls backOnClick.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.GeocodeListAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import java.util.List;

public class SearchTool extends Fragment {
    private AutoCompleteTextView actvSearchView;
    private LinearLayout geocodeDescription;
    private ImageButton btnClear;
    private ImageButton btnBack;
    private MapView mapView;
    private GraphicsOverlay pointGraphicsLayer;

    /**
     * Callback assigned from outside the class. The back button runs it last, after its own
     * cleanup; when it is null, nothing more happens.
     */
    View.OnClickListener backOnClick;

    private GISagriMap currentMap;

    /**
     * Holds the suggestion loader started by initGeocode.
     */
    AsyncTask loadGeocodeTask;

    /**
     * mapView, currentMap and the overlay are set only here, in fields. The fragment must be built
     * through this method; one the system recreates without them removes itself.
     */
    public static SearchTool newInstance(GISagriMap currentMap, MapView mapView, GraphicsOverlay pointGraphicsLayer) {

        SearchTool searchTool = new SearchTool();
        searchTool.setArguments(new Bundle());

        searchTool.mapView = mapView;
        searchTool.currentMap = currentMap;
        searchTool.pointGraphicsLayer = pointGraphicsLayer;

        return searchTool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system (e.g. on rotation), newInstance has not run again: with no map
        // to search, the tool removes itself.
        if (mapView == null) {
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_search_tool, container, false);

        btnBack = view.findViewById(R.id.fragment_search_tool_btn_back);
        btnBack.setOnClickListener(btnBackonClick());

        btnClear = view.findViewById(R.id.fragment_search_tool_btn_clear);
        btnClear.setOnClickListener(btnClear_onClick());

        actvSearchView = view.findViewById(R.id.fragment_search_tool_actv_search);
        geocodeDescription = view.findViewById(R.id.fragment_search_tool_ll_location);
        // The search field gets focus, and the result panel stays hidden until showGeocodeResult
        // fills it.
        actvSearchView.requestFocus();

        geocodeDescription.setVisibility(View.GONE);

        // This must follow the lookup of actvSearchView, because initGeocode returns without
        // loading when the field is null.
        initGeocode();

        // The overlay is added each time the view is created; the back button removes it again.
        mapView.getGraphicsOverlays().add(pointGraphicsLayer);

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(2, 0);

        return view;
    }

    private View.OnClickListener btnClear_onClick() {

        // Clears only the typed text; the pin and the description panel remain.
        return v -> actvSearchView.setText("");
    }

    private View.OnClickListener btnBackonClick() {
        return v -> {
            // The overlay is detached and its graphics cleared. The old pin therefore does not
            // reappear when the same overlay is added on the next view creation.
            mapView.getGraphicsOverlays().remove(pointGraphicsLayer);
            pointGraphicsLayer.getGraphics().clear();

            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            if (backOnClick != null) {
                backOnClick.onClick(v);
            }
        };
    }

    private void initGeocode() {
        if (actvSearchView == null) {
            return;
        }

        // The field is disabled with a loading hint while the names load off the main thread.
        // onPostExecute wires the adapter and listeners and only then re-enables the field.
        // executeOnExecutor with the thread pool runs the task alongside other AsyncTasks rather
        // than on the serial default executor.
        loadGeocodeTask = new AsyncTask<Void, Void, Void>() {
            List<String> geocodeOptionsList;

            @Override
            protected void onPreExecute() {
                actvSearchView.setEnabled(false);
                actvSearchView.setHint(R.string.loading_geocode_suggestions);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Suggestions are limited to names within the envelope of the map's current
                // extent.
                geocodeOptionsList = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(currentMap.getExtent().getEnvelope());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The search was closed before the suggestions arrived: there is no view to fill.
                if (getContext() == null) {
                    return;
                }

                final ArrayAdapter<String> adapter = new GeocodeListAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, geocodeOptionsList);

                actvSearchView.setAdapter(adapter);
                actvSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                // The suggestion dropdown opens only after two characters are typed.
                actvSearchView.setThreshold(2);
                actvSearchView.setSingleLine(true);
                actvSearchView.setEms(15);

                // Picking a suggestion hides the keyboard and searches the chosen text with
                // fromAutoCompleteSearch true; the Enter key below passes false.
                actvSearchView.setOnItemClickListener((parent, view, position, id) -> {
                    InputMethodManager imm = (InputMethodManager) actvSearchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                    searchByTextGeocode(adapter.getItem(position), true);
                });

                actvSearchView.setOnKeyListener((v, keyCode, event) -> {
                    // Only ACTION_DOWN is handled, so one Enter press searches once instead of
                    // again on key-up. Returning false lets the field handle the key as well.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                InputMethodManager imm = (InputMethodManager) actvSearchView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                searchByTextGeocode(actvSearchView.getText() == null ? "" : actvSearchView.getText().toString(), false);

                                break;
                            default:
                                break;
                        }
                    }

                    return false;
                });

                actvSearchView.setEnabled(true);
                actvSearchView.setHint(R.string.search);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null or empty text does nothing, and only the first match is used. Any exception is logged
     * and swallowed. The method returns true in every case, so its result does not say whether a
     * place was found.
     */
    public boolean searchByTextGeocode(String descricao, boolean fromAutoCompleteSearch) {
        try {
            if (!(descricao == null || descricao.isEmpty())) {
                List<Geocode> geocodes = (new GeocodeDAO()).getWhereGeocoding(descricao, fromAutoCompleteSearch);
                if (geocodes != null && geocodes.size() > 0) {
                    Geocode geocode = geocodes.get(0);
                    // The map's spatial reference is set on the geocode before its extent and
                    // centroid are read for the viewpoint and the pin.
                    geocode.setSpatialReference(mapView.getSpatialReference());
                    mapView.setViewpointAsync(new Viewpoint(geocode.getExtent()));

                    // This call site always passes true, so the panel shows the exact-location
                    // text unless the description is null.
                    showGeocodeResult(geocode.getCentroid(), geocode.getDescricao(), true);
                }

            }
        }
        catch (Exception e) {
            ExceptionManager.writeLog("SearchTool", "searchByTextGeocode", e);
        }

        return true;
    }

    private void showGeocodeResult(Point point, String descricao, boolean exatidao) {
        // Without a point or an overlay, no pin is drawn and the panel stays as it was.
        if (point == null || pointGraphicsLayer == null) {
            return;
        }

        drawRuntimeCurrentMapPoint(point);

        if (geocodeDescription != null) {
            // Seta o nome do local
            TextView text = geocodeDescription.findViewById(R.id.fragment_search_tool_tv_location_name);
            text.setText(descricao != null ? descricao : getString(R.string.geocode_result_local_indefinido));

            text = geocodeDescription.findViewById(R.id.fragment_search_tool_tv_location_info);

            String descricaoExatidao = exatidao ? getString(R.string.geocode_result_local_exato) : getString(R.string.geocode_result_local_aproximado);

            if (descricao == null) {
                // The coordinates are formatted to five decimals in the default locale: 12.3456789
                // gives 12.34568, and the decimal separator follows the device locale.
                String x = String.format("%.5f", point.getX());
                String y = String.format("%.5f", point.getY());
                descricaoExatidao = String.format(getString(R.string.geocode_result_coordenadas), x, y);
            }

            text.setText(descricaoExatidao);

            // The panel turns VISIBLE before the animation starts. The 400 ms set below replaces
            // the resource's duration.
            Animation animation = AnimationUtils.loadAnimation(this.geocodeDescription.getContext(), R.anim.bottom_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    geocodeDescription.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            animation.setDuration(400);
            geocodeDescription.setVisibility(View.VISIBLE);
            geocodeDescription.startAnimation(animation);
        }
    }

    private void drawRuntimeCurrentMapPoint(Point pMapPoint) {
        // Clearing first keeps at most one pin in the overlay.
        pointGraphicsLayer.getGraphics().clear();

        // pin marker symbol from the map_pin resource
        Drawable pinStarBlueDrawable = ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);

        // The cast requires the resource to load as a BitmapDrawable, which is what this
        // PictureMarkerSymbol constructor takes.
        final BitmapDrawable d = (BitmapDrawable) pinStarBlueDrawable;
        PictureMarkerSymbol pinStarBlueSymbol = new PictureMarkerSymbol(d);

        Graphic pointGraphic = new Graphic(pMapPoint, pinStarBlueSymbol);
        pointGraphicsLayer.getGraphics().add(pointGraphic);
    }
}
