/*
 * Shows a map screen for choosing maps to download. It loads the offline basemaps and the
 * downloadable runtime maps from two web service endpoints, marks each runtime map's center on an
 * ArcGIS MapView and shows the maps as swipeable cards in a ViewPager. The carousel and the map
 * stay linked both ways: every viewpoint change rebuilds the cards from the maps whose center is
 * visible, and selecting a card zooms to that map, outlines its extent and drops a pin on its
 * center. The shared lists arrMaps and arrBasemaps are filled by the web service callback, and
 * basemaps are matched to runtime maps by extent intersection once both lists are parsed. A
 * geocode search box moves the viewpoint to a stored place, and a single tap on the map slides
 * that box in or out.
 */
package br.evvotec.gisagri.fragments.main.menus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.cardview.CardCarouselAdapter;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.dao.UtilsDAO;
import br.evvotec.gisagri.fragments.main.tabs.IReloadableFragment;
import br.evvotec.gisagri.interfaces.DownloadReloadCallback;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.ViewpointChangedListener;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose hosting context must implement DownloadReloadCallback; on onConfigurationChanged
 * its view content is re-inflated in place and initialized again.
 */
public class MenuDownloadMaps extends Fragment implements IReloadableFragment {

    /**
     * Set in onAttach from the host context and used by the offline panel's reload button.
     */
    DownloadReloadCallback mDownloadReloadCallback;
    MapView mapView;
    /**
     * Three overlays share the MapView: map center markers, the selected map's extent outline and
     * the selected map's pin. They exist only after createGraphicLayers, which initUI runs only
     * when online.
     */
    GraphicsOverlay pointGraphicsLayer = null;
    GraphicsOverlay selectedPointGraphicsLayer = null;
    GraphicsOverlay extentGraphicsLayer = null;
    /**
     * Parsed runtime maps. Entries are appended without duplicates and never removed, so a reload
     * after rotation keeps earlier items; only onCreateView starts a new list.
     */
    ArrayList<Map> arrMaps;
    ArrayList<Basemap> arrBasemaps;
    public CardCarouselAdapter adapter;
    public ViewPager pager;
    public AutoCompleteTextView geocode;

    /**
     * Kept in a field so zoomToMap can remove and re-add the same instance; each viewpoint change
     * rebuilds the card carousel.
     */
    private ViewpointChangedListener viewpointChangedListener = event -> getIntersectedMapsWithMapviewExtent();

    /**
     * The latest zoom started by zoomToMap, so a completion callback can tell whether a newer zoom
     * has replaced it.
     */
    private ListenableFuture<Boolean> pendingZoom;

