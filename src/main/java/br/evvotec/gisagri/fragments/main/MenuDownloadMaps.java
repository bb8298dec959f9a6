/*
 * Shows a map next to a card carousel of maps that can be downloaded, and lets the user pick one.
 * On view creation the map gets its basemap, label layer, three graphics overlays, tap handler and
 * viewpoint listener. A background thread then syncs edit-group metadata, and that request's
 * success handler starts the request for the downloadable-maps list. That list is parsed on the UI
 * thread into mapsToDownload, shown as cards and plotted as center points, and then the geocode
 * search box is loaded. Panning rebuilds the carousel from the maps centered in view, while
 * selecting a card zooms to its map.
 */
package br.evvotec.gisagri.fragments.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.evvotec.gisagri.DTO.MapDownloadDTO;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.SplashScreenActivity;
import br.evvotec.gisagri.adapters.cardview.downloadmap.DownloadMapCarouselAdapter;
import br.evvotec.gisagri.components.CardLinearLayout;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.fragments.main.tabs.IReloadableFragment;
import br.evvotec.gisagri.interfaces.NewDownloadReloadCallback;
import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.GisagriMobile;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * reloadFragment is empty; after a failed request, the offline layout's reload button goes through
 * the host's NewDownloadReloadCallback instead.
 */
public class MenuDownloadMaps extends Fragment implements IReloadableFragment {

    private MapView mapView = null;
    /**
     * Full list parsed from the server response. Carousel rebuilds after panning show a filtered
     * copy built from it, so this field keeps every received map.
     */
    private List<MapDownloadDTO> mapsToDownload;
    /**
     * Taken from the host activity in onAttach; in this fragment it is used only by the offline
     * reload button.
     */
    private NewDownloadReloadCallback mNewDownloadReloadCallback;

    private RelativeLayout layoutOffline;
    private RelativeLayout layoutCard;
    private RelativeLayout layoutList;
    public ViewPager pager;
    /**
     * Replaced on every carousel rebuild; plotRuntimeMaps and the page listener read whichever
     * adapter is current.
     */
    public DownloadMapCarouselAdapter cardAdapter;
    private RecyclerView listAdapter;

    public AutoCompleteTextView geocode;
    private ImageView clearGeocodeText;
    /**
     * Kept in a field so onStop can cancel the suggestion load if the fragment stops first.
     */
    private AsyncTask<Void, Void, Void> loadGeocodeTask;

    /**
     * The three overlays are added in createGraphicLayers in the order points, extent, selected
     * point, so the selected-map pin draws above the rest.
     */
    private GraphicsOverlay pointGraphicsLayer = null;
    private GraphicsOverlay selectedPointGraphicsLayer = null;
    private GraphicsOverlay extentGraphicsLayer = null;

    VIEW_MODE viewMode = VIEW_MODE.CARD;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NewDownloadReloadCallback, or this cast throws
        // ClassCastException while attaching.
        mNewDownloadReloadCallback = (NewDownloadReloadCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_main_download_map, container, false);
        this.layoutCard = view.findViewById(R.id.ly_download_map_card_view);
        this.layoutList = view.findViewById(R.id.ly_download_map_list_view);
        this.layoutOffline = view.findViewById(R.id.ly_download_map_offline);

        this.pager = view.findViewById(R.id.maps_pager_download_map);
        this.geocode = view.findViewById(R.id.txt_down_maps_geocode);
        this.clearGeocodeText = view.findViewById(R.id.txt_down_maps_geocode_clear);

        this.mapView = view.findViewById(R.id.mapview_download_map);
        this.mapView.setAttributionTextVisible(true);
        // Layers and overlays are built before any response arrives, so plotRuntimeMaps can add
        // graphics as soon as the list is parsed.
        prepareMap();

        // Stays open until the success handler's finally block, the fail listener or the
        // invalid-credentials listener dismisses it.
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(view.getContext(),
                getString(R.string.download_map_search_map_info), true);

