/*
 * Provides a map tool fragment that solves a route between two stop markers, lets the user sketch
 * barriers and can hand the result to a navigation fragment. On attach it borrows the host
 * activity's map view and work point. On view creation it registers its graphics overlays, fills
 * two autocomplete fields from a background geocoding query, takes over map taps and loads a route
 * task from a mobile map package or a geodatabase folder under the work folder's network
 * directory. Taps, suggestion picks and the location button add markers and solve between the last
 * two. Closing detaches the overlays and restores the previous touch listener.
 */
package br.evvotec.gisagri.fragments.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.RouteStop;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.SketchCreationMode;
import com.esri.arcgisruntime.mapping.view.SketchEditor;
import com.esri.arcgisruntime.mapping.view.WrapAroundMode;
import com.esri.arcgisruntime.symbology.CompositeSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;
import com.esri.arcgisruntime.tasks.networkanalysis.DirectionManeuver;
import com.esri.arcgisruntime.tasks.networkanalysis.PolygonBarrier;
import com.esri.arcgisruntime.tasks.networkanalysis.PolylineBarrier;
import com.esri.arcgisruntime.tasks.networkanalysis.Route;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteParameters;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteResult;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteTask;
import com.esri.arcgisruntime.tasks.networkanalysis.Stop;
import com.esri.arcgisruntime.tasks.networkanalysis.TravelMode;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Created through newInstance so the serialized map travels in the arguments; onAttach runs before
 * onCreateView in the fragment lifecycle, which the view setup needs because it uses the map view
 * taken there.
 */
public class RouteTool extends FragmentTool {

    /**
     * Backs the text search run when a suggestion is picked; created in onCreateView.
     */
    public GeocodeDAO geocodeDAO;
    /**
     * Geodatabase opened from the network folder when the route data is not a map package; its
     * tables feed featureTables once loaded.
     */
    public Geodatabase localGdb;
    /**
     * Arguments key under which newInstance stores the map and onCreateView reads its extent back.
     */
    public static final String PARAM_MAP = "PARAM_MAP";
    /**
     * Street layer chosen by setStreetLayer as one whose table has a MAX_SPEED field; being static
     * it is shared by every instance of this tool and keeps its last value after the tool closes.
     */
    private static FeatureLayer streetLayer;

    private AutoCompleteTextView routeTextOrigem;
    private AutoCompleteTextView routeTextDestino;
    private ImageView route_close_tool, locationFromClear, locationToClear;
    private FloatingActionButton fabNavigation;
    private com.github.clans.fab.FloatingActionButton map_route_barrier_line, map_route_barrier_polygon;
    private FloatingActionMenu fabBarrier;
    private FloatingActionButton map_route_action_gps;
    /**
     * Static list of network feature tables, filled by loadFeatureTables or by setStreetLayer; it
     * stays null until one of those loads completes.
     */
    private static ArrayList<FeatureTable> featureTables;
    private MapView mapView;
    /**
     * Touch listener the map view had before this tool replaced it; finishRouteTool puts it back.
     */
    private View.OnTouchListener mOldOnSingleTapListener;
    /**
     * Point supplied by the host activity; when present, the route starts at the device location
     * and ends here without any tap.
     */
    private Point workPoint;
    /**
     * Label for workPoint; when null the destination field shows the not-found text instead.
     */
    private String textFromCurrentPoint;
    private Toolbar routeBarrierActions;
    private LinearLayout lnltPanelTipoVeiculo;
    /**
     * mapExtent is the envelope of the map passed in the arguments; currentExtent is handed to
     * reverse geocoding in geoView.
     */
    private Envelope currentExtent, mapExtent;
    private Bundle bundle;
    /**
     * The marker overlay keeps the stop graphics with the origin at index 0 and the destination at
     * index 1; the route overlay holds the latest solved line; the barrier overlay holds committed
     * sketches; hiddenSegmentsLayer holds one graphic per maneuver for navigation.
     */
    private GraphicsOverlay markerPointGraphicsOverlay, routeGraphicsOverlay, barrierGraphicsOverlay,
            hiddenSegmentsLayer;
    /**
     * Type of the stop most recently removed by emptying a field, or null after the last marker is
     * cleared; geoView and removePreviousRoutePointer read it to decide which slot a new stop
     * fills.
     */
    private RouteStop.StopType stopDeleted;
    private CoordinatorLayout routeResultFrame;
    private TextView routeDistance, routeTime;
    protected PowerManager.WakeLock mWakeLock;
    private ArcGISMap mmpkMap;
    private View view, routeShowRoute, routeNoRoute;
    private AppBarLayout rota_app_bar;

    /**
     * Created by initNetwork or initNetworkMmpk; solves and travel mode checks go through it, so
     * it stays null until the network files are found.
     */
    private RouteTask routeTask;
    /**
     * Default parameters built once the task loads; route() rewrites their stops and barriers on
     * every solve, and the travel mode buttons change their mode.
     */
    private RouteParameters routeParameters;
    private RouteResult routeResult;
    /**
     * First route of the latest successful solve; navigation reads its maneuvers and geometry.
     */
    private Route route;


    /**
     * Non-null while the navigation fragment is shown; onBackPressed uses it to close navigation
     * instead of the whole tool.
     */
    private NavigationTool navigationFragment;


    /**
     * Stores the map as a serializable argument so it is available again when the fragment view is
     * created.
     */
    public static RouteTool newInstance(GISagriMap gisagriMap) {

        RouteTool fragment = new RouteTool();
        Bundle bundle = new Bundle();

        bundle.putSerializable(PARAM_MAP, gisagriMap);

        fragment.setArguments(bundle);
        return fragment;

    }