    /**
     * Inflates the layout and checks intranet reachability on a background thread behind a
     * spinner; if the check fails, the map panel is swapped for the offline panel. The map itself
     * is set up later in onActivityCreated, once getView() returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        final View view = inflater.inflate(R.layout.main_download_maps, container, false);

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        final RelativeLayout onlineDownload = (RelativeLayout) view.findViewById(R.id.rl_dowload_map);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread; the result reaches onPostExecute on the UI thread, where
                // the views are changed.
                return RestConnectionManager.isConnectedIntranet(getContext());
            }

            @Override
            protected void onPostExecute(Boolean result) {
                progressDialog.dismiss();

                if (!result) {
                    RelativeLayout offlineDownload = (RelativeLayout) view.findViewById(R.id.ly_download_map_offline);
                    onlineDownload.setVisibility(View.GONE);// Esconde o Maps
                    offlineDownload.setVisibility(View.VISIBLE);// Mostra o aviso offline
                    Button buttonReload = (Button) offlineDownload.findViewById(R.id.bt_reload_fragment);
                    // Hands the retry to the host activity through the callback set in onAttach.
                    buttonReload.setOnClickListener((view1) -> mDownloadReloadCallback.onButtonDownloadClicked());
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Lista dos mapas Runtime
        arrMaps = new ArrayList<>();
        arrBasemaps = new ArrayList<>();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initUI needs getView(), which is non-null only after onCreateView has returned.
        initUI(getView());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException when the host does not implement DownloadReloadCallback.
        mDownloadReloadCallback = (DownloadReloadCallback) context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The existing root view is reused as the container, so the layout for the current
        // orientation replaces the old children.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // The old MapView is disposed before its view is removed so its resources are released;
        // initUI then binds a new one from the fresh layout.
        if (mapView != null) {
            mapView.dispose();
        }
        viewGroup.removeAllViewsInLayout();
        View subview = inflater.inflate(R.layout.main_download_maps, viewGroup);
        initUI(subview);

    }

    /**
     * Binds the views, then builds the basemap, the overlays and the web request only when online;
     * the listeners and the first carousel filter run in both cases. getMaps must follow
     * createGraphicLayers, since its callback draws markers into pointGraphicsLayer.
     */
    private void initUI(View view) {
        pager = (ViewPager) getView().findViewById(R.id.myviewpager);
        geocode = (AutoCompleteTextView) getView().findViewById(R.id.txt_down_maps_geocode);
        mapView = (MapView) view.findViewById(R.id.map);

        initGeocode();

        if (ConnectivityChangeReceiver.isOnline()) {
            createTiledLayers();
            createGraphicLayers();
            getMaps();
        }

        addMapViewTapListener();
        mapView.addViewpointChangedListener(viewpointChangedListener);
        // Runs once right away; when arrMaps is still empty, as on first creation, this hides the
        // carousel until the data arrives or the view moves.
        getIntersectedMapsWithMapviewExtent();
    }