        final GisagriMobile gisagriMobile = new GisagriMobile();
        gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {
            @Override
            public void onSuccess(final Object body, int statusCode) {
                // The request runs on a worker thread and the fragment may be detached by the time
                // it answers, so a null activity ends the handler before any UI work.
                Activity activity = MenuDownloadMaps.this.getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Type listType = new TypeToken<List<MapDownloadDTO>>() {}.getType();
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(Date.class, new DateDeserializer())
                                    .create();

                            MenuDownloadMaps.this.mapsToDownload = gson.fromJson(body.toString(), listType);
                            // List.remove(Object) drops one null element, the first found, before
                            // the list is checked for emptiness and handed to the adapter.
                            MenuDownloadMaps.this.mapsToDownload.remove(null);

                            // With an empty list no adapter is created, so the plotRuntimeMaps
                            // call below returns without drawing or zooming.
                            if (MenuDownloadMaps.this.mapsToDownload.isEmpty()) {
                                MenuDownloadMaps.this.pager.setVisibility(View.GONE);
                                DialogUtils.showAlertDialog(
                                        MenuDownloadMaps.this.getContext(),
                                        MenuDownloadMaps.this.getString(R.string.download_no_maps_title),
                                        MenuDownloadMaps.this.getString(R.string.download_no_maps_message));
                            } else {
                                showMapsToDownload();
                            }

                            plotRuntimeMaps();
                        } catch (Exception e) {
                            ExceptionManager.writeLog(getClass().getName(), "onViewCreated -> Thread (run)", e);
                        } finally {
                            progressDialog.dismiss();
                            loadGeocode();
                        }

                    }
                });
            }
        });

        // Overwrites the stored last user and restarts at the splash screen; NEW_TASK together
        // with CLEAR_TASK removes the current task's activities so back navigation cannot return
        // here.
        gisagriMobile.setOnInvalidCredentialsListener((message, statusCode) -> {
            progressDialog.dismiss();

            Intent starterIntent = new Intent(getActivity(),
                    SplashScreenActivity.class);
            starterIntent.setAction(Intent.ACTION_VIEW);
            starterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            starterIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            starterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            starterIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            PreferenceManager.getInstance().setLastUser("", "");
            startActivity(starterIntent);
        });


        // Hides both the card and list layouts and shows the offline layout, whose reload button
        // asks the host to rebuild the download screen.
        gisagriMobile.setOnFailListener((message, statusCode) -> {
            progressDialog.dismiss();
            Activity activity = MenuDownloadMaps.this.getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {

                layoutCard.setVisibility(View.GONE);
                layoutList.setVisibility(View.GONE);

                layoutOffline.setVisibility(View.VISIBLE);

                Button btnReload = layoutOffline.findViewById(R.id.bt_reload_fragment);
                btnReload.setOnClickListener(view1 ->
                        mNewDownloadReloadCallback.onButtonNewDownloadClicked());
            });
        });

        // The edit-groups metadata sync runs first, and the maps list is requested only from its success listener,
        // so the two requests always run in this order.
        final GisagriMobile syncMobile = new GisagriMobile();
        syncMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() {

            @Override
            public void onSuccess(Object body, int statusCode) {
                try {
                    // A failure while storing the metadata is only logged; the maps-list request
                    // below sits outside the try, so it still starts.
                    Database.TABLE_GIS_GRP_EDIT_RUNTIME.manageEditaveis(getContext(),
                            body.toString(), false);
                } catch (Exception e) {
                    ExceptionManager.writeLog("BaseSync", "syncGeodatabaseEdits", e);
                }

                // Started on its own thread so the network call stays off whatever thread
                // delivered this callback.
                new Thread(gisagriMobile::listMapsToDownload).start();
            }
        });

        // Returns the view at once; everything after this point arrives through the listeners
        // registered above.
        new Thread(syncMobile::syncMetadataEdits).start();
        return view;
    }

    /**
     * Any exception during setup is logged and stops the remaining steps, so the map can be left
     * with only some of its layers or listeners.
     */
    private void prepareMap() {
        if (this.mapView == null) {
            return;
        }

        try {
            createTiledLayers();
            createGraphicLayers();
            addMapViewTapListener();
            // From now on every pan or zoom rebuilds the carousel through
            // getIntersectedMapsWithMapviewExtent.
            this.mapView.addViewpointChangedListener(this.viewpointChangedListener);
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "prepareMap", e);
        }
    }

    /**
     * Both tile URLs come from stored preferences; the first becomes the basemap and the second is
     * stacked on top of it as an operational label layer.
     */
    private void createTiledLayers() {
        String urlTiledLayer = PreferenceManager.getInstance().getUrlPreferences(
                "BasemapMapExtentScreen");
        String urlTiledLayerLabels = PreferenceManager.getInstance().getUrlPreferences(
                "BasemapLabelMapExtentScreen");

        ArcGISTiledLayer tiledBasemap = new ArcGISTiledLayer(urlTiledLayer);
        Basemap basemap = new Basemap(tiledBasemap);
        ArcGISMap map = new ArcGISMap(basemap);
        this.mapView.setMap(map);

        ArcGISTiledLayer tiledLayerLabels = new ArcGISTiledLayer(urlTiledLayerLabels);
        this.mapView.getMap().getOperationalLayers().add(tiledLayerLabels);
    }



    private void createGraphicLayers() {
        this.extentGraphicsLayer = new GraphicsOverlay();
        this.pointGraphicsLayer = new GraphicsOverlay();
        this.selectedPointGraphicsLayer = new GraphicsOverlay();

        this.mapView.getGraphicsOverlays().add(this.pointGraphicsLayer);
        this.mapView.getGraphicsOverlays().add(this.extentGraphicsLayer);
        this.mapView.getGraphicsOverlays().add(this.selectedPointGraphicsLayer);
    }

    private void addMapViewTapListener() {
        this.mapView.setOnTouchListener(new MapViewTouch(getContext(), this.mapView));
    }

    /**
     * Reads suggestion strings from the local database on a worker thread, then on the UI thread
     * wires the clear icon, the dropdown adapter and the selection, Enter-key and text-change
     * handlers.
     */
    private void loadGeocode() {
        if (this.geocode == null) {
            return;
        }

        this.loadGeocodeTask = new AsyncTask<Void, Void, Void>() {
            List<String> geocodeOptionsList;

            @Override
            protected void onPreExecute() {
                // Disabled while loading so nothing is typed before the suggestion adapter exists.
                geocode.setEnabled(false);
                geocode.setHint(R.string.loading_geocode_suggestions);
            }

            @Override
            protected Void doInBackground(Void... params) {
                geocodeOptionsList = Database.TABLE_VW_GIS_GEOCODING.getAllGeocoding();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Drawable clearGeocodeDrawable = clearGeocodeText.getDrawable();
                ColorUtils.colorizeDrawable(clearGeocodeDrawable, ResourcesUtil.getColorFromResources(R.color.asbestos));
                clearGeocodeText.setImageDrawable(clearGeocodeDrawable);
                // Clearing the text fires the TextWatcher below, which then hides this icon.
                clearGeocodeText.setOnClickListener(v -> geocode.setText(""));

                final ArrayAdapter adapter = new ArrayAdapter(getContext(),
                        android.R.layout.simple_dropdown_item_1line,
                        geocodeOptionsList);

                geocode.setAdapter(adapter);
                geocode.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                // Suggestions appear only once two characters are typed, e.g. "sa" opens the
                // dropdown but "s" does not.
                geocode.setThreshold(2);
                geocode.setSingleLine(true);
                geocode.setEms(15);
                geocode.requestFocus();
                // Picking a suggestion hides the keyboard and runs an exact search on the chosen
                // text.
                geocode.setOnItemClickListener((parent, view, position, id) -> {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    searchByTextGeocode((String) adapter.getItem(position), true);
                });

                // Acts only on ACTION_DOWN, so Enter triggers one search rather than one per key
                // phase. Typed text gets a non-exact search, and returning false leaves the event
                // to the default handling.
                geocode.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        searchByTextGeocode(geocode.getText() == null ? "" : geocode.getText().toString(), false);
                    }

                    return false;
                });

                geocode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // INVISIBLE rather than GONE keeps the icon's space, so the input field
                        // does not shift as text appears and disappears.
                        clearGeocodeText.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void afterTextChanged(Editable s) {}
                });

                geocode.setEnabled(true);
                geocode.setHint(R.string.search);
            }
        };

        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queuing on
        // the serial default executor.
        this.loadGeocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from UI listeners, so the DAO query runs on the UI thread. An empty keyword or no
     * results leaves the map unchanged; otherwise the map zooms to the first result's extent.
     */
    private void searchByTextGeocode(String pKeyword, boolean pIsExactSearch) {
        try {
            if (pKeyword == null || pKeyword.isEmpty())
                return;

            GeocodeDAO geocodeDao = new GeocodeDAO();
            List<Geocode> listResults = geocodeDao.getWhereGeocoding(pKeyword, pIsExactSearch);

            if (listResults == null || listResults.size() <= 0)
                return;

            Geocode geocodeToZoom = listResults.get(0);

            // Given the map's spatial reference before getExtent is read, so the Viewpoint is
            // built in the map's coordinate system.
            geocodeToZoom.setSpatialReference(this.mapView.getSpatialReference());

            this.mapView.setViewpointAsync(new Viewpoint(geocodeToZoom.getExtent()));
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "searchByTextGeocode", e);
        }
    }

    /**
     * Shows every received map, unlike the extent-filtered rebuilds that follow later viewpoint
     * changes.
     */
    private void showMapsToDownload() {
        if (this.mapsToDownload == null || this.mapsToDownload.size() == 0)
            return;

        this.pager.setVisibility(View.VISIBLE);
        this.cardAdapter = new DownloadMapCarouselAdapter(this, this.mapsToDownload, getChildFragmentManager());
        startCardCarousel(this.cardAdapter);
    }

    /**
     * Old page listeners are cleared before adding a new one, so repeated rebuilds do not stack
     * several scaling and zooming handlers on the same pager.
     */
    private void startCardCarousel(DownloadMapCarouselAdapter customCardAdapter) {
        this.pager.setAdapter(customCardAdapter);
        this.cardAdapter.notifyDataSetChanged();

        this.pager.clearOnPageChangeListeners();
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Worked example: offset 0.5 becomes 0.15, so the current card scales to 0.85 and
                // the next grows from 0.7 to 0.85. At offset 0 they are 1.0 and 0.7; near 1 they
                // are 0.7 and 1.0.
                if (v >= 0.0F && v <= 1.0F) {
                    CardLinearLayout cur = MenuDownloadMaps.this.cardAdapter.getRootView(i);
                    if (cur != null) {
                        // Shrink the current card and grow the next one while scrolling
                        v *= 0.3F;
                        cur.setScaleBoth(1.0F - v);
                        MenuDownloadMaps.this.cardAdapter.setCur(cur);

                        // The last page has no next card, so only the current one is scaled.
                        if (i < cardAdapter.getCount() - 1) {
                            CardLinearLayout next = MenuDownloadMaps.this.cardAdapter.getRootView(i + 1);
                            next.setScaleBoth(0.7F + v);
                            MenuDownloadMaps.this.cardAdapter.setNext(next);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Zooms to the selected map, drawing its extent and pin; see zoomToMap for how
                // this avoids rebuilding the carousel.
                zoomToRuntimeMap(MenuDownloadMaps.this.cardAdapter.getMapValueAtPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Keeps three pages on each side alive, and the negative margin of 350 pixels overlaps
        // neighbouring pages so their edges peek in beside the current card.
        this.pager.setOffscreenPageLimit(3);
        this.pager.setPageMargin(-350);
    }

    /**
     * A map counts as in view when the center of its extent lies inside the visible area's extent,
     * not when the extents merely overlap; maps without an extent are skipped. With no match the
     * pager is hidden, otherwise a new adapter replaces the old one.
     */
    private void getIntersectedMapsWithMapviewExtent() {
        try {
            List<MapDownloadDTO> intersectedMaps = new LinkedList<>();
            if (this.mapsToDownload != null) {
                for (MapDownloadDTO m : this.mapsToDownload) {
                    if(m.getEsriExtent(this.mapView.getSpatialReference()) == null){
                        continue;
                    }

                    if (GeometryEngine.contains(this.mapView.getVisibleArea().getExtent(), m.getEsriExtent(this.mapView.getSpatialReference()).getCenter())) {
                        intersectedMaps.add(m);
                    }
                }
            }

            if (intersectedMaps.isEmpty()) {
                this.pager.setVisibility(View.GONE);
            } else {
                this.pager.setVisibility(View.VISIBLE);
                this.cardAdapter = new DownloadMapCarouselAdapter(this, intersectedMaps, getChildFragmentManager());
                startCardCarousel(this.cardAdapter);
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "getIntersectedMapsWithMapviewExtent", e);
        }
    }

    /**
     * Fires on every viewpoint change, including the zoom started by plotRuntimeMaps; zoomToMap
     * detaches it for the length of a card zoom.
     */
    private ViewpointChangedListener viewpointChangedListener = viewpointChangedEvent -> getIntersectedMapsWithMapviewExtent();

    /**
     * Holds only the most recent card zoom, so an earlier zoom that finishes late cannot reattach
     * the viewpoint listener.
     */
    private ListenableFuture<Boolean> pendingZoom;

    /**
     * Keeps the default pan and zoom gestures; a confirmed single tap hides the keyboard and
     * slides the search box out of or into view. Returning true consumes the tap.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {

        public MapViewTouch(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            InputMethodManager imm = (InputMethodManager)
                    MenuDownloadMaps.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MenuDownloadMaps.this.getView().getApplicationWindowToken(), 0);

            if (MenuDownloadMaps.this.getView() == null)
                return false;

            final LinearLayout search_box = MenuDownloadMaps.this.getView().findViewById(R.id.search_box_download_map);
            if (search_box == null)
                return false;

            // Computed before the animation starts but applied only when it ends, so a box that is
            // sliding out stays visible until it has left the screen.
            int newVisibility = search_box.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;

            Animation translate;
            // A visible box moves from its own position up by its full height; a hidden box moves
            // from one height above back down to its place.
            if (search_box.getVisibility() == View.VISIBLE) {
                translate = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            } else {
                translate = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            translate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    search_box.setVisibility(newVisibility);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });


            // Both slides take 400 milliseconds.
            translate.setDuration(400);
            search_box.startAnimation(translate);


            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must follow the fragment lifecycle; resume here and pause below let it start and
        // stop its rendering along with the fragment.
        if (this.mapView != null) this.mapView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) this.mapView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.loadGeocodeTask != null) {
            // After cancel, AsyncTask does not call onPostExecute, so a stopped fragment's views
            // are not wired with the late suggestion results.
            this.loadGeocodeTask.cancel(true);
        }
    }

    @Override
    public void reloadFragment() {
    }

    private enum VIEW_MODE {
        CARD,
        LIST
    }

    /**
     * Zooms to the union of all carousel maps' extents and drops a center point for each. Worked
     * example: extents spanning x 0–10 and x 20–30 give a union spanning x 0–30. A null first
     * extent leaves g null, so the next non-null extent seeds it. The resulting viewpoint change
     * reaches viewpointChangedListener and rebuilds the carousel.
     */
    private void plotRuntimeMaps() {
        if (this.cardAdapter == null ||
                this.cardAdapter.getValues() == null ||
                this.cardAdapter.getCount() <= 0) {
            return;
        }

        Envelope g = null;
        for (MapDownloadDTO currentMap : this.cardAdapter.getValues()) {
            if (g == null)
                g = currentMap.getEsriExtent(this.mapView.getSpatialReference());

            else if (currentMap.getEsriExtent(this.mapView.getSpatialReference()) != null)
                g = GeometryEngine.union(g, currentMap.getEsriExtent(this.mapView.getSpatialReference())).getExtent();

            drawRuntimeMapsPoint(currentMap.getEsriExtent(this.mapView.getSpatialReference()), currentMap);
        }

        if (g != null)
            this.mapView.setViewpointAsync(new Viewpoint(g));
    }

    // Plota o ponto central em todos os mapas que foram carregados pela API REST.
    // Este ponto é utilizado para identificar qual é o envelope do mapa, ao navegar no carousel
    private void drawRuntimeMapsPoint(Envelope mapEnvelope, MapDownloadDTO map) {
        // Maps without an extent get no point. Points accumulate, since nothing in this method
        // clears pointGraphicsLayer.
        if (mapEnvelope == null)
            return;

        Point pointGeometry = mapEnvelope.getCenter();
        SimpleMarkerSymbol pointSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                Color.rgb(231, 76, 60), 12);
        SimpleLineSymbol outline = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                Color.rgb(192, 57, 43), 1);
        pointSymbol.setOutline(outline);
        HashMap<String, Object> attr = new HashMap<>();
        // The map id is stored on the graphic under the attribute cdMapaRuntime.
        attr.put("cdMapaRuntime", map.getId());
        Graphic pointGraphic = new Graphic(pointGeometry, attr, pointSymbol);
        this.pointGraphicsLayer.getGraphics().add(pointGraphic);
    }

    /**
     * Draws the selected extent, starts the zoom, then moves the pin. Any exception is logged,
     * which can leave the extent drawn without a pin.
     */
    private void zoomToRuntimeMap(MapDownloadDTO mapDTO) {
        if (mapDTO == null ||
                mapDTO.getEsriExtent(this.mapView.getSpatialReference()) == null) {
            return;
        }

        try {
            drawRuntimeMapExtent(mapDTO);
            zoomToMap(mapDTO);
            drawRuntimeCurrentMapPoint(mapDTO.getEsriExtent(this.mapView.getSpatialReference()).getCenter());
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "zoomToRuntimeMap", e);
        }
    }

    private void drawRuntimeMapExtent(MapDownloadDTO mapDTO) {
        // Cleared first so only the selected map's extent is shown; the fill alpha of 80 out of
        // 255 gives about 31 percent opacity.
        this.extentGraphicsLayer.getGraphics().clear();

        SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
                Color.argb(80, 255, 0, 0),
                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 1));

        Graphic graphicFill = new Graphic(mapDTO.getEsriExtent(this.mapView.getSpatialReference()), fillSymbol);
        this.extentGraphicsLayer.getGraphics().add(graphicFill);
    }

    private void drawRuntimeCurrentMapPoint(Point point) {
        // Cleared first so only one pin marks the selected map.
        this.selectedPointGraphicsLayer.getGraphics().clear();

        // PictureMarkerSymbol needs a BitmapDrawable, so the map_pin mipmap must decode to one or
        // this cast fails.
        BitmapDrawable pointDrawable = (BitmapDrawable)
                ResourcesUtil.getDrawableFromResources(getActivity(), R.mipmap.map_pin);

        PictureMarkerSymbol pointSymbol = new PictureMarkerSymbol(pointDrawable);
        Graphic pointGraphic = new Graphic(point, pointSymbol);
        this.selectedPointGraphicsLayer.getGraphics().add(pointGraphic);
    }

    private void zoomToMap(MapDownloadDTO mapDTO) {
        try {
            if (mapDTO != null &&
                    mapDTO.getEsriExtent(this.mapView.getSpatialReference()) != null) {
                // Detach the viewpoint listener while zooming so the carousel is not rebuilt
                this.mapView.removeViewpointChangedListener(this.viewpointChangedListener);
                // The future completes when the viewpoint animation ends.
                final ListenableFuture<Boolean> zoom = this.mapView.setViewpointAsync(new Viewpoint(mapDTO.getEsriExtent(this.mapView.getSpatialReference())));
                this.pendingZoom = zoom;
                // The done listener runs whether the zoom finished or was interrupted, but only
                // the latest zoom reattaches the listener. Example: pick card 1, then card 2
                // quickly; when zoom 1 ends, pendingZoom already holds zoom 2, so the listener
                // stays detached until zoom 2 ends.
                zoom.addDoneListener(() -> {
                    if (zoom == pendingZoom) {
                        mapView.addViewpointChangedListener(viewpointChangedListener);
                    }
                });
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(getClass().getName(), "zoomToMap", e);
        }
    }
}