    /**
     * Tells whether route data exists under the work folder's network directory. A map package
     * found there answers true at once; otherwise the first subdirectory is taken, or the first
     * subdirectory inside it when that one is named data, and any file in it whose name contains
     * _schema answers true. For example network/data/roads/ holding roads_schema gives true. A
     * missing folder or one without subdirectories throws when the array is read, and the catch
     * logs that and returns false.
     */
    public static boolean existsRouteFiles() {
        try {
            boolean isMmpk = false;
            File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");
            File foundMmpk = FileManager.findFileByType(folder, ".mmpk", true, true);
            if (foundMmpk != null) {
                isMmpk = true;
                return true;
            } else if (!isMmpk) {
                File[] listData = folder.listFiles(File::isDirectory);
                File dataFolder = listData[0];
                boolean isDataFolder = dataFolder.isDirectory() && dataFolder.getName().equals("data");
                if (isDataFolder) {
                    File[] listFeatureDataset = dataFolder.listFiles(File::isDirectory);
                    dataFolder = listFeatureDataset[0];
                }
                File[] list = dataFolder.listFiles(File::isFile);
                for (File item : list) {
                    if (item.getName().contains("_schema")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(RouteTool.class.getSimpleName(), "existsRouteFiles", e);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds the tool view and wires it to the shared map view. The finally block returns the
     * inflated view even when a step throws, so a partly wired tool can still be shown while the
     * steps after the failing one are skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_route_tool, container, false);

        try {

            geocodeDAO = new GeocodeDAO();

            // Reads the extent of the map passed by newInstance; without that argument this throws
            // and the remaining setup is skipped.
            mapExtent = ((GISagriMap)this.getArguments().getSerializable(RouteTool.PARAM_MAP)).getExtent().getEnvelope();

            routeTextOrigem = (AutoCompleteTextView) view.findViewById(R.id.route_txt_origem);
            map_route_barrier_line = (com.github.clans.fab.FloatingActionButton) view.findViewById(R.id.map_route_barrier_line);
            map_route_barrier_polygon = (com.github.clans.fab.FloatingActionButton) view.findViewById(R.id.map_route_barrier_polygon);
            routeTextDestino = (AutoCompleteTextView) view.findViewById(R.id.route_txt_destino);
            locationFromClear = (ImageView) view.findViewById(R.id.route_clear_origem);
            locationToClear = (ImageView) view.findViewById(R.id.route_clear_destino);
            fabBarrier = (FloatingActionMenu) view.findViewById(R.id.map_route_barrier);


            rota_app_bar = (AppBarLayout) view.findViewById(R.id.rota_app_bar);
            lnltPanelTipoVeiculo = (LinearLayout) view.findViewById(R.id.lnltPanelTipoVeiculo);
            route_close_tool = (ImageView) view.findViewById(R.id.route_close_tool);
            routeResultFrame = view.findViewById(R.id.route_bottom_result);
            routeDistance = view.findViewById(R.id.route_distance);
            routeTime = view.findViewById(R.id.route_time);
            fabNavigation = view.findViewById(R.id.route_start_navigation);
            routeShowRoute = view.findViewById(R.id.route_show_route);
            routeNoRoute = view.findViewById(R.id.route_no_route);
            map_route_action_gps = (FloatingActionButton) view.findViewById(R.id.map_route_action_gps);
            routeBarrierActions = (Toolbar) view.findViewById(R.id.route_toolbar_edition);

            // Fresh overlays are made for each view and registered on the shared map view;
            // finishRouteTool detaches the marker, route and barrier overlays again when the tool
            // closes.
            markerPointGraphicsOverlay = new GraphicsOverlay();
            routeGraphicsOverlay = new GraphicsOverlay();
            barrierGraphicsOverlay = new GraphicsOverlay();
            hiddenSegmentsLayer = new GraphicsOverlay();


            mapView.getGraphicsOverlays().add(markerPointGraphicsOverlay);
            mapView.getGraphicsOverlays().add(routeGraphicsOverlay);
            mapView.getGraphicsOverlays().add(barrierGraphicsOverlay);
            mapView.getGraphicsOverlays().add(hiddenSegmentsLayer);
            // Hands the sketch editor to the map view so barrier sketches draw and receive touches
            // there.
            mapView.setSketchEditor(sketchGraphicsOverlay);

            // Loads every geocoding string off the UI thread; onPostExecute then runs on the UI
            // thread, where the autocomplete fields can be touched.
            new AsyncTask<Void, Void, List<String>>() {
                /**
                 * Override this method to perform a computation on a background thread. The
                 * specified parameters are the parameters passed to {@link #execute}
                 * by the caller of this task.
                 * <p>
                 * This method can call {@link #publishProgress} to publish updates
                 * on the UI thread.
                 *
                 * @param voids The parameters of the task.
                 * @return A result, defined by the subclass of this task.
                 * @see #onPreExecute()
                 * @see #onPostExecute
                 * @see #publishProgress
                 */
                @Override
                protected List<String> doInBackground(Void... voids) {
                    try {
                        return Database.TABLE_VW_GIS_GEOCODING.getAllGeocoding();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A failed query yields null, which still reaches onPostExecute.
                    return null;
                }

                @Override
                protected void onPostExecute(List<String> stringList) {
                    try {
                        prepareAutoComplete(routeTextOrigem, stringList, locationFromClear, RouteStop.StopType.FROM);
                        prepareAutoComplete(routeTextDestino, stringList, locationToClear, RouteStop.StopType.TO);
                        // Pads the geofence content below the route app bar once the fields are
                        // set up.
                        notificationPosition(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.execute();

            // Replaces the map's touch handling so single taps place stops through geoView; the
            // previous listener was saved in onAttach.
            final DefaultMapViewOnTouchListener mapViewOnTouch = new MapViewTouch(getContext(), mapView);
            mapView.setOnTouchListener(mapViewOnTouch);

            map_route_action_gps.setOnClickListener(view -> {
                // Acts only while the origin field is empty: the location marker is inserted at
                // index 0 so it becomes the origin ahead of any destination already placed, then
                // the route is solved.
                if (String.valueOf(routeTextOrigem.getText()).equals("")) {
                    Point myLocation = mapView.getLocationDisplay().getLocation().getPosition();

                    routeTextOrigem.setText("Meu Local");
                    Graphic pointByMyLocation = graphicForPoint(myLocation, true, 1);
                    markerPointGraphicsOverlay.getGraphics().add(0, pointByMyLocation);
                    route();
                }
            });

            barrierGraphicsOverlay.getGraphics().clear();
            routeGraphicsOverlay.getGraphics().clear();
            markerPointGraphicsOverlay.getGraphics().clear();

            route_close_tool.setOnClickListener(view -> finishRouteTool());

            // The location display starts asynchronously, so the map location read below can still
            // be null; the else branch guards for that, and geoView or addStop add the location
            // marker later.
            mapView.getLocationDisplay().startAsync();

            //Verifica se a rede utilizada para criar as rotas é .mmpk ou um .gdb extraido fisicamente na pasta network
            //A configuração das rotas é diferente para cada tipo de mapa
            if(isRouteFileMMPK()) {
                this.initNetworkMmpk();
            } else {
                this.initNetwork();
            }

            initTools();
            // The barrier menu must exist before the geometry listener below runs, because that
            // listener looks its items up by the IDs created there (0 finish, 1 delete, 3 undo).
            createBarrierMenuOptions(routeBarrierActions);

            // On every sketch change, finish shows only for a valid sketch, delete shows as soon
            // as there is any change, and undo shows while the editor can undo.
            sketchGraphicsOverlay.addGeometryChangedListener(sketchGeometryChangedEvent -> {
                routeBarrierActions.getMenu().findItem(0).setVisible(sketchGraphicsOverlay.isSketchValid());
                routeBarrierActions.getMenu().findItem(1).setVisible(true);
                routeBarrierActions.getMenu().findItem(3).setVisible(sketchGraphicsOverlay.canUndo());
            });

            // With a work point both stops are known at once: the location marker labelled 1 is
            // the origin and the work point labelled 2 the destination; the solve happens when the
            // route task finishes loading.
            if (workPoint != null) {

                Graphic pointByCurrentLocation = graphicForPoint(mapView.getLocationDisplay().getMapLocation(), true, 1);
                markerPointGraphicsOverlay.getGraphics().add(pointByCurrentLocation);

                routeTextOrigem.setText(getString(R.string.route_txt_route_loc_atual));
                routeTextDestino.requestFocus();

                Graphic pointByCurrentLocation2 = graphicForPoint(workPoint, true, 2);
                markerPointGraphicsOverlay.getGraphics().add(pointByCurrentLocation2);

                routeTextDestino.setText(textFromCurrentPoint == null ? getString(R.string.route_local_not_found) : textFromCurrentPoint);

            } else {

                // Without a work point only the origin marker is placed, once the location is
                // known, and the first map tap then supplies the destination.
                Point currentLocation = mapView.getLocationDisplay().getMapLocation();
                if (currentLocation != null) {
                    Graphic g = graphicForPoint(currentLocation, true, 1);
                    markerPointGraphicsOverlay.getGraphics().add(g);
                }

                // The origin text is set even with no marker yet; geoView and addStop treat a
                // non-empty origin field with no markers as a request to add the current location
                // as origin.
                routeTextOrigem.setText(getString(R.string.route_txt_route_loc_atual));

            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            return view;
        }
    }

    /**
     * Uses the same map package lookup as existsRouteFiles; initNetworkMmpk repeats it to get the
     * file itself.
     */
    private boolean isRouteFileMMPK() {
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");
        File foundMmpk = FileManager.findFileByType(folder, ".mmpk", true, true);
        if (foundMmpk != null) {
            return true;
        }

        return false;
    }

    /**
     * This método prepara e inicializa a rede para rotas por um arquivo .mmpk
     * @void
     **/
    private void initNetworkMmpk() {
        // Loading is chained through listeners: package loaded, first map, first transportation
        // network, route task, task loaded, travel mode buttons, default parameters, first solve.
        // When no package is found, it fails to load or it has no network, none of the later steps
        // run and routeTask stays null.
        File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");
        File foundMmpk = FileManager.findFileByType(folder, ".mmpk", true, true);
        if (foundMmpk != null) {

            MobileMapPackage routeFileMMPK = new MobileMapPackage(foundMmpk.getPath());
            routeFileMMPK.addDoneLoadingListener(() -> {
                // check that the map package loaded successfully
                if (routeFileMMPK.getLoadStatus() == LoadStatus.LOADED) {
                    // get the first map
                    mmpkMap = routeFileMMPK.getMaps().get(0);

                    // use the first transportation network of the map
                    if (!mmpkMap.getTransportationNetworks().isEmpty()) {
                        TransportationNetworkDataset networkDataset = mmpkMap.getTransportationNetworks().get(0);

                        // The route task is built on the package's network dataset rather than on
                        // file paths as in initNetwork.
                        routeTask = new RouteTask(getContext(), networkDataset);

                        // Called here because mmpkMap has just been set, and setStreetLayer scans
                        // its operational layers.
                        setStreetLayer();

                        // set up a callback with when the route task finished loading
                        routeTask.addDoneLoadingListener(() -> {
                            if (routeTask.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                                routeTask.getLoadError().getMessage();
                            } else {

                                // get the route task's travel mode
                                List<TravelMode> listTravelMode = routeTask.getRouteTaskInfo().getTravelModes();

                                // Mode buttons are built only when there is a choice; with a
                                // single mode the panel stays empty. The default mode starts
                                // highlighted and unclickable, so tapping the active mode does
                                // nothing.
                                if (listTravelMode.size() > 1) {
                                    ((MapActivity) getContext()).setCompassPosition(MapActivity.CompassPosition.TOOLBAR_TIPO_VEICULOS);
                                    for (TravelMode modo : listTravelMode) {

                                        //cria um botão para cada tipo de modal (carro, pedestre, moto)
                                        Button btn = new Button(getActivity().getApplicationContext());
                                        btn.setText(modo.getName());
                                        btn.setTag(modo);
                                        btn.setBackgroundColor(Color.TRANSPARENT);
                                        btn.setPadding(0, 0, 10, 0);
                                        if (routeTask.getRouteTaskInfo().getDefaultTravelModeName().equals(modo.getName())) {
                                            btn.setTextColor(getResources().getColor(R.color.green_emerald));
                                            btn.setClickable(false);
                                        } else {
                                            btn.setTextColor(getResources().getColor(R.color.gray_text));
                                        }
                                        // A click greys and re-enables every button, then
                                        // highlights and locks this one, puts its mode into the
                                        // parameters and solves again; routeParameters is assigned
                                        // by getDefaultParameters later in this same listener.
                                        btn.setOnClickListener(view -> {
                                            // Every child is cast to Button, so the panel must
                                            // contain only these mode buttons.
                                            for (int i = 0; i < lnltPanelTipoVeiculo.getChildCount(); i++) {
                                                Button b = (Button) lnltPanelTipoVeiculo.getChildAt(i);
                                                b.setTextColor(getResources().getColor(R.color.gray_text));
                                                if (!b.isClickable()) {
                                                    b.setClickable(true);
                                                }
                                            }
                                            btn.setTextColor(getResources().getColor(R.color.green_emerald));
                                            btn.setClickable(false);
                                            routeParameters.setTravelMode(modo);
                                            route();
                                        });

                                        //Adiciona o button no painel tipo de veiculo
                                        lnltPanelTipoVeiculo.addView(btn);
                                    }
                                }

                                // Parameters are fetched before the first solve; route() does
                                // nothing until at least two markers exist.
                                getDefaultParameters();
                                route();
                            }
                        });

                        //load the route task
                        routeTask.loadAsync();
                    }
                }
            });
            //asynchronously load the mobile map package
            routeFileMMPK.loadAsync();

        }

    }

    /**
     * Takes the work point, its label and the map view from a MapActivity host and saves the map's
     * current touch listener before this tool replaces it. With another host the map view stays
     * null and view setup fails inside its try block.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            if (context instanceof MapActivity) {
                workPoint = ((MapActivity) context).getWorkPoint();
                textFromCurrentPoint = ((MapActivity) context).getTextWorkPoint();

                mapView = ((MapActivity) context).getCurrentMapView();
                mOldOnSingleTapListener = mapView.getOnTouchListener();
                ((MapActivity) context).initTool(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * With navigation showing, back closes only the navigation fragment and shows the route
     * controls again, keeping the solved route; otherwise the whole tool closes and the geofence
     * padding is removed.
     */
    @Override
    public void onBackPressed() {
        try {

            // Se o usuário estiver em modo de navegação, fechar ele e manter a rota
            if (navigationFragment != null) {
                finishNavigationMode(navigationFragment.navigationLocationListener, true);
            } else {
                finishRouteTool();
                notificationPosition(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adjusts the top padding of the geofence content: remove sets all padding to zero, otherwise
     * the top padding equals the route app bar height, or zero when the bar is not found. Nothing
     * changes when the geofence view is absent.
     */
    private void notificationPosition(boolean remove) {
        try {
            View linnearViewDest = getActivity().findViewById(R.id.ll_geofence_content);
            View apBar = getActivity().findViewById(R.id.rota_app_bar);
            int apBarHeigth = 0;
            if (!remove && apBar != null) {
                apBarHeigth = apBar.getHeight();
            }
            if (remove && linnearViewDest != null) {
                linnearViewDest.setPadding(0, 0, 0, 0);
            } else if (!remove && linnearViewDest != null) {
                linnearViewDest.setPadding(0, apBarHeigth, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the geofence padding to follow the search box after the tool closes; it does nothing
     * unless both views are present.
     */
    private void setNotificationPositionBySearchBar() {
        View linnearViewDest = getActivity().findViewById(R.id.ll_geofence_content);
        LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.map_search_box);
        if (linnearViewDest != null && linearLayout != null) {
            linnearViewDest.setPadding(0, linearLayout.getHeight() - 196, 136, 0);
        }
    }

    /**
     * Wires the barrier buttons to start a sketch in the matching mode and the navigation button
     * to the confirmation dialog.
     */
    private void initTools() {

        map_route_barrier_line.setOnClickListener(view -> startBarrierTool(SketchCreationMode.POLYLINE));

        map_route_barrier_polygon.setOnClickListener(view -> startBarrierTool(SketchCreationMode.POLYGON));

        fabNavigation.setOnClickListener(view -> confirmNavigationMode());
    }

    /**
     * Starts a barrier sketch with finish, delete and undo hidden until the geometry listener
     * shows them. Stopping first discards any sketch in progress, so switching between line and
     * polygon starts clean. The vehicle panel is hidden while sketching; a null routeTask throws
     * there after the sketch has started, and the catch keeps the tool running.
     */
    private void startBarrierTool(SketchCreationMode sketchCreationMode) {
        try {
            if (fabBarrier.isOpened())
                fabBarrier.close(true);

            routeBarrierActions.setVisibility(View.VISIBLE);
            routeBarrierActions.getMenu().findItem(0).setVisible(false);
            routeBarrierActions.getMenu().findItem(1).setVisible(false);
            routeBarrierActions.getMenu().findItem(3).setVisible(false);

            sketchGraphicsOverlay.stop();
            sketchGraphicsOverlay.start(sketchCreationMode);

            if (routeTask.getRouteTaskInfo().getTravelModes().size() > 0)
                lnltPanelTipoVeiculo.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the four barrier actions with fixed IDs that the rest of the class looks up: 0 finish,
     * 1 delete, 2 close, 3 undo.
     */
    private void createBarrierMenuOptions(Toolbar toolbar) {
        try {
            if (toolbar != null && toolbar.getMenu() != null) {
                Menu menu = toolbar.getMenu();

                MenuItem itemUndo = menu.add(Menu.NONE, 3, 1, R.string.edit_btn_txt_undo);
                itemUndo.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_undo, R.color.black_900));
                itemUndo.setVisible(false);
                itemUndo.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem item = menu.add(Menu.NONE, 0, 1, R.string.route_barrier_finalizar);
                item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_done, R.color.black_900));
                item.setVisible(true);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem itemDelete = menu.add(Menu.NONE, 1, 3, R.string.route_barrier_deletar);
                itemDelete.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_delete, R.color.black_900));
                itemDelete.setVisible(true);
                itemDelete.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem itemClose = menu.add(Menu.NONE, 2, 3, R.string.route_barrier_fechar);
                itemClose.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_close_toolbar, R.color.black_900));
                itemClose.setVisible(true);
                itemClose.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

                toolbar.setOnMenuItemClickListener(item1 -> {
                    switch (item1.getItemId()) {
                        // Close ends the sketch without keeping it and shows the vehicle panel
                        // again only when the task loaded with travel modes, mirroring what
                        // startBarrierTool hid.
                        case 2:
                            sketchGraphicsOverlay.stop();
                            routeBarrierActions.setVisibility(View.GONE);

                            if (routeTask != null && routeTask.getLoadStatus() == LoadStatus.LOADED
                                    && routeTask.getRouteTaskInfo().getTravelModes().size() > 0)
                                lnltPanelTipoVeiculo.setVisibility(View.VISIBLE);

                            break;
                        case 1:
                            // Delete clears only the sketch in progress; barriers already
                            // committed stay in the barrier overlay.
                            sketchGraphicsOverlay.clearGeometry();
                            break;
                        // Finish takes the graphic before the sketch restarts, because getGraphic
                        // reads the editor's current geometry and mode; the route is then solved
                        // again so the new barrier applies.
                        case 0:
                            //make a new graphic out of the current sketched geometry, then add it to the barrier graphics overlay
                            barrierGraphicsOverlay.getGraphics().add(getGraphic());

                            //restart the current sketch mode
                            final SketchCreationMode sketchCreationMode = sketchGraphicsOverlay.getSketchCreationMode();
                            sketchGraphicsOverlay.stop();
                            sketchGraphicsOverlay.start(sketchCreationMode);

                            //toggle the button visibilities
                            routeBarrierActions.getMenu().findItem(0).setVisible(false);
                            routeBarrierActions.getMenu().findItem(1).setVisible(false);
                            routeBarrierActions.getMenu().findItem(3).setVisible(false);

                            //recalculate the route
                            route();

                            break;
                        case 3:
                            //undo the last vertex in the sketch
                            sketchGraphicsOverlay.undo();
                            break;
                    }

                    // Returning false reports the click as not consumed to the toolbar.
                    return false;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the current sketch into a barrier graphic: a polygon sketch gets a translucent black
     * fill with no outline, any other mode a red line of width 3. route() later turns line
     * geometries into polyline barriers and the rest into polygon barriers. Returns null when
     * reading the sketch throws.
     */
    public Graphic getGraphic() {
        try {
            final SketchCreationMode sketchCreationMode = sketchGraphicsOverlay.getSketchCreationMode();
            final Geometry geometry = sketchGraphicsOverlay.getGeometry();
            if (sketchCreationMode == SketchCreationMode.POLYGON) {
                final Symbol symbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(100, 0, 0, 0), null);

                return new Graphic(geometry, symbol);
            } else {
                final Symbol symbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 3.0f);

                return new Graphic(geometry, symbol);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Este método prepara e inicializa a rede para rotas
     *
     * @void
     **/
    private void initNetwork() {
        // Expects a geodatabase layout under network: the first subdirectory, or the first
        // subdirectory inside it when it is named data, is searched for a file whose name contains
        // _schema. The geodatabase path is that inner subdirectory in the data case, otherwise the
        // first plain file directly under network.
        try {

            File folder = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/network");

            File[] listData = folder.listFiles(File::isDirectory);
            File dataFolder = listData[0];
            File pathDb;
            boolean isDataFolder = dataFolder.isDirectory() && dataFolder.getName().equals("data");
            if (isDataFolder) {
                File[] listFeatureDataset = dataFolder.listFiles(File::isDirectory);
                dataFolder = listFeatureDataset[0];
                pathDb = dataFolder;
            } else {
                pathDb = folder.listFiles(File::isFile)[0];
            }

            File[] list = dataFolder.listFiles(File::isFile);
            // The schema file name without _schema names the network, e.g. roads_schema gives
            // roads. Without such a file no route task is created and the listener call below
            // throws, which the catch absorbs.
            for (File item : list) {
                if (item.getName().contains("_schema")) {
                    String localGdbName = item.getName().replace("_schema", "");
                    routeTask = new RouteTask(getActivity().getApplicationContext(), pathDb.getPath(), localGdbName);
                    break;
                }
            }

            // Feature tables load alongside the route task; getFeatureTables may still return null
            // until that load finishes.
            loadFeatureTables(pathDb.getPath());

            // set up a callback with when the route task finished loading
            routeTask.addDoneLoadingListener(() -> {
                if (routeTask.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                    routeTask.getLoadError().getMessage();
                } else {

                    // pega o  modo de viagem do routetask (carro, pedestre, moto)
                    List<TravelMode> listTravelMode = routeTask.getRouteTaskInfo().getTravelModes();

                    // As in initNetworkMmpk, buttons appear only with more than one mode and the
                    // default mode starts selected and locked.
                    if (listTravelMode.size() > 1) {
                        ((MapActivity) getContext()).setCompassPosition(MapActivity.CompassPosition.TOOLBAR_TIPO_VEICULOS);
                        for (TravelMode modo : listTravelMode) {

                            //cria um botão para cada tipo de modal (carro, pedestre, moto)
                            Button btn = new Button(getActivity().getApplicationContext());
                            btn.setText(modo.getName());
                            btn.setTag(modo);
                            btn.setBackgroundColor(Color.TRANSPARENT);
                            btn.setPadding(0, 0, 10, 0);
                            if (routeTask.getRouteTaskInfo().getDefaultTravelModeName().equals(modo.getName())) {
                                btn.setTextColor(getResources().getColor(R.color.green_emerald));
                                btn.setClickable(false);
                            } else {
                                btn.setTextColor(getResources().getColor(R.color.gray_text));
                            }
                            // Selecting a mode resets every button, locks this one, stores the
                            // mode in the parameters and solves again.
                            btn.setOnClickListener(view -> {
                                for (int i = 0; i < lnltPanelTipoVeiculo.getChildCount(); i++) {
                                    Button b = (Button) lnltPanelTipoVeiculo.getChildAt(i);
                                    b.setTextColor(getResources().getColor(R.color.gray_text));
                                    if (!b.isClickable()) {
                                        b.setClickable(true);
                                    }
                                }
                                btn.setTextColor(getResources().getColor(R.color.green_emerald));
                                btn.setClickable(false);
                                routeParameters.setTravelMode(modo);
                                route();
                            });

                            //Adiciona o button no painel tipo de veiculo
                            lnltPanelTipoVeiculo.addView(btn);
                        }
                    }

                    // route() does nothing until two markers exist.
                    getDefaultParameters();
                    route();
                }
            });

            // load the route task
            routeTask.loadAsync();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the geodatabase and loads it asynchronously; the static table list is replaced only
     * when the database holds at least one table, so an empty database leaves the earlier list in
     * place.
     */
    private void loadFeatureTables(String GDBPath) {
        try {
            // open the local geodatabase
            localGdb = new Geodatabase(GDBPath);
            localGdb.addDoneLoadingListener(() -> {
                if (localGdb.getGeodatabaseFeatureTables().size() > 0) {
                    // add all feature tables in the GDB into a list
                    featureTables = new ArrayList<>(localGdb.getGeodatabaseFeatureTables());
                }
            });
            localGdb.loadAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the static list, which is null until a load has filled it.
     */
    public ArrayList<FeatureTable> getFeatureTables() {
        return featureTables;
    }

    /**
     * Finds the street layer as one whose table has a field named MAX_SPEED, compared
     * case-insensitively; when several match, the last one examined wins. In the map package case
     * each layer loads asynchronously and is checked when done, and a matching layer also seeds
     * featureTables if it is still null. In the other case the operational layers of the shown map
     * are checked at once.
     */
    public void setStreetLayer() {
        if (isRouteFileMMPK()) {
            for (final Layer layer : mmpkMap.getOperationalLayers()) {
                FeatureLayer fLayer = ((FeatureLayer) layer);
                fLayer.loadAsync();
                fLayer.addDoneLoadingListener(() -> {
                    for (Field field : fLayer.getFeatureTable().getFields()) {
                        if (field.getName().equalsIgnoreCase("MAX_SPEED")) {
                            if (featureTables == null) {
                                featureTables = new ArrayList<>();
                                featureTables.add(fLayer.getFeatureTable());
                            }
                            streetLayer = fLayer;
                        }
                    }
                });
            }
        } else {
            for (final Layer layer : mapView.getMap().getOperationalLayers()) {
                final FeatureLayer fLayer = (FeatureLayer) layer;
                for (Field field : fLayer.getFeatureTable().getFields())
                    if (field.getName().equalsIgnoreCase("MAX_SPEED"))
                        streetLayer = fLayer;
            }
        }
    }

    /**
     * Returns the layer picked by setStreetLayer, or null before any match.
     */
    public FeatureLayer getStreetLayer() {
        return streetLayer;
    }

    /**
     * Handles a map tap. Nothing happens until the route task exists, and with two markers already
     * placed an alert reports the stop limit instead. The tapped point is reverse geocoded for the
     * field label, falling back to the not-found text.
     */
    private void geoView(Point mapPoint) {
        try {

            if (routeTask != null) {
                if (markerPointGraphicsOverlay.getGraphics().size() < 2) {

                    List<String> listaEnd = null;

                    // A non-empty origin field with no markers means the origin is the current
                    // location, so its marker is added first and the tap then becomes the
                    // destination.
                    if (markerPointGraphicsOverlay.getGraphics().isEmpty() && !routeTextOrigem.getText().toString().isEmpty()) {
                        setCurrentLocationMarker();
                    }

                    listaEnd = Database.TABLE_VW_GIS_GEOCODING.getReverseGeocoding(mapPoint, currentExtent, false);

                    String text;
                    if (listaEnd == null || listaEnd.size() == 0)
                        text = getString(R.string.route_local_not_found);
                    else
                        text = listaEnd.get(0);

                    int stopType = 0;

                    // With one marker the tap is the destination, unless the origin was the stop
                    // last deleted, in which case it becomes the origin and goes before the
                    // remaining destination. With no markers it is the origin. Example: origin at
                    // index 0 and stopDeleted null give stopType 2, inserted at index 1 and
                    // labelled 2.
                    if (markerPointGraphicsOverlay.getGraphics().size() == 1) {
                        if (stopDeleted == null || stopDeleted != RouteStop.StopType.FROM) {
                            stopType = 2;
                            routeTextDestino.setText(text);
                        } else {
                            stopType = 1;
                            routeTextOrigem.setText(text);
                        }
                    } else {
                        stopType = 1;
                        routeTextOrigem.setText(text);
                    }

                    if (stopType > 0) {
                        Graphic pointByPosition = graphicForPoint(mapPoint, true, stopType);
                        // Inserting at stopType - 1 keeps the origin at index 0 and the
                        // destination at index 1, the order route() reads them in.
                        markerPointGraphicsOverlay.getGraphics().add(stopType - 1, pointByPosition);

                        route();
                    }
                } else {
                    DialogUtils.showAlertDialog(getActivity(), getString(R.string.route_tit_dlg), getString(R.string.route_lim_stops));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "getStreetLayer", ex);
        }
    }

    /**
     * Appends a marker labelled 1 at the device location; callers use it only when the overlay is
     * empty, so it lands at index 0.
     */
    private void setCurrentLocationMarker() {
        Graphic pointByCurrentLocation = graphicForPoint(mapView.getLocationDisplay().getMapLocation(), true, 1);
        markerPointGraphicsOverlay.getGraphics().add(pointByCurrentLocation);
    }


    /**
     * Builds a marker graphic; a stop with an index gets the numbered composite symbol, otherwise
     * the plain circle. Returns null if building the symbol throws.
     */
    private Graphic graphicForPoint(Point point, boolean isStop, Integer stopIdx) {
        try {
            Symbol symbol;
            Graphic pointGraphic;
            if (isStop && stopIdx != null) {
                symbol = compositeSymbolForStopGraphic(simpleSymbolForStopGraphic(), stopIdx);
            } else {
                symbol = simpleSymbolForStopGraphic();
            }

            pointGraphic = new Graphic(point, symbol);

            return pointGraphic;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Combines the marker with its number as text, e.g. stopIndex 2 gives a red circle showing 2.
     */
    private CompositeSymbol compositeSymbolForStopGraphic(SimpleMarkerSymbol mSimpleMarkerSymbol, Integer stopIndex) {
        try {
            // text symbol showing the stop number
            TextSymbol mTextSymbol = new TextSymbol(12, stopIndex.toString(), Color.BLACK, TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.MIDDLE);

            // create a collection of the composite symbol's constituent symbols
            List<Symbol> symbolCollection = new ArrayList<>();

            // add the constituent text and simple marker symbols to it
            symbolCollection.addAll(Arrays.asList(mSimpleMarkerSymbol, mTextSymbol));

            // return a composite symbol consisting of a simple marker and a text symbol
            return new CompositeSymbol(symbolCollection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Red circle of size 12 with a leader offset of 5 on the y axis.
     */
    private SimpleMarkerSymbol simpleSymbolForStopGraphic() {
        try {
            SimpleMarkerSymbol mSimpleMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 12);
            mSimpleMarkerSymbol.setLeaderOffsetY(5.0f);

            // return a simple marker symbol made with all these values
            return mSimpleMarkerSymbol;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Blocks on the future for the task's default parameters. Directions are switched on because
     * prepareNavigationMode reads the route's maneuvers. When this fails routeParameters stays
     * null and route() skips solving.
     */
    private void getDefaultParameters() {
        try {
            // Get the default parameters for the task
            ListenableFuture<RouteParameters> defaultParametersFuture = routeTask.createDefaultParametersAsync();

            // Get the Future result
            routeParameters = defaultParametersFuture.get();

            routeParameters.setReturnDirections(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Solves between the last two markers: with markers [A, B] the stops are A then B. Nothing
     * happens with fewer than two markers or without parameters. The solve runs asynchronously;
     * its listener draws the route, zooms to it and, as asked, shows the result panel and starts
     * navigation.
     */
    private void route(boolean showResult, boolean startNavigation) {
        ListenableFuture<RouteResult> results;

        try {
            int graphicCount = markerPointGraphicsOverlay.getGraphics().size();

            if (graphicCount > 1 && routeParameters != null) {
                List<Graphic> points = new ArrayList<Graphic>();

                // pointFrom and pointTo are effectively final locals, so the listener below can
                // still project them after the solve.
                Graphic pointFrom = markerPointGraphicsOverlay.getGraphics().get(graphicCount - 2);
                points.add(pointFrom);

                Graphic pointTo = markerPointGraphicsOverlay.getGraphics().get(graphicCount - 1);
                points.add(pointTo);

                List stopPoints = stopsForGraphics(points);
                // Stops, polyline barriers and polygon barriers are cleared before being set, so
                // each solve uses only the current markers and the current barrier overlay.
                routeParameters.clearStops();
                routeParameters.setStops(stopPoints);

                // the barriers we will construct out of the graphics on the barriers overlay
                List<PolylineBarrier> polylineBarriers = new ArrayList<>();
                List<PolygonBarrier> polygonBarriers = new ArrayList<>();


                // iterate over the graphics in the barrier layer (whether they're lines or polygons)
                for (final Graphic barrierGraphic : barrierGraphicsOverlay.getGraphics()) {
                    // if a barrier is a polyline...
                    if (barrierGraphic.getGeometry() instanceof Polyline) {
                        // make a new polyline barrier out of the graphic's geometry
                        polylineBarriers.add(new PolylineBarrier((Polyline) barrierGraphic.getGeometry()));
                    }
                    // if a barrier is a polygon...
                    else {
                        // make a new polygon barrier out of the graphic's geometry
                        polygonBarriers.add(new PolygonBarrier((Polygon) barrierGraphic.getGeometry()));
                    }
                }

                // clear any previous barriers from the parameters
                routeParameters.clearPolylineBarriers();
                routeParameters.clearPolygonBarriers();

                // add the current polyline and polygon barriers to the parameters
                routeParameters.setPolylineBarriers(polylineBarriers);
                routeParameters.setPolygonBarriers(polygonBarriers);

                // get results from route parameters
                results = routeTask.solveRouteAsync(routeParameters);

                // On a failed solve results.get throws ExecutionException and reset shows the
                // no-route state instead of a result.
                results.addDoneListener(() -> {
                    try {
                        dismissKeyBoard();
                        // get result
                        routeResult = results.get();

                        // get routes from results
                        route = routeResult.getRoutes().get(0);

                        // Create a graphic (with a blue, thick line symbol) representing the route
                        Graphic routeGraphic = new Graphic(route.getRouteGeometry(), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 5.0f));

                        // Add the route graphic to the graphics overlay
                        routeGraphicsOverlay.getGraphics().clear();
                        routeGraphicsOverlay.getGraphics().add(routeGraphic);

                        // Projecting to the map's spatial reference lets the stops and route be
                        // combined into one extent, buffered by 1000 units of that reference to
                        // leave a margin around the route.
                        Geometry pointFromProject = GeometryEngine.project(pointFrom.getGeometry(), mapView.getSpatialReference());
                        Geometry pointToProject = GeometryEngine.project(pointTo.getGeometry(), mapView.getSpatialReference());
                        Geometry rotueGeometryProject = GeometryEngine.project(route.getRouteGeometry(), mapView.getSpatialReference());

                        List<Geometry> geometries = new ArrayList<>(Arrays.asList(pointFromProject, pointToProject, rotueGeometryProject));
                        Geometry combineExtents = GeometryEngine.combineExtents(geometries);
                        Geometry geometry = GeometryEngine.buffer(combineExtents, 1000);
                        Envelope envelope = geometry.getExtent();

                        // Set the map view viewpoint to show the entire route.
                        mapView.setViewpointAsync(new Viewpoint(envelope));

                        if (showResult) {
                            // The total time is taken as minutes and the arithmetic truncates it
                            // to whole minutes. Example: 125.5 gives horas 2.09, parteInteir 2 and
                            // min 0.09, so minutos = 120 + 5 = 125. Zero minutes passes null,
                            // which shows the no-time text.
                            double timeMinutes = route.getTotalTime();

                            double horas = timeMinutes / 60;
                            int parteInteir = ((int) horas);
                            double min = horas - parteInteir;
                            int minutos = parteInteir * 60 + (int) (min * 60f);


                            // The length is divided by 1000, so formatDistance receives
                            // kilometres.
                            showResult(formatDistance((Double) (route.getTotalLength() / 1000d)), minutos > 0 ? String.valueOf(minutos) : null);
                        }
                        // recreateRoute asks for this so navigation restarts on the new route.
                        if (startNavigation) {
                            prepareNavigationMode();
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        reset();
                    }

                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the no-route state: the route line is removed, the result panel shows the no-route
     * view and the navigation button is hidden.
     */
    private void reset() {
        try {
            routeGraphicsOverlay.getGraphics().clear();
            routeResultFrame.setVisibility(View.GONE);
            routeShowRoute.setVisibility(View.GONE);
            routeNoRoute.setVisibility(View.VISIBLE);
            routeResultFrame.setVisibility(View.VISIBLE);
            fabNavigation.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the keyboard through whichever field getCurrentFocus reports.
     */
    private void dismissKeyBoard() {
        try {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the origin field when it has focus and the destination field in every other case, so
     * the result is never null.
     */
    private View getCurrentFocus() {
        return routeTextOrigem.hasFocus() ? routeTextOrigem : routeTextDestino;
    }

    /**
     * Default solve: shows the result panel and does not start navigation.
     */
    private void route() {
        route(true, false);
    }

    /**
     * Converts each graphic's geometry into a Stop, keeping order; a non-point geometry throws and
     * the stops made so far are returned.
     */
    private List stopsForGraphics(List<Graphic> graphics) {
        List stops = new ArrayList();

        try {
            for (Graphic graphic : graphics) {
                stops.add(new Stop((Point) graphic.getGeometry()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return stops;
    }

    /*
     * Desabilita o editText de destino de acordo com a escolha do
     * usuário. O campo destino só deve ser habilitado se o usuário escolher um
     * dos locais sugeridos ou a opção "minha localização"
     */
    private void setToRouterIsEnabled() {
        // Only disables: the destination is turned off when no suggestion is selected and the
        // origin text is not the current-location label; re-enabling happens in the suggestion
        // click handler.
        String minhaLocalizacao = getString(R.string.route_txt_route_loc_atual);
        if (routeTextOrigem.getListSelection() == ListView.INVALID_POSITION) {
            if (!routeTextOrigem.getText().toString().equals(minhaLocalizacao)) {
                routeTextDestino.setEnabled(false);
            }
        }
    }

    /**
     * Configures one address field. Suggestions come from the geocoding list and appear after two
     * typed characters. Picking one geocodes it as this field's stop, while the text watcher and
     * clear button remove this field's marker when the text becomes empty.
     */
    private void prepareAutoComplete(AutoCompleteTextView autoCompleteTextView, List<String> listaEnd,
                                     ImageView clearButton, RouteStop.StopType stopType) {

        final ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_dropdown_item_1line, listaEnd);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        autoCompleteTextView.setThreshold(2);
        autoCompleteTextView.setSingleLine(true);
        autoCompleteTextView.setTextColor(Color.BLACK);
        autoCompleteTextView.setHintTextColor(Color.BLACK);

        autoCompleteTextView.setOnItemClickListener((adapterView, view, i, l) -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

            // The chosen text is geocoded again to get a point for this field's stop.
            searchByTextGeocode((String) adapter.getItem(i), stopType);

            // Picking an origin suggestion re-enables the destination field that clearing the
            // origin disabled.
            if (stopType == RouteStop.StopType.FROM) {
                routeTextDestino.setEnabled(true);
            }
        });

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Text set from code, such as a reverse geocoded label, also lands here;
                    // non-empty text only shows the clear button.
                    if (editable != null && !editable.toString().equals("")) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                        // When the clear button emptied the field, its click handler removes the
                        // marker itself, so the flag set there makes this pass skip the removal
                        // and resets it.
                        if (isFromClearButton) {
                            isFromClearButton = false;
                            return;
                        }
                        int graphicCount = markerPointGraphicsOverlay.getGraphics().size();
                        if (graphicCount > 0) {
                            // FROM maps to index 0 and TO to index 1; a marker is removed only
                            // when both exist, so a lone marker survives. Example: two markers and
                            // the destination erased removes index 1.
                            int toRemove = stopType == RouteStop.StopType.FROM ? 1 : 2;
                            stopDeleted = stopType;
                            if (graphicCount > 1) {
                                markerPointGraphicsOverlay.getGraphics().remove(toRemove - 1);
                            }


                            routeGraphicsOverlay.getGraphics().clear();
                        }
                        // The result panel switches to the no-route view even when no marker was
                        // removed.
                        routeResultFrame.setVisibility(View.GONE);
                        routeShowRoute.setVisibility(View.GONE);
                        routeNoRoute.setVisibility(View.VISIBLE);
                        fabNavigation.hide();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (clearButton != null) {
            clearButton.setOnClickListener(view -> {
                        try {
                            // The flag must be set before setText, because setText runs the text
                            // watcher synchronously.
                            isFromClearButton = true;
                            autoCompleteTextView.setText("");
                            autoCompleteTextView.requestFocus();

                            int graphicCount = markerPointGraphicsOverlay.getGraphics().size();
                            if (graphicCount > 0) {
                                // With a single marker it is cleared whichever field was emptied
                                // and stopDeleted resets to null; with two, only this field's
                                // marker and the route line go.
                                if (markerPointGraphicsOverlay.getGraphics().size() == 1) {
                                    markerPointGraphicsOverlay.getGraphics().clear();
                                    stopDeleted = null;
                                } else {
                                    int toRemove = stopType == RouteStop.StopType.FROM ? 1 : 2;
                                    stopDeleted = stopType;
                                    markerPointGraphicsOverlay.getGraphics().remove(toRemove - 1);
                                    routeGraphicsOverlay.getGraphics().clear();
                                }
                            }

                            routeResultFrame.setVisibility(View.GONE);
                            routeShowRoute.setVisibility(View.GONE);
                            routeNoRoute.setVisibility(View.VISIBLE);
                            fabNavigation.hide();

                            // Clearing the origin disables the destination until a new origin
                            // suggestion is picked.
                            if (stopType == RouteStop.StopType.FROM) {
                                routeTextDestino.setEnabled(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
            );
        }
    }

    /**
     * Looks the text up with geocodeDAO and uses the centroid of the first match as the stop;
     * empty text or no match leaves the markers unchanged.
     */
    private void searchByTextGeocode(String currentData, RouteStop.StopType stopType) {
        try {
            if (!currentData.isEmpty()) {

                List<Geocode> geocodes = geocodeDAO.getWhereGeocoding(currentData, true);

                if (geocodes != null && geocodes.size() > 0) {

                    // prepare search
                    removePreviousRoutePointer(stopType);

                    // add stops to the route
                    addStop(currentData, geocodes.get(0).getCentroid(), stopType);

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "searchByTextGeocode", ex);
        }
    }

    /**
     * Makes room for a new stop of the given type. With two or more markers it removes the
     * second-to-last for an origin or the last for a destination, so the addStop that follows can
     * insert into the same slot. With one marker that is the origin, a new origin replaces it.
     * Otherwise, with one marker or none, nothing is removed.
     */
    private void removePreviousRoutePointer(RouteStop.StopType stopType) {
        try {
            int graphicCount = markerPointGraphicsOverlay.getGraphics().size();
            if (graphicCount > 1) {
                if (stopType == RouteStop.StopType.FROM) {
                    // Example: markers [A, B] and a new origin remove A at index 0, and addStop
                    // then inserts the new origin at index 0.
                    markerPointGraphicsOverlay.getGraphics().remove(graphicCount - 2);
                } else {
                    markerPointGraphicsOverlay.getGraphics().remove(graphicCount - 1);
                }
            } else if (graphicCount == 1 && stopType == RouteStop.StopType.FROM
                    && stopDeleted != RouteStop.StopType.FROM) {
                // A lone marker left after the origin was deleted is the destination, so the
                // stopDeleted check keeps it and the new origin goes in front of it.
                markerPointGraphicsOverlay.getGraphics().remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the stop at index 0 for an origin or 1 for a destination, labels it 1 or 2, and
     * solves. Nothing happens until the route task exists.
     */
    private void addStop(String currentData, Point geocode, RouteStop.StopType stopType) {
        try {
            int stopIndex = stopType == RouteStop.StopType.FROM ? 1 : 2;
            if (routeTask != null && stopIndex > 0) {

                // create a graphic for the stop of the route
                if (markerPointGraphicsOverlay != null) {
                    // As in geoView, the current location origin is placed now if it was not yet known.
                    if (stopIndex == 2 && markerPointGraphicsOverlay.getGraphics().isEmpty() && !routeTextOrigem.getText().toString().isEmpty()) {
                        setCurrentLocationMarker();
                    }
                    // A destination inserted at index 1 needs a marker at index 0, which the step
                    // above supplies when the origin is the current location.
                    markerPointGraphicsOverlay.getGraphics().add(stopIndex - 1, graphicForPoint(geocode, true, Integer.valueOf(stopIndex)));
                }

                route();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "addStop", e);
        }
    }


    /**
     * Shows the result panel with the distance text and the navigation button; a null time shows
     * the no-time text.
     */
    private void showResult(String metersDistance, String time) {
        try {
            routeResultFrame.setVisibility(View.VISIBLE);
            routeDistance.requestFocus();
            routeShowRoute.setVisibility(View.VISIBLE);
            routeNoRoute.setVisibility(View.GONE);

            routeDistance.setText(metersDistance);
            fabNavigation.show();

            if (time != null) {
                routeTime.setText(time);
            } else {
                routeTime.setText(getString(R.string.route_no_time));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "showResult", ex);
        }
    }


    /**
     * The value route() passes is in kilometres. One or more uses the kilometre format; less
     * becomes whole metres rounded down to a multiple of ten, e.g. 0.3456 gives 345 then 340.
     * Negative results are clamped to 0, and null gives an empty string.
     */
    public String formatDistance(Double meters) {
        String distanceFormatada = "";
        int distance = 0;

        if (meters != null) {
            try {
                if (meters >= 1d) {
                    distanceFormatada = String.format(getString(R.string.navigation_distancia_valor_km), meters);
                } else {
                    distance = (int) (meters * 1000);

                    int parteIntDist = distance;
                    int div = parteIntDist - parteIntDist % 10;
                    div = div < 0 ? 0 : div;

                    distanceFormatada = String.format(getString(R.string.navigation_distancia_valor_metros), Integer.valueOf(div));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ExceptionManager.writeLog(this.getClass().getName(), "formatDistance", e);
            }
        }
        return distanceFormatada;
    }


    /**
     * Asks for confirmation; yes builds and starts navigation, no just dismisses. Only missing
     * string resources are caught here.
     */
    public void confirmNavigationMode() {
        try {

            DialogInterface.OnClickListener onClickDialog = (dialogInterface, i) -> {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        prepareNavigationMode();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            };

            String msgNavg = getString(R.string.route_txt_route_conf_txt_ini_navg);
            String titNavg = getString(R.string.route_txt_route_conf_tit_ini_navg);
            String txtYes = getActivity().getApplicationContext().getResources().getString(R.string.route_yes);
            String txtNo = getActivity().getApplicationContext().getResources().getString(R.string.route_no);
            DialogUtils.showConfirmDialog(getActivity(), titNavg, msgNavg, txtYes, onClickDialog, txtNo, onClickDialog);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "confirmNavigationMode", e);
        }
    }

    /**
     * Needs a solved route. Each maneuver becomes a graphic in hiddenSegmentsLayer carrying its
     * text, time shift and length as attributes, drawn with alpha 1 of 255 so it is almost
     * invisible. The maneuvers also go in order to the navigation fragment, added over parent_map
     * with slide animations before navigation starts. Without a fragment manager nothing is added
     * or started.
     */
    public void prepareNavigationMode() {
        try {
            LinkedList<DirectionManeuver> maneuvers = new LinkedList<>();

            // Se houver algum segmento na layer, limpa ela
            if (!hiddenSegmentsLayer.getGraphics().isEmpty()) {
                hiddenSegmentsLayer.getGraphics().clear();
            }
            // Preencher hiddenSegmentsLayer com segmentos ocultos das manobras da rota
            for (DirectionManeuver maneuver : route.getDirectionManeuvers()) {
                Map<String, Object> attributes = new HashMap<>();
                attributes.put("text", maneuver.getDirectionText());
                attributes.put("time", maneuver.getEstimatedArrivalTimeShift());
                attributes.put("length", maneuver.getLength());

                Graphic routeAheadGraphic = new Graphic(maneuver.getGeometry(), attributes,
                        new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.argb(1, 52, 152, 219), 5.0f));
                hiddenSegmentsLayer.getGraphics().add(routeAheadGraphic);

                maneuvers.add(maneuver);
            }

            navigationFragment = new NavigationTool(this, mapView, maneuvers, route);
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                fragmentTransaction.add(R.id.parent_map, navigationFragment);
                fragmentTransaction.commit();

                startNavigationMode();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "prepareNavigationMode", e);
        }

    }

    /**
     * Makes sure location updates run, switches auto-pan to compass navigation and enables
     * wrap-around before updateUI hides the route controls.
     */
    public void startNavigationMode() {
        try {

            // Iniciar navegação enquanto acompanhar a mudança de locação
            if (!mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().startAsync();
            }
            // Modo "navegação por bússula"
            mapView.getLocationDisplay().setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
            // Permitir acompanhar a posição atual mesmo se "ir para o outro lado
            // da identidade"
            mapView.setWrapAroundMode(WrapAroundMode.ENABLE_WHEN_SUPPORTED);


            // Iniciar navegação
            updateUI();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    void updateUI() {
        try {
            // Configura o enquadramento inicial para a visualização (será alterado pelo autoPanMode)
            mapView.setViewpointAsync(new Viewpoint(route.getRouteGeometry().getExtent(), 250));
            // Ocultar ToolBar e Panel de informações
            showHideRouteOptions(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que mostra ou oculta o panel de informações e FAB de ferramentas
     **/
    private void showHideRouteOptions(boolean isToShow) {
        try {
            if (isToShow) {
                rota_app_bar.setVisibility(View.VISIBLE);
                routeResultFrame.setVisibility(View.VISIBLE);
                fabBarrier.setVisibility(View.VISIBLE);
                map_route_action_gps.show();

            } else {
                rota_app_bar.setVisibility(View.GONE);
                routeResultFrame.setVisibility(View.GONE);
                fabBarrier.setVisibility(View.GONE);
                map_route_action_gps.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves navigation: the location listener is removed, the navigation fragment is closed, the
     * route controls are shown or hidden as asked and the geofence padding is set below the app
     * bar again. recreateRoute passes false so the controls stay hidden while the new route is
     * solved.
     */
    public void finishNavigationMode(LocationDisplay.LocationChangedListener mNavigationLocationListener, boolean showRouteTool) {
        // Quando sair do modo de navegação fechar NavigationFragment e remover o
        // ouvinte

        mapView.getLocationDisplay().removeLocationChangedListener(mNavigationLocationListener);
        closeNavigationFragment();
        showHideRouteOptions(showRouteTool);
        notificationPosition(false);
    }

    /**
     * Método que fecha o fragmento de navegação
     **/
    protected void closeNavigationFragment() {
        try {
            if (navigationFragment != null) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
                fragmentTransaction.remove(navigationFragment);
                fragmentTransaction.commit();
                navigationFragment = null;
            }
            // The location display is stopped whether or not a navigation fragment existed;
            // startNavigationMode starts it again when needed.
            if (mapView.getLocationDisplay().isStarted()) {
                mapView.getLocationDisplay().stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que constrói novamente a rota
     *
     * @param newOrigin     coordenada com a nova origem
     * @param locationListener listener de localização
     **/
    void recreateRoute(Point newOrigin, LocationDisplay.LocationChangedListener locationListener) {
        try {
            finishNavigationMode(locationListener, false);
            // Replaces the origin at index 0 with the new position, then solves without showing
            // the result panel and goes straight back into navigation. An empty marker overlay
            // makes the removal throw, which is logged.
            markerPointGraphicsOverlay.getGraphics().remove(0);
            routeGraphicsOverlay.getGraphics().clear();
            markerPointGraphicsOverlay.getGraphics().add(0, graphicForPoint(newOrigin, true, Integer.valueOf(1)));
            route(false, true);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(this.getClass().getName(), "recreateRoute", e);
        }
    }

    /**
     * Closes the tool: the marker, route and barrier overlays are detached and emptied, the sketch
     * editor is dropped, the fragment is removed, the earlier touch listener returns, and the
     * activity's work point and its text are cleared so the next route tool starts without them.
     */
    private void finishRouteTool() {
        try {
            mapView.getGraphicsOverlays().remove(markerPointGraphicsOverlay);
            markerPointGraphicsOverlay.getGraphics().clear();
            mapView.getGraphicsOverlays().remove(routeGraphicsOverlay);
            routeGraphicsOverlay.getGraphics().clear();
            mapView.getGraphicsOverlays().remove(barrierGraphicsOverlay);
            barrierGraphicsOverlay.getGraphics().clear();
            mapView.setSketchEditor(null);

            finishCurrentFragment();
            mapView.setOnTouchListener(mOldOnSingleTapListener);

            textFromCurrentPoint = null;
            ((MapActivity) getActivity()).setWorkPoint(null);
            ((MapActivity) getActivity()).setTextWorkPoint(null);

            setNotificationPositionBySearchBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes this fragment and then tells the activity the tool has finished.
     */
    private void finishCurrentFragment() {
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commit();
            ((MapActivity) getActivity()).finishTool();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Map touch handler installed while the tool is open: single taps place stops and rotations
     * keep the activity's compass in step.
     */
    private class MapViewTouch extends DefaultMapViewOnTouchListener {
        private final Context mContext;

        public MapViewTouch(Context mContext, MapView mapView) {
            super(mContext, mapView);
            this.mContext = mContext;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
                // Event coordinates are floats; rounding gives the integer screen point
                // screenToLocation needs.
                android.graphics.Point screenPoint = new android.graphics.Point(Math.round(event.getX()), Math.round(event.getY()));

                //convert to a point
                Point mapPoint = mMapView.screenToLocation(screenPoint);

                // geoView decides whether the tap becomes the origin or the destination.
                geoView(mapPoint);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            // The tap is reported as handled even when placing the stop failed.
            return true;
        }

        @Override
        public boolean onRotate(MotionEvent event, double rotationAngle) {
            try {
                // The compass is turned and the value stored only when the map rotation differs
                // from the one the activity last saw; both paths end in the default rotate
                // handling.
                double currRotationValue = mapView.getMapRotation();
                if (mContext instanceof MapActivity) {
                    if (((MapActivity) mContext).lastRotationValue != currRotationValue) {
                        ((MapActivity) mContext).mCompass.setRotationAngle(mapView.getMapRotation());
                        ((MapActivity) mContext).lastRotationValue = mapView.getMapRotation();
                    } else {
                        return super.onRotate(event, rotationAngle);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return super.onRotate(event, rotationAngle);
        }
    }

    private final boolean inBarrierEditMode = false;
    /**
     * Holds the SketchEditor used for barriers; it is created with the fragment, so it exists
     * before onCreateView attaches it to the map view.
     */
    private final SketchEditor sketchGraphicsOverlay = new SketchEditor();
    /**
     * Set by a clear button click just before the field is emptied, then reset by the text
     * watcher.
     */
    boolean isFromClearButton = false;


    /**
     * Callbacks for an external route: recalculation from a new origin and destination, and
     * closing.
     */
    public interface IExternalRoute {
        void onRecalculateRoute(Point newOrigin, Point newDestination);

        void onCloseRoute();
    }

}