    /**
     * Fills the search box suggestions from the local geocoding table; suggestions appear after
     * two typed characters.
     */
    private void initGeocode() {

        if (geocode != null) {
            List parameters = Database.TABLE_VW_GIS_GEOCODING.getAllGeocoding();
            final ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_dropdown_item_1line, parameters);
            geocode.setAdapter(adapter);
            geocode.setAdapter(adapter);

            //Ações relacionadas ao search text
            geocode.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            geocode.setThreshold(2);
            geocode.setSingleLine(true);
            geocode.setEms(15);
            geocode.requestFocus();
            // Choosing a suggestion searches its full text with exato true, while Enter below
            // searches the typed text with exato false.
            geocode.setOnItemClickListener((adapterView, view1, i, l) -> {
                // Hide the keyboard after click event
                InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(view1.getApplicationWindowToken(), 0);

                String extent = (String) adapter.getItem(i);
                searchByTextGeocode(extent, true);
            });
            geocode.setOnKeyListener((view, keyCode, event) -> {

                // Only key-down events are handled, so one Enter press searches once rather than
                // on both down and up.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Hide the keyboard after the enter key
                    InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

                    String extent = geocode.getText() == null ? "" : geocode.getText().toString();
                    searchByTextGeocode(extent, false);
                }
                // Returning false lets the text view still process the key itself.
                return false;
            });
        }
    }

    /**
     * Looks the value up through GeocodeDAO and moves the map to the first match's extent after
     * giving it the map's spatial reference. Null or empty input, or no match, leaves the map
     * unchanged. It returns true in every case, and errors are only logged.
     */
    public boolean searchByTextGeocode(String value, boolean exato) {

        try {
            if (value != null && !value.isEmpty()) {
                GeocodeDAO geocodeDAO = new GeocodeDAO();

                List<Geocode> l = geocodeDAO.getWhereGeocoding(value, exato);

                if (l != null && l.size() > 0) {
                    Geocode geocode = l.get(0);
                    geocode.setSpatialReference(mapView.getSpatialReference());
                    mapView.setViewpoint(new Viewpoint(geocode.getExtent()));
                    // The carousel filter runs again 1100 ms later, on the thread that created
                    // this Handler.
                    new Handler().postDelayed(() -> getIntersectedMapsWithMapviewExtent(), 1100);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("GeocodeAction", "onQueryTextSubmit", e);
        }

        return true;
    }

    /**
     * Busca lista de mapas via Web Service
     */

    private void getMaps() {
        // Fetches basemaps and runtime maps in one MultipleGETasync call. urls[0] is the basemap
        // endpoint and urls[1] the runtime map endpoint with the user code, and the success
        // callback reads the two responses in that same order. Nothing is requested while offline.
        final Context context = getActivity();

        try {

            if (ConnectivityChangeReceiver.isOnline()) {
                // create a Handler instance
                final Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // The fail callback only posts a message here; the Handler delivers it on
                        // the thread that created it, the UI thread in this flow, where the toast
                        // is shown.
                        String mensagem = (String) msg.obj;
                        Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
                    }
                };

                final ParameterRunnable successCallback = new ParameterRunnable() {
                    @Override
                    public void run() {
                        Log.d("VIVZ", "successCallback JSON");
                        // getValores().get(0) holds the list of response bodies, one per URL, in
                        // the order of urls.
                        List<String> result = (List<String>) getValores().get(0);
                        String jsonResultBasemaps = result.get(0);
                        String jsonResultMaps = result.get(1);

                        // Basemaps are parsed first so that intersectedBasemapsRuntime can match
                        // both lists once the maps are in.
                        parseJsonBasemaps(jsonResultBasemaps);
                        parseJsonMaps(jsonResultMaps);
                        intersectedBasemapsRuntime();
                    }
                };

                final ParameterRunnable failCallback = new ParameterRunnable() {
                    @Override
                    public void run() {
                        Log.d("VIVZ", "failCallback JSON");
                        Exception e = (Exception) getValores().get(0);
                        Message msg = new Message();
                        String mensagem = e.getLocalizedMessage();
                        msg.obj = mensagem;
                        mHandler.sendMessage(msg);
                        ExceptionManager.writeLog(this.getClass().getName(), "getMaps", (Exception) getValores().get(0));
                    }
                };

                String url01 = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownMapa");
                // The logged user's code is the only query parameter; for a user code of 7 the URL
                // becomes url01 followed by "?cdUsuario=7".
                String user = "?cdUsuario=" + GISagriApplication.getLoggedUser().getCdUsuario();
                String urlSyncRuntimeMap = url01 + user;

                String[] urls = new String[2];
                urls[0] = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
                urls[1] = urlSyncRuntimeMap;

                RestConnectionManager.MultipleGETasync(successCallback, failCallback, urls);
            }
        } catch (Exception e) {
            // Any failure while building or starting the request is shown as a toast and logged.
            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            ExceptionManager.writeLog(this.getClass().getName(), "getMaps", e);
        }
    }

    /**
     * Parses a JSON array of basemaps into arrBasemaps, skipping entries the list already
     * contains. Any error stops the loop and is only logged, so entries parsed before it stay in
     * the list.
     */
    private void parseJsonBasemaps(String responseJsonString) {
        try {
            JSONArray jsonArr = new JSONArray(responseJsonString);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                int cdBasemapOffline = obj.getInt("CD_BASEMAP_OFFLINE");
                String dcrNome = obj.getString("DCR_NOME");
                String dcrPath = obj.getString("DCR_PATH");
                String dataCriacaoArquivoStr = obj.getString("DATA_CRIACAO_ARQUIVO");
                // The 'T' between date and time becomes a space before the text is handed to
                // UtilsDAO.parseDBStringToDate.
                dataCriacaoArquivoStr = dataCriacaoArquivoStr.replace("T", " ");
                Date dataCriacaoArquivo = UtilsDAO.parseDBStringToDate(dataCriacaoArquivoStr);

                // Upper-right and lower-left corners, later combined into an envelope.
                double urX = obj.getDouble("UR_X");
                double urY = obj.getDouble("UR_Y");
                double llX = obj.getDouble("LL_X");
                double llY = obj.getDouble("LL_Y");

                Basemap basemap = new Basemap(cdBasemapOffline, dcrNome, dcrPath, dataCriacaoArquivo, urX, urY, llX, llY);
                if (!arrBasemaps.contains(basemap)) {
                    arrBasemaps.add(basemap);
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("TabFragmentDownloadMaps", "getBasemaps -> successCallback", e);
        }
    }

    /**
     * Lista de mapas Runtime
     */

    private void parseJsonMaps(String responseJsonString) {
        // Parses runtime maps the same way, then shows or hides the carousel and plots the maps.
        // Only ParseException and JSONException are caught here, and either one stops the loop
        // before the carousel and plot steps.
        try {
            JSONArray jsonArr = new JSONArray(responseJsonString);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.getJSONObject(i);
                String cdMapaRuntime = obj.getString("CD_MAPA_RUNTIME");
                String dcrNome = obj.getString("DCR_NOME");
                String dcrMapa = obj.getString("DCR_MAPA");
                String dcrPathArquivoGerado = obj.getString("DCR_PATH_ARQUIVO_GERADO");
                String dataCriacaoArquivoStr = obj.getString("DATA_CRIACAO_ARQUIVO");
                dataCriacaoArquivoStr = dataCriacaoArquivoStr.replace("T", " ");

                // A new formatter is built for each entry; its pattern expects the date and time
                // separated by the space inserted above.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dataCriacaoArquivo = sdf.parse(dataCriacaoArquivoStr);

                double urX = obj.getDouble("UR_X");
                double urY = obj.getDouble("UR_Y");
                double llX = obj.getDouble("LL_X");
                double llY = obj.getDouble("LL_Y");

                Map map = new Map(cdMapaRuntime, dcrNome, dcrMapa, dcrPathArquivoGerado, dataCriacaoArquivo, urX, urY, llX, llY);
                if (!arrMaps.contains(map)) {
                    arrMaps.add(map);
                }
            }

            // With no maps at all, the carousel is hidden and an alert tells the user.
            if (arrMaps.isEmpty()) {
                pager.setVisibility(View.GONE);
                DialogUtils.showAlertDialog(getContext(), getString(R.string.download_no_maps_title), getString(R.string.download_no_maps_message));
            } else {
                pager.setVisibility(View.VISIBLE);
                adapter = new CardCarouselAdapter(this, arrMaps, getChildFragmentManager());
                startCardCarousel(adapter);
            }

            // Relies on the adapter set above, since the markers and the initial zoom come from
            // adapter.getValues().
            plotRuntimeMaps();
        } catch (ParseException e) {
            ExceptionManager.writeLog("TabFragmentDownloadMaps", "getRuntimeMaps -> successCallback", e);
        } catch (JSONException e) {
            ExceptionManager.writeLog("TabFragmentDownloadMaps", "getRuntimeMaps -> successCallback", e);
        }

    }

    /**
     * Installs the adapter and a page listener that scales cards while swiping and zooms the map
     * to the selected card. Old listeners are cleared first because this runs on every rebuild,
     * and each stale listener would otherwise zoom again.
     */
    private void startCardCarousel(CardCarouselAdapter adapter) {
        pager.setAdapter(adapter);
        // this.adapter is the field; both callers assign it the same instance they pass in.
        this.adapter.notifyDataSetChanged();
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 as the next card slides in.
                if (positionOffset >= 0 && positionOffset <= 1) {
                    CardLinearLayout cur = MenuDownloadMaps.this.adapter.getRootView(position);
                    if (cur != null) {
                        // The current card shrinks to 70% while the next one grows back to full size
                        float shrink = positionOffset * 0.3f;
                        // Example: at positionOffset 0.5, shrink is 0.15, so the current card
                        // scales to 0.85 and the next also to 0.85; at 0 they are 1.0 and 0.7.
                        cur.setScaleBoth(1.0f - shrink);

                        MenuDownloadMaps.this.adapter.setCur(cur);
                        // The last card has no next card to scale.
                        if (position < (MenuDownloadMaps.this.adapter.getCount() - 1)) {
                            CardLinearLayout next = MenuDownloadMaps.this.adapter.getRootView(position + 1);
                            next.setScaleBoth(shrink + 0.7f);
                            MenuDownloadMaps.this.adapter.setNext(next);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page zooms to that card's map and draws its extent and pin.
                Map mapRuntime = MenuDownloadMaps.this.adapter.getMapValueAtPosition(position);

                MenuDownloadMaps.this.zoomToRuntimeMap(mapRuntime);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A negative page margin lets neighboring cards overlap so their edges show beside the
        // current one, and up to three pages on each side stay created.
        pager.setCurrentItem(0);
        pager.setOffscreenPageLimit(3);
        pager.setPageMargin(-350);
    }

    /**
     * Links each runtime map to every basemap whose extent intersects its own, skipping basemaps
     * already in its list. These envelopes carry no spatial reference, so the extents are compared
     * as plain coordinates. Example: a map from (0,0) to (10,10) and a basemap from (8,8) to
     * (20,20) intersect, so that basemap is added.
     */
    private void intersectedBasemapsRuntime() {
        // Attach to each runtime map the basemaps whose extent intersects it
        for (Map map : arrMaps) {
            Envelope intersectedMapEnvelope = new Envelope(new Point(map.getLlX(), map.getLlY()), new Point(map.getUrX(), map.getUrY()));

            for (Basemap basemap : arrBasemaps) {
                Envelope infoDataEnvelope = new Envelope(new Point(basemap.getLlX(), basemap.getLlY()), new Point(basemap.getUrX(), basemap.getUrY()));
                if (GeometryEngine.intersects(infoDataEnvelope, intersectedMapEnvelope)) {
                    if (!map.getBasemaps().contains(basemap)) {
                        map.getBasemaps().add(basemap);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the carousel from the maps whose envelope center lies inside the visible area, and
     * hides it when none do. Example: with the visible extent from (0,0) to (100,100), a map from
     * (90,90) to (120,120) has its center at (105,105) and is left out even though part of it
     * shows. Errors are only logged.
     */
    private void getIntersectedMapsWithMapviewExtent() {
        try {
            List<Map> arrMapFiltered = new LinkedList<>();
            // Keep the maps whose center lies within the visible area
            for (Map map : arrMaps) {
                Envelope objctIntersection = mapView.getVisibleArea().getExtent();
                if (GeometryEngine.contains(objctIntersection, createEnvelopeForMap(map).getCenter())) {
                    arrMapFiltered.add(map);
                }
            }

            if (arrMapFiltered.isEmpty()) {
                pager.setVisibility(View.GONE);

            } else {
                pager.setVisibility(View.VISIBLE);
                // The adapter field is replaced by one over the filtered list, so later reads of
                // adapter see only the visible maps.
                adapter = new CardCarouselAdapter(this, arrMapFiltered, getChildFragmentManager());
                startCardCarousel(adapter);
                this.adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "getIntersectedMapsWithMapviewExtent", e);
        }
    }

    /**
     * Builds a new ArcGISMap with a tiled basemap and a tiled label layer, reading both service
     * URLs from preferences; setting it replaces whatever the MapView showed before.
     */
    private void createTiledLayers() {
        String endpointBasemap = PreferenceManager.getInstance().getUrlPreferences("BasemapMapExtentScreen");
        String endpointLabel = PreferenceManager.getInstance().getUrlPreferences("BasemapLabelMapExtentScreen");

        ArcGISTiledLayer tiledLayer = new ArcGISTiledLayer(endpointBasemap);
        com.esri.arcgisruntime.mapping.Basemap basemap = new com.esri.arcgisruntime.mapping.Basemap(tiledLayer);

        ArcGISMap map = new ArcGISMap(basemap);
        mapView.setMap(map);

        ArcGISTiledLayer labelLayer = new ArcGISTiledLayer(endpointLabel);
        // Added as an operational layer, so the labels draw above the basemap.
        mapView.getMap().getOperationalLayers().add(labelLayer);
    }

    /**
     * Overlays draw in list order, so the selected pin appears over the extent outline, which
     * appears over the center markers.
     */
    private void createGraphicLayers() {
        extentGraphicsLayer = new GraphicsOverlay();
        pointGraphicsLayer = new GraphicsOverlay();
        selectedPointGraphicsLayer = new GraphicsOverlay();

        mapView.getGraphicsOverlays().add(pointGraphicsLayer);
        mapView.getGraphicsOverlays().add(extentGraphicsLayer);
        mapView.getGraphicsOverlays().add(selectedPointGraphicsLayer);
    }

    /**
     * Adds a center marker for each map in the adapter, then zooms to the union of all their
     * extents. Example: extents from (0,0) to (10,10) and from (5,5) to (20,15) unite into an
     * envelope from (0,0) to (20,15). With no adapter or values, it stops before zooming.
     */
    private void plotRuntimeMaps() {
        if (adapter != null && adapter.getValues() != null) {
            for (Map map : adapter.getValues()) {
                Envelope mapEnvelope = createEnvelopeForMap(map);
                drawRuntimeMapsPoint(mapEnvelope, map);
            }
        }

        if (adapter == null || adapter.getValues() == null) {
            return;
        }

        Envelope initialEnvelope = null;
        for (Map map : adapter.getValues()) {

            // The first extent starts the union, and each later one widens it.
            if (initialEnvelope == null) {
                initialEnvelope = map.getEsriExtent(mapView.getSpatialReference());
            } else {
                initialEnvelope = GeometryEngine.union(initialEnvelope, map.getEsriExtent(mapView.getSpatialReference())).getExtent();
            }

            drawRuntimeMapsPoint(map.getEsriExtent(mapView.getSpatialReference()), map);
        }

        if (initialEnvelope != null) {
            mapView.setViewpointAsync(new Viewpoint(initialEnvelope));
        }
    }

    /**
     * Adds a marker at the envelope center tagged with the map's cdMapaRuntime attribute; a null
     * envelope adds nothing. Markers accumulate, since this overlay is not cleared anywhere in
     * this class.
     */
    private void drawRuntimeMapsPoint(Envelope envelope, Map map) {

        if (envelope == null) {
            return;
        }

        Point center = envelope.getCenter();

        SimpleMarkerSymbol simpleMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.rgb(231, 76, 60), 12);
        simpleMarkerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.rgb(192, 57, 43), 1));

        HashMap<String, Object> attr = new HashMap<>();
        attr.put("cdMapaRuntime", map.getCdMapaRuntime());
        Graphic pointGraphic = new Graphic(center, attr, simpleMarkerSymbol);
        pointGraphicsLayer.getGraphics().add(pointGraphic);
    }

    /**
     * The overlay is cleared first so that only the selected map's extent stays outlined.
     */
    private void drawRuntimeMapExtent(Map map) {
        extentGraphicsLayer.getGraphics().clear();

        SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(80, 255, 0, 0), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 1.0f));
        Envelope envelope = createEnvelopeForMap(map);
        Graphic pointGraphic = new Graphic(envelope, simpleFillSymbol);
        extentGraphicsLayer.getGraphics().add(pointGraphic);
    }

    /**
     * Clearing first keeps a single pin, the one for the selected map.
     */
    private void drawRuntimeActualMapPoint(Point point) {
        selectedPointGraphicsLayer.getGraphics().clear();

        BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);

        PictureMarkerSymbol symbol = new PictureMarkerSymbol(bitmapDrawable);

        Graphic pointGraphic = new Graphic(point, symbol);
        selectedPointGraphicsLayer.getGraphics().add(pointGraphic);
    }

    /**
     * Builds the map's envelope from its lower-left and upper-right coordinates tagged with the
     * MapView's spatial reference; the coordinates are taken as already being in that reference.
     */
    private Envelope createEnvelopeForMap(Map map) {
        return new Envelope(new Point(map.getLlX(), map.getLlY(), mapView.getSpatialReference()),
            new Point(map.getUrX(), map.getUrY(), mapView.getSpatialReference()));
    }

    /**
     * Outlines the extent, zooms, then places the pin. A null map does nothing, and any error is
     * logged and skips the remaining steps.
     */
    private void zoomToRuntimeMap(Map mapRuntime) {

        if (mapRuntime != null) {
            try {
                drawRuntimeMapExtent(mapRuntime);

                zoomToMap(mapRuntime);

                Point actualPoint = createEnvelopeForMap(mapRuntime).getCenter();
                drawRuntimeActualMapPoint(actualPoint);

            } catch (Exception e) {
                ExceptionManager.writeLog("TabFragmentDownloadMaps", "addMapViewTapListener -> onSingleTap", e);
            }
        }
    }

    private void addMapViewTapListener() {

        mapView.setOnTouchListener(new MapViewTouch(getContext(), mapView));
    }

    private void addMapViewPanZoomListener() {

    }

    /**
     * The viewpoint listener is removed during this programmatic zoom so the camera move does not
     * rebuild the carousel being swiped. On completion it is re-added only if this zoom is still
     * pendingZoom: if a second card was selected meanwhile, the first zoom's callback does nothing
     * and only the latest zoom re-adds the listener.
     */
    private void zoomToMap(Map map) {
        try {
            Envelope mapEnvelope = createEnvelopeForMap(map);

            mapView.removeViewpointChangedListener(viewpointChangedListener);
            final ListenableFuture<Boolean> zoom = mapView.setViewpointAsync(new Viewpoint(map.getEsriExtent(mapView.getSpatialReference())));
            pendingZoom = zoom;
            zoom.addDoneListener(() -> {
                if (zoom == pendingZoom) {
                    mapView.addViewpointChangedListener(viewpointChangedListener);
                }
            });

        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "zoomToMap", e);
        }
    }

    /**
     * Resumes the MapView paused in onPause; mapView is null before the view is set up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.resume();
        }
    }

    /**
     * Pauses map rendering before the fragment itself pauses.
     */
    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.pause();
        }
        super.onPause();
    }

    /**
     * Releases the MapView's resources when the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void reloadFragment() {

    }

    /**
     * Keeps the default map gestures and adds a single-tap action.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        public MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
        }

        /**
         * A confirmed single tap hides the keyboard and slides the search box up out of view or
         * down into place. The new visibility is applied only when the 400 ms animation ends, so
         * the box stays visible while it slides out. Returns true, consuming the tap, when the box
         * was found.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            //FecharTeclado
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getApplicationWindowToken(), 0);

            if (getView() != null) {
                final LinearLayout search_box = (LinearLayout) getView().findViewById(R.id.search_box_download_map);
                if (search_box != null) {
                    final int newVisibility = (search_box.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE;
                    Animation anim;
                    if (search_box.getVisibility() == View.VISIBLE) {
                        // Y moves from 0 to -1 times the box's own height, so the box slides
                        // upward out of view.
                        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
                    } else {
                        // The reverse: the box starts one height above its place and slides down
                        // into it.
                        anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
                    }
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            search_box.setVisibility(newVisibility);
                        }

                    });
                    anim.setDuration(400);
                    search_box.startAnimation(anim);
                    return true;
                }
            }
            return false;
        }
    }
}
