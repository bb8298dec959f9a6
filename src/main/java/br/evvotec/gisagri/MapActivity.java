/*
 * Runs the map screen. It builds an ArcGIS MapView from the map's first offline tiled basemap,
 * then adds either a mobile map package or the feature layers of a local geodatabase found under
 * the map's folder. Around that map it wires text and reverse geocoding, GPS and walk modes,
 * insight markers, geofences, workflow drawings and several fragment tools. onCreate fixes the
 * order of setup: views and drawer first, then basemap, compass, location display, overlays,
 * geocode suggestions, tools and geofences, and last the launch mode taken from the intent extras.
 * Fragment tools report back through initTool and finishTool, which set or clear the shared
 * currentTool field. Back presses, taps and menu actions check that field before they act.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.adapters.cardview.CardCollectAdapter;
import br.evvotec.gisagri.adapters.cardview.CardRecentAdapter;
import br.evvotec.gisagri.adapters.listview.GeocodeListAdapter;
import br.evvotec.gisagri.adapters.listview.InsightMenuAdapter;
import br.evvotec.gisagri.adapters.listview.WorkflowExpandableListAdapter;
import br.evvotec.gisagri.adapters.listview.WorkflowMapTaskRecyclerViewAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.GeocodeDAO;
import br.evvotec.gisagri.fragments.tools.BasemapsDialogFragment;
import br.evvotec.gisagri.fragments.tools.CollectDialogFragment;
import br.evvotec.gisagri.fragments.tools.CuboTool;
import br.evvotec.gisagri.fragments.tools.DrawAndMeasureTool;
import br.evvotec.gisagri.fragments.tools.EditTool;
import br.evvotec.gisagri.fragments.tools.FragmentTool;
import br.evvotec.gisagri.fragments.tools.GISagriLinkMapTool;
import br.evvotec.gisagri.fragments.tools.IdentifyTool;
import br.evvotec.gisagri.fragments.tools.InspectTool;
import br.evvotec.gisagri.fragments.tools.LayerDialogFragment;
import br.evvotec.gisagri.fragments.tools.LayerLegendInMapTool;
import br.evvotec.gisagri.fragments.tools.RouteTool;
import br.evvotec.gisagri.fragments.tools.WorkflowFilterDialogFragment;
import br.evvotec.gisagri.fragments.tools.WorkflowTool;
import br.evvotec.gisagri.interfaces.GetExtentFromTiledLayerCallBack;
import br.evvotec.gisagri.map.widgets.GeofenceWidget;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import br.evvotec.gisagri.models.GISagriShare.GISagriLinkPointParam;
import br.evvotec.gisagri.models.Geocode;
import br.evvotec.gisagri.models.GeofenceGeometry;
import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.IGeofenceSelectResult;
import br.evvotec.gisagri.models.Insight;
import br.evvotec.gisagri.models.InsightItem;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.RecentMenuOption;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryOperation;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometryType;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinitionDetail;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;
import br.evvotec.gisagri.modules.geofence.GeofenceNotification;
import br.evvotec.gisagri.modules.geofence.GeofencesNotificationManager;
import br.evvotec.gisagri.utils.AGOLUtils;
import br.evvotec.gisagri.utils.ArcGISSDKWorkAround;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.Compass;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.Constants;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.GeometryColorSet;
import br.evvotec.gisagri.utils.LogAcoes;
import br.evvotec.gisagri.utils.MapUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.BackgroundGrid;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.NavigationChangedEvent;
import com.esri.arcgisruntime.mapping.view.NavigationChangedListener;
import com.esri.arcgisruntime.mapping.view.ViewpointChangedEvent;
import com.esri.arcgisruntime.mapping.view.ViewpointChangedListener;
import com.esri.arcgisruntime.mapping.view.WrapAroundMode;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.TextSymbol;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Serves as the drawer's item listener and as the Identify tool's interaction listener; the
 * Identify callback, onFragmentInteraction, does nothing here.
 */
public class MapActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener, IdentifyTool.OnFragmentInteractionListener {

  /**
   * Label of the point last shown in the result panel; showGeocodeResult writes it together with
   * workPoint.
   */
  String textWorkPoint;
  /**
   * Point last shown in the search or GPS result panel; shareTool encodes it into the shared link,
   * and hideGeocodeResult resets it to null.
   */
  Point workPoint;
  /**
   * Bar view whose width setScaleBarSize recomputes on every viewpoint change, paired with
   * mapScaleText for the distance label.
   */
  View mapScaleBar;
  TextView mapScaleText;
  /**
   * Request code passed to GPSUtils.isActive whenever a feature needs location, from both the
   * route tool and the GPS button.
   */
  private static final int REQUEST_ACCESS_LOCATION_PERMISSION = 100;
  /**
   * Intent extra keys; PARAM_MAP must carry a serializable GISagriMap, otherwise onCreate throws
   * and shows an error dialog instead of a map.
   */
  public static String PARAM_MAP_MODE = "PARAM_MAP_MODE";
  public static String PARAM_MAP = "PARAM_MAP";
  public static String PARAM_JSON_GOOGLE_MAPS_POINT = "PARAM_JSON_GOOGLE_MAPS_POINT";
  public static String PARAM_GEOFENCE_FEATURE = "PARAM_JSON_GOOGLE_MAPS_POINT";

  public static String GEOFENCE_NOTIFICATION_ACTION = "NOTIFICATION_ACTION";

  /**
   * Extra with the long id of the item to edit; openMapInEditMode opens the edit tool only for
   * values above zero.
   */
  public static String PARAM_CD_EDITAVEL_EDIT_MODE = "PARAM_CD_EDITAVEL_EDIT_MODE";

  /**
   * Kept so anonymous listeners, such as locationListener, can post work to the UI thread through
   * runOnUiThread.
   */
  final Activity currentActivity = this;
  /**
   * Kept so onStop can cancel the suggestion load if it is still running when the activity stops.
   */
  AsyncTask loadGeocodeTask;
  /**
   * Non-null while a fragment tool is open; initTool sets it and finishTool clears it, and back
   * presses, taps, long presses and menu items all branch on it through isToolOpened.
   */
  private FragmentTool currentTool = null;
  private MapView mapView;
  /**
   * Compass view placed in the compass container; its rotation is updated by MapViewTouch.onRotate
   * and reset from the full-extent menu item.
   */
  public Compass mCompass = null;
  /**
   * Holds the single search pin; drawRuntimeCurrentMapPoint clears it before adding, so it never
   * holds more than one pin. It is added last in createGraphicLayers, so it draws above every
   * other overlay.
   */
  GraphicsOverlay pointGraphicsLayer = null;
  /**
   * Scratch overlay used only during a tap, to hit-test the GPS position; it is filled and emptied
   * again within onSingleTapConfirmed.
   */
  GraphicsOverlay glPtoGPSApoio = null;
  /**
   * Picture markers for insight point items; each graphic carries cdInsight and cdInsightItem
   * attributes that onInsightMarkClick reads back after an identify.
   */
  GraphicsOverlay glInsightsPMarks = null;
  /**
   * Geometry of the insight event currently shown in the bottom sheet; the zoom button zooms to
   * its last graphic.
   */
  GraphicsOverlay glInsightsResults = null;
  /**
   * Plain circle markers for multipoint insight items; these graphics carry no attributes, and
   * taps identify only glInsightsPMarks, so they are not clickable.
   */
  GraphicsOverlay glInsightsPoints = null;
  /**
   * Drawings of offline events, or of workflow geometries colored by status, toggled from the
   * events menu item.
   */
  GraphicsOverlay graphicsLayerOfflineEventos = null;
  /**
   * Layer position chosen for Identify, exposed through getIdentifyPosLayer and
   * setIdentifyPosLayer; it stays null until a setter call.
   */
  private Integer selectedLayerPosToIdentify;
  /**
   * Marker colors: COLOR_MARKER_STRANS has the same RGB as COLOR_MARKER but alpha 100 of 255, so
   * polygon fills stay see-through, while COLOR_MARKER_PTO is used for point markers and outlines.
   */
  private final int COLOR_MARKER = Color.rgb(231, 76, 60);
  private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
  private final int COLOR_MARKER_STRANS = Color.argb(100, 231, 76, 60);
  // Extent inicial do mapa
  private Envelope initialMapviewExtent = null;
  // Layers que o Identify deve ignorar
  List<String> layersIdentifyIgnore = new LinkedList<String>();
  /**
   * True until onStart runs the online basemap check once; a failed onCreate sets it false, so no
   * online basemap is offered over a broken screen.
   */
  boolean checkBasemapLoaded = true;
  TabLayout mTabLayout;
  private ViewGroup compassParentView;
  /**
   * Map being shown, read from the PARAM_MAP extra; its path, id, type and extent drive nearly
   * every loader in this class.
   */
  private GISagriMap currentMap;
  public NavigationView navigationView;
  /**
   * Local geodatabase opened by loadLocalGeoDatabase; stays null when a mobile map package is used
   * instead.
   */
  private Geodatabase localGdb = null;
  /**
   * Location display of the map view, taken in onCreate after the basemap is set; GPS buttons,
   * taps and the result panel all use it.
   */
  private LocationDisplay ldm;
  /**
   * Computed once at the end of onCreate from the geofence widget; decides whether GPS and walk
   * actions also turn on geofence notifications.
   */
  private boolean existsGeofences = false;
  FloatingActionButton gpsActionButton;
  /**
   * GPS button state: the tap and long-press listeners in startGPS move it between INATIVO, GPS
   * and WALK, and the viewpoint listener reads it to detect a lost walk mode.
   */
  private GPSMode gpsMode = GPSMode.INATIVO;
  /**
   * Set by the viewpoint listener when walk mode is on but auto-pan has left compass navigation;
   * the next button tap then restores walk mode instead of changing mode.
   */
  private boolean isWalkLost = false;
  /**
   * Set only by the tap path of the GPS button; enableWalkMode leaves it unchanged, so leaving
   * walk mode returns to GPS only if a tap had turned GPS on first, and to INATIVO otherwise.
   */
  private boolean gpsOn = false;
  /**
   * Absolute path of the geodatabase found under the map folder; stays null when none was found or
   * a mobile map package was loaded.
   */
  private String gdbPath;
  /**
   * Insights for the map, sorted by name in initInsights; the insight menu can replace the list
   * with its edited items, and each item's visible flag drives filterInsights.
   */
  List<Insight> allInsights = new LinkedList<>();
  /**
   * Insights of the selected tab; a non-empty list is what isInsightOpen tests, and it routes taps
   * to insight identify.
   */
  List<Insight> currentInsights = new LinkedList<>();
  /**
   * True while the result panel shows the live GPS position; a second tap on the GPS dot then does
   * not rebuild the panel, and a tap elsewhere hides it.
   */
  private boolean gpsInfoVisible = false;
  private final String mapMode = "MAP_MODE_NORMAL";
  /**
   * True only while the drawer is settling; onLongPress consumes it once and ignores that press,
   * so a drawer swipe does not also trigger reverse geocoding.
   */
  boolean gambiarraDrawer = false;
  AutoCompleteTextView geocode;
  NestedScrollView geocodeResultView;
  FloatingActionButton mainActionButton;
  private Basemap currentBasemap;
  /**
   * First offline basemap of the map, set in loadBaseMaps; the snackbar action in
   * showOnlineBasemapAvailable switches back to it.
   */
  private Basemap defaultBasemap;
  BasemapsDialogFragment basemapsGalleryDialog;
  /**
   * True when the online basemap may be used, from the same three conditions LoadOnlineBasemapTask
   * checks; read only by loadFinish, which flips it after use.
   */
  private boolean changeBasemap;
  private CoordinatorLayout bottomSheetView;
  private BottomSheetBehavior bottomSheetInsights;
  private View bottomSheetGeofence;
  GeofenceWidget geofenceWidget;
  MenuItem menuItemGeofence;
  /**
   * Ground distance, in km or m, covered by the reference bar length at the current scale; written
   * by setScaleBarSize.
   */
  double distance;
  /**
   * Map rotation last passed to the compass; onRotate skips the compass update when the rotation
   * has not changed.
   */
  public double lastRotationValue = 0.0;

  public GISagriMap getCurrentMap() {
    return currentMap;
  }

  public void setCurrentMap(GISagriMap currentMap) {
    this.currentMap = currentMap;
  }

  enum MapViewModes {
    ONLINE,
    OFFLINE
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // One catch covers every step below: a missing map or basemap, or any other failure, is
    // logged, blocks the online-basemap offer and shows an error dialog, and the activity keeps
    // whatever was built before the failure.
    try {
      super.onCreate(savedInstanceState);
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
      setContentView(R.layout.activity_map);
      // Keeps the display awake while this screen is in front, for field use with GPS.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // The drawer must be prepared here because navigationView, which it assigns, is read a few
      // steps later for the geofence menu item and the header.
      prepareMainAction();
      prepareNavigationDrawer();
      Bundle extras = getIntent().getExtras();
      // Without extras or with a null map, the same "map not found" exception is thrown and
      // handled by the catch at the end of onCreate.
      if (extras != null) {
        this.currentMap = (GISagriMap) extras.getSerializable(PARAM_MAP);
        if (this.currentMap == null) throw new Exception(this.getString(R.string.msg_error_map_not_found));
      } else {
        throw new Exception(this.getString(R.string.msg_error_map_not_found));
      }
      // At least one offline basemap is required, because loadBaseMaps builds the first ArcGISMap
      // from the first of them and the later layer loaders add to mapView.getMap().
      if (Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(this.currentMap).isEmpty()) throw new Exception("Erro basemap");
      mapView = (MapView) findViewById(R.id.map_view);
      // Attribution starts hidden because the first basemap is offline; changeBasemap shows it
      // only after an online basemap has been applied.
      mapView.setAttributionTextVisible(false);
      menuItemGeofence = navigationView.getMenu().findItem(R.id.nav_geofences);
      // Online basemap use needs online mode, no offline-basemap preference and no
      // "no_basemaps_online" marker in the shared app objects.
      changeBasemap = !(PreferenceManager.isOfflineMode() || PreferenceManager.getInstance().isBasemapOffline()) && !GISagriApplication.utilsAppObjects
          .containsKey("no_basemaps_online");
      // Must run before the geodatabase loader, which adds operational layers to the map set here;
      // the scale limits set here also apply to that map.
      loadBaseMaps(currentMap);
      prepareCompass();
      // The location display is taken after the map is set, and startGPS starts it right away when
      // it is not null.
      ldm = mapView.getLocationDisplay();
      startGPS();
      // Grid lines of width 0 in the same color as the background give a plain background where no
      // tiles are drawn.
      BackgroundGrid grid = new BackgroundGrid(Constants.COLOR_MAP_DEFAULT, Constants.COLOR_MAP_DEFAULT, 0, 2);
      mapView.setBackgroundGrid(grid);
      setMapOnZoomListener();
      prepareScale();
      geocode = (AutoCompleteTextView) findViewById(R.id.map_geocode_txt_search);
      geocodeResultView = (NestedScrollView) findViewById(R.id.map_geocode_result_bottom_sheet);
      geocodeResultView.setVisibility(View.GONE);
      bottomSheetView = (CoordinatorLayout) findViewById(R.id.insight_result_bottom_sheet);
      // The insight detail sheet is driven by a BottomSheetBehavior; startInsightTool attaches its
      // state callback later.
      bottomSheetInsights = BottomSheetBehavior.from(bottomSheetView);
      ImageButton imgClose = (ImageButton) findViewById(R.id.detail_evt_close);
      imgClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          closeInsightResult();
        }
      });
      TextView detailNmTitle = (TextView) findViewById(R.id.detail_evt_txt_nm_title);
      // Tapping the title toggles the sheet between expanded and collapsed.
      detailNmTitle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          if (bottomSheetInsights.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetInsights.setState(BottomSheetBehavior.STATE_COLLAPSED);
          } else {
            bottomSheetInsights.setState(BottomSheetBehavior.STATE_EXPANDED);
          }
        }
      });
      // Stays hidden until loadingInsight shows an event insight.
      bottomSheetView.setVisibility(View.GONE);
      initInsights();
      startInsightTool();
      setMapTouchListener();
      // Preenche nome e descrição da DrawerView Layout
      View headerView = navigationView.getHeaderView(0);
      // Nome
      TextView navUserName = (TextView) headerView.findViewById(R.id.map_txt_name);
      navUserName.setText(this.currentMap.getName() != null ? this.currentMap.getName() : "");
      // Descrição
      TextView navUserDescription = (TextView) headerView.findViewById(R.id.map_txt_description);
      navUserDescription.setText(this.currentMap.getDescription() != null ? this.currentMap.getDescription() : "");
      // A missing mode becomes "", which matches no case in openMapInParamMode.
      String mode = extras.getString(PARAM_MAP_MODE) != null ? extras.getString(PARAM_MAP_MODE) : "";
      //Se é mapa de Workflow e não foi aberto pelo Google Maps, abre em modo workflow
      if (GISagriMap.MapType.WORKFLOW.equals(this.currentMap.getType()) && !mode.equals("MAP_MODE_GOOGLE_MAPS")) {
        mode = "MAP_MODE_WORKFLOW";
      }
    /* Carrega o pacote MMPK*/

      String mmpkPath = findMMpkPath(currentMap.getPath());
      // Map data comes from exactly one source: a .mmpk file under the map folder if one exists,
      // otherwise the local geodatabase.
      if (mmpkPath != null) {
        final MobileMapPackage mmp = new MobileMapPackage(mmpkPath);
        // The listener runs once loading ends, success or failure; only a successful load replaces
        // the map.
        mmp.addDoneLoadingListener(
            () -> {
              if (mmp.getLoadStatus() == LoadStatus.LOADED) {
                // The package's first map replaces the map built by loadBaseMaps, including its
                // basemap and scale limits; graphics overlays belong to the MapView, so those
                // added by createGraphicLayers stay.
                final ArcGISMap arcGISMap = mmp.getMaps().get(0);
                // These two getter results are not kept; the calls have no other effect in this
                // code.
                mmp.getLocatorTask();
                arcGISMap.getTransportationNetworks();
                mapView.setMap(arcGISMap);
                // The MMPK flag is set only on success; after a failed load the map keeps the
                // basemap-only map and the flag keeps its prior value.
                this.currentMap.setMMPK(true);
              }
              else {
                Log.e("MMPK", "Failed to load MMPK: " + mmp.getLoadError().getMessage());
              }
            });
        mmp.loadAsync();
      }
      else
      {
        // External mode is passed to the geodatabase loader; that mode is used to pick the loader
        // path only.
        boolean external = "MAP_MODE_EXTERNAL".equals(mode);
        this.currentMap.setMMPK(false);
        loadLocalGeoDatabase(external);
      }
      // Overlays must exist before geocoding or the Google Maps mode tries to draw a pin;
      // showGeocodeResult does nothing while pointGraphicsLayer is null.
      createGraphicLayers();
      // In workflow mode the suggestions are loaded once by openMapInParamMode with initWorkflow
      // true, which also opens the workflow navigator when loading ends.
      if (!mode.equals("MAP_MODE_WORKFLOW")) {
        initGeocode(false);
      }
      this.bottomSheetGeofence = findViewById(R.id.geofence_detail_bottom_sheet);
      // Inicia a Ferramenta
      initActionsTools();
      // Creates geofenceWidget, which the existsGeofences check below reads, so it must run before
      // that check.
      initGeofences(mapView);
      LogAcoes.registerVisualizacaoMapa(this.currentMap.getId(), this.currentMap.getType());
      if (mode != null) {
        // Mode-specific actions run after tools and geofences exist, since they open fragments and
        // read the geofence widget.
        openMapInParamMode(mode);
      }
      DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
      drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
          // The flag is true only while the drawer is in STATE_SETTLING; any other state clears
          // it.
          if (newState == DrawerLayout.STATE_SETTLING) {
            gambiarraDrawer = true;
          } else {
            gambiarraDrawer = false;
          }
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {

        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }
      });
      // gpsMode still holds its initial INATIVO value here, so only the presence of geofences can
      // turn the geofence tool on at startup.
      existsGeofences = geofenceWidget.getGeofences().size() > 0;
      if (gpsMode == GPSMode.WALK || (geofenceWidget != null && existsGeofences)) {
        enableGeofence();
      }
    }
    catch (Exception ex) {
      // Clearing checkBasemapLoaded keeps onStart from offering an online basemap after a failed
      // start.
      ExceptionManager.writeLog(this.getClass().getName(), "onCreate", ex);
      checkBasemapLoaded = false;
      DialogUtils.showErrorDialog(this,getString(R.string.dlg_error), ex.getMessage());
    }
  }

  /**
   * Applies the current basemap's online version once, if the online conditions computed in
   * onCreate held; the flag is flipped, so a second call does nothing, and failures are only
   * printed.
   */
  private void loadFinish(){

    try{
      if(changeBasemap) {
        mapView.getMap().setBasemap(currentBasemap.getOnlineBasemap());
        changeBasemap = !changeBasemap;
      }

    }
    catch (Exception e){
      e.printStackTrace();
    }

  }

  /**
   * Handles the launch mode from the intent extras; modes that match no case, such as the empty
   * default, change nothing.
   */
  private void openMapInParamMode(String mode) {
    switch (mode) {
      case "MAP_MODE_GEOFENCES":
        // Geofence mode opens the geofence tool and the description of the feature passed in the
        // extras.
        GeofenceGeometry feature = (GeofenceGeometry) this.getIntent().getExtras().getSerializable(PARAM_GEOFENCE_FEATURE);
        openMapInGeofenceMode(feature);
        break;
      case "MAP_MODE_EXTERNAL":
        prepareExternalMapTool();
        openMapInExternalMode();
        break;
      case "MAP_MODE_IN_EDIT":
        // getLong returns 0 when the extra is missing, which openMapInEditMode treats as an error.
        long cdEditavel = this.getIntent().getExtras().getLong(PARAM_CD_EDITAVEL_EDIT_MODE);
        openMapInEditMode(cdEditavel);
        break;
      case "MAP_MODE_WORKFLOW":
        // Workflow mode loads the suggestions with a blocking progress dialog, then opens the
        // workflow navigator when loading ends.
        initGeocode(true);
        break;
      case "MAP_MODE_GOOGLE_MAPS":
        try {
          String pointParam = this.getIntent().getExtras().getString(PARAM_JSON_GOOGLE_MAPS_POINT);
          // A missing or empty point parameter raises an exception so that the shared catch shows
          // the snackbar.
          if (pointParam == null || "".equals(pointParam)) {
            throw new Exception("");
          }
          // The point comes as JSON with x, y and optional text and owner.
          GISagriLinkPointParam gisagrlinkPoint = new Gson().fromJson(pointParam, new TypeToken<GISagriLinkPointParam>() {}.getType());
          if (gisagrlinkPoint == null) {
            throw new Exception("");
          }
          Point point = new Point(gisagrlinkPoint.getX(), gisagrlinkPoint.getY());
          // Without text or owner, the label comes from local reverse geocoding, which also moves
          // the viewpoint; otherwise the given text is shown with the owner as the source line.
          if (gisagrlinkPoint.getText() == null || gisagrlinkPoint.getOwner() == null) {
            searchReverseGeocode(point);
          }
          else {
            showGeocodeResult(point, gisagrlinkPoint.getText(), gisagrlinkPoint.getOwner());
            // Centers on the point at a map scale of 1:10,000.
            mapView.setViewpointCenterAsync(point, 10000);
          }
        }
        catch (Exception ex) {
          // Any failure shows a long snackbar whose action ends this activity with RESULT_OK.
          Snackbar.make(mapView, getString(R.string.msg_gisagri_link_google_maps_error), Snackbar.LENGTH_LONG).setAction(getString(
              R.string.msg_gisagri_link_google_maps_error_action), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              setResult(RESULT_OK);
              finish();
            }
          }).show();
        }
        break;
    }
  }

  /**
   * Back presses close the innermost open thing first: the open tool, then the result panel, then
   * geofence details or notifications or the geofence tool, then the drawer; only when none is
   * open does it ask to leave.
   */
  @Override
  public void onBackPressed() {
    if (isToolOpened()) {
      // The tool handles the back press itself, usually by closing and calling finishTool.
      currentTool.onBackPressed();
      return;
    }
    else if (geocodeResultView != null && geocodeResultView.getVisibility() == View.VISIBLE) {
      hideGeocodeResult();
      return;
    }
    else if (geofenceWidget != null && geofenceWidget.isOpen()) {
      // Within geofence mode, the description sheet closes first, then a foreground notification
      // is dismissed, and the geofence tool is turned off only when neither is showing.
      if (isGeofenceDescriptionShowing()) {
        showHideGeofenceDescription(false);
      }
      else if (geofencesNotificationManager != null && geofencesNotificationManager.getForegroundNotificatins().size() > 0) {
        try {
          List<GeofenceNotification> notifications = geofencesNotificationManager.getForegroundNotificatins();
          // Dismisses the first foreground notification, then alerts the next one in the list.
          GeofenceNotification curr = notifications.get(0);
          geofencesNotificationManager.dismissNotification(curr);
          if (notifications.size() > 0) {
            curr = notifications.get(1);
            geofencesNotificationManager.alertForeground(curr);
          }
        }catch (Exception ex){
          // Failures while moving through notifications are only logged; the back press is still
          // consumed.
          ExceptionManager.writeLog(this.getClass().getName(), "onBackPressed", ex);
        }
      }
      else {
        disableGeofence();
      }
      return;
    }
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    }
    else {
      // One listener serves both buttons; only the positive answer sets RESULT_OK and runs the
      // default back action, which finishes the activity.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              setResult(RESULT_OK);
              MapActivity.super.onBackPressed();
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              break;
          }
        }
      };

      String message = getString(R.string.map_sair_message);

      // Labels come from the application context resources, while title and message come from this
      // activity.
      DialogUtils.showConfirmDialog(this,
          getString(R.string.map_sair_title),
          message,
          GISagriApplication.getAppContext().getResources().getString(R.string.label_sim), listener,
          GISagriApplication.getAppContext().getResources().getString(R.string.label_nao), listener);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    ExceptionManager.writeLog(this.getClass().getName(), "onStop", " onStop was Called");
    // Stopping cancels both background tasks; cancel(true) also interrupts a running
    // doInBackground.
    try {
      // Cancela o geocode task
      if (loadGeocodeTask != null) {
        loadGeocodeTask.cancel(true);
      }
      if (loadBasemapTask != null) {
        loadBasemapTask.cancel(true);
      }
      // Passing false leaves the geofence tool open; that overload only closes geofences when
      // passed true.
      disableGeofenceForegroundNotifications(false);
    } catch (Exception ex){
      ExceptionManager.writeLog(this.getClass().getName(), "onStop", ex);
    }
  }

  /**
   * Rounds a distance down to one significant digit for the scale label: 2345 gives 2000, 345
   * gives 300, 45 gives 40, 4.7 gives 4; values below 1 are returned as they are and NaN gives 0.
   */
  private double getRoundValue(double value) {
    if (Double.isNaN(value)) {
      return 0d;
    }
    else if (value >= 1000d) {
      value -= value % 1000d;
    }
    else if (value >= 100d) {
      value -= value % 100d;
    }
    else if (value >= 10d) {
      value -= value % 10d;
    }
    else if (value >= 1d) {
      value = (int) value;
    }
    return value;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mapView != null) {
      // Pairs with mapView.pause in onPause, so the map view resumes rendering when the screen
      // returns.
      mapView.resume();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Offers the online basemap only on the first onStart, since checkOnlineBasemap clears its
    // flag.
    checkOnlineBasemap();
    // Geofence notifications are set up again on each start when walking or when the map has
    // geofences.
    if ((gpsMode == GPSMode.WALK) || (geofenceWidget != null && existsGeofences)) {
      enableGeofenceForegroundNotifications();
    }
  }

  /**
   * Rounds half up to a given number of decimals: round(1.23456, 2) scales to 123.456, rounds to
   * 123 and returns 1.23; negative places throw.
   */
  private double round(double value, int places) {
    if (places < 0) throw new IllegalArgumentException();

    // The factor is a long, so with 8 places a value is multiplied by 100,000,000 before rounding.
    long factor = (long) Math.pow(10, places);
    value = value * factor;
    long tmp = Math.round(value);
    return (double) tmp / factor;
  }

  /**
   * Searches the local geocoding table, zooms to the first match and shows it as an exact result;
   * with no text match it tries to read the text as coordinates instead.
   */
  public boolean searchByTextGeocode(String searchText, boolean exact) {
    try {
      if (searchText != null && !searchText.isEmpty()) {
        // The exact flag goes to the DAO; suggestion picks and list entries pass true, typed Enter
        // searches pass false.
        List<Geocode> geocodes = new GeocodeDAO().getWhereGeocoding(searchText, exact);
        if (geocodes == null || geocodes.size() == 0) {
          // Sem resultado por texto, tenta interpretar como coordenada "lat, long"
          return searchByCoordinateText(searchText);
        }
        // Only the first match is used, even when several rows match.
        Geocode geocodeResult = geocodes.get(0);
        // The result is given the map's spatial reference so that its extent and centroid fit this
        // map.
        geocodeResult.setSpatialReference(mapView.getSpatialReference());
        mapView.setViewpointAsync(new Viewpoint(geocodeResult.getExtent()));
        showGeocodeResult(geocodeResult.getCentroid(), geocodeResult.getDescricao(), true);
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog("MapActivity", "searchByTextGeocode", ex);
    }
    // Null or empty text, and any exception, give false.
    return false;
  }

  /**
   * Reads text of the form "latitude, longitude" in WGS84 and reverse geocodes the projected
   * point: "-23.5, -46.6" becomes Point(x=-46.6, y=-23.5) projected into the map's spatial
   * reference.
   */
  private boolean searchByCoordinateText(String coordinateText) {
    try {
      if (coordinateText != null && !"".equals(coordinateText)) {
        String[] coordinates = coordinateText.split(",");
        // Anything other than exactly two comma-separated parts, such as "1,2,3", is rejected
        // without error.
        if (coordinates.length != 2) {
          return false;
        }
        // Non-numeric parts throw NumberFormatException, which the catch logs before returning
        // false.
        double latitude = Double.valueOf(coordinates[0].trim());
        double longitude = Double.valueOf(coordinates[1].trim());
        Point point = (Point) GeometryEngine.project(new Point(longitude, latitude, SpatialReference.create(4326)),
            mapView.getSpatialReference());
        // An empty projected point, as from a failed projection, gives false.
        if (!point.isEmpty()) {
          searchReverseGeocode(point);
          return true;
        }
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog("MapActivity", "searchByCoordinateText", ex);
    }
    return false;
  }

  /**
   * Labels a map point from local reverse geocoding within the visible extent. One match counts as
   * exact; several make the first the label and show a list button; none gives a null label, shown
   * as "undefined" and marked approximate.
   */
  private void searchReverseGeocode(Point point) {
    List<String> descriptions = new GeocodeDAO().getReverseGeocoding(point, mapView.getVisibleArea().getExtent(), true);
    boolean exato = false;
    String description;
    if (descriptions != null && descriptions.size() == 1) {
      description = descriptions.get(0);
      exato = true;
    }
    else {
      description = descriptions.size() > 1 ? descriptions.get(0) : null;
    }
    if (descriptions.size() > 1) {
      // With several matches, the approximate-location text becomes the source line and all
      // descriptions feed the "other addresses" dialog.
      showGeocodeResult(point, description, getString(R.string.geocode_result_local_aproximado), null, false, false, descriptions);
    }
    else {
      showGeocodeResult(point, description, exato);
    }
    // Moves the view to the point's own extent, so the pin stays in view.
    mapView.setViewpointAsync(new Viewpoint(point.getExtent()));
  }

  /**
   * Turns the exact flag into the matching source text and delegates.
   */
  private void showGeocodeResult(Point location, String description, boolean exato) {
    showGeocodeResult(location, description,
        (exato ? getString(R.string.geocode_result_local_exato) : getString(R.string.geocode_result_local_aproximado)));
  }

  /**
   * Delegates with no altitude line and gps false, so a pin is drawn.
   */
  private void showGeocodeResult(Point location, String description, String source) {
    showGeocodeResult(location, description, source, null, false);
  }

  /**
   * Delegates with animation on and no list of other addresses.
   */
  private void showGeocodeResult(Point location, String description, String positionInfo, String altitudeInfo, boolean gps) {
    showGeocodeResult(location, description, positionInfo, altitudeInfo, gps, false, null);
  }

  /**
   * Fills and shows the bottom result panel for a point and records it as workPoint and
   * textWorkPoint. gps marks a live GPS position, semAnimacao skips the slide-in for repeated live
   * updates, and otherDescs enables the list of other addresses.
   */
  private void showGeocodeResult(Point location, String description, final String positionInfo, final String altitudeInfo, final boolean gps,
      boolean semAnimacao, List<String> otherDescs) {
    // Nothing happens with a null location or before createGraphicLayers has run.
    if (location != null && pointGraphicsLayer != null) {
      this.workPoint = location;
      this.textWorkPoint = description;
      // GPS results draw no pin, since the location display already marks the position.
      if (!gps) {
        drawRuntimeCurrentMapPoint(location);
      }
      if (geocodeResultView == null) {
        return;
      }
      TextView tvDescricao = (TextView) geocodeResultView.findViewById(R.id.map_geocode_result_location_name);
      // A null description is shown as the "undefined location" text.
      tvDescricao.setText((description == null ? getString(R.string.geocode_result_local_indefinido) : description));
      TextView tvSourceInfo = (TextView) geocodeResultView.findViewById(R.id.map_geocode_result_location_info);
      TextView tvAltitude = (TextView) geocodeResultView.findViewById(R.id.map_geocode_result_location_detail);
      ImageView ivSourceIcon = (ImageView) geocodeResultView.findViewById(R.id.map_geocode_result_gps);
      // This button is looked up in the activity layout, not inside the panel.
      final Button btnOutrosEnderecos = (Button) findViewById(R.id.map_geocode_result_see_locations);
      tvSourceInfo.setText(positionInfo);
      if (otherDescs == null) {
        if (gps) {
          ivSourceIcon.setVisibility(View.VISIBLE);
        }
        else {
          // A non-GPS result removes the live location listener, so later GPS fixes cannot
          // overwrite this result.
          ivSourceIcon.setVisibility(View.GONE);
          if (ldm != null) {
            ldm.removeLocationChangedListener(locationListener);
          }
        }
        tvDescricao.setVisibility(View.VISIBLE);
        tvSourceInfo.setVisibility(View.VISIBLE);
        btnOutrosEnderecos.setVisibility(View.GONE);
      }
      else {
        tvDescricao.setVisibility(View.VISIBLE);
        tvSourceInfo.setVisibility(View.VISIBLE);
        btnOutrosEnderecos.setVisibility(View.VISIBLE);
        final AlertDialog.Builder listaEnderecosBuilder = new AlertDialog.Builder(this);
        ListAdapter adaptadorLocais = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1,
            otherDescs) {
          @Override
          public boolean isEnabled(int position) {
            return false;
          }
        };
        listaEnderecosBuilder.setTitle(R.string.geocode_result_locais_encontrados);
        // Picking an address in the dialog runs an exact text search for it, which replaces the
        // panel content and moves the view.
        listaEnderecosBuilder.setItems(otherDescs.toArray(new CharSequence[otherDescs.size()]),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                String location = otherDescs.get(which);
                searchByTextGeocode(location, true);
              }
            });
        listaEnderecosBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        btnOutrosEnderecos.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            listaEnderecosBuilder.show();
          }
        });
      }
      // The altitude line is only shown when altitude text is given, which is the GPS case.
      if (altitudeInfo != null) {
        tvAltitude.setVisibility(View.VISIBLE);
        tvAltitude.setText(altitudeInfo);
      }
      else {
        tvAltitude.setVisibility(View.GONE);
      }
      // Live GPS refreshes stop here: the text is updated but the panel is not animated again.
      if (semAnimacao) return;
      Animation layoutUpAnimation = AnimationUtils.loadAnimation(geocodeResultView.getContext(), R.anim.bottom_up);
      layoutUpAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // The floating buttons are hidden while the panel covers the bottom of the screen;
          // hideGeocodeResult shows them again.
          geocodeResultView.setVisibility(View.VISIBLE);
          geocodeResultView.arrowScroll(View.FOCUS_UP);

          if (gpsActionButton != null) {
            gpsActionButton.hide();
          }
          if (mainActionButton != null) {
            mainActionButton.hide();
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      layoutUpAnimation.setDuration(400);
      geocodeResultView.startAnimation(layoutUpAnimation);
      // Made visible at once as well, so the slide-in animation is seen while it runs.
      geocodeResultView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Kept so onStop can cancel the online basemap check.
   */
  private AsyncTask loadBasemapTask;

  /**
   * Runs the online check at most once while checkBasemapLoaded is true, on the thread pool so it
   * does not wait behind other AsyncTasks.
   */
  private void checkOnlineBasemap() {
    if (!checkBasemapLoaded) {
      return;
    }
    loadBasemapTask = new LoadOnlineBasemapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    checkBasemapLoaded = false;
  }

  public class LoadOnlineBasemapTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      // Online use needs online mode, no offline-basemap preference and no "no_basemaps_online"
      // marker, the same test onCreate uses for changeBasemap.
      return !(PreferenceManager.isOfflineMode() || PreferenceManager.getInstance().isBasemapOffline()) && !GISagriApplication.utilsAppObjects
          .containsKey("no_basemaps_online");
    }

    @Override
    protected void onPostExecute(Boolean online) {
      // Only a true result applies the online basemap and offers to undo it.
      if (online) {
        showOnlineBasemapAvailable();
      }
    }
  }

  /**
   * Applies a basemap from the gallery or from code and closes the gallery. Online basemaps need
   * connectivity and no offline-basemap preference; without them the basemap stays as it was and
   * attribution is hidden.
   */
  public void changeBasemap(Basemap basemap) {
    if (basemapsGalleryDialog != null) {
      basemapsGalleryDialog.dismiss();
    }
    if (basemap.isOnline()) {
      try {
        if (ConnectivityChangeReceiver.isOnline() && !PreferenceManager.getInstance().isBasemapOffline()) {
          // Wrap-around is turned on only where the basemap supports it, for online basemaps.
          mapView.setWrapAroundMode(WrapAroundMode.ENABLE_WHEN_SUPPORTED);
          mapView.getMap().setBasemap(basemap.getOnlineBasemap());
          currentBasemap = basemap;
          mapView.setAttributionTextVisible(true);
        }
        else {
          mapView.setAttributionTextVisible(false);
        }
      }
      catch (Exception ex) {
        // Failures while applying a basemap are logged and leave the current basemap in place.
        ExceptionManager.writeLog(this.getClass().getName(), "changeBasemap", ex);
      }
    }
    else {
      try {
        changeOfflineBasemap(basemap);
        mapView.setAttributionTextVisible(false);
      }
      catch (Exception ex) {
        ExceptionManager.writeLog(this.getClass().getName(), "changeBasemap", ex);
      }
    }
  }

  /**
   * Builds a tiled layer from the basemap's unzipped path and makes it the map's basemap.
   * Non-default basemaps then zoom to their full extent once it is known; errors are logged and
   * rethrown, so changeBasemap logs them again.
   */
  private void changeOfflineBasemap(Basemap basemap) throws Exception {
    try {
      ArcGISTiledLayer localTiledLayer = new ArcGISTiledLayer(basemap.getPathUnZip());
      localTiledLayer.setName(basemap.getNome());
      mapView.getMap().setBasemap(new com.esri.arcgisruntime.mapping.Basemap(localTiledLayer));
      currentBasemap = basemap;
      try {
        // The default basemap does not move the view; other offline basemaps zoom to their own
        // extent.
        if (!basemap.isDefault()) {
          getExtentFromTiledLayerCallBack(new GetExtentFromTiledLayerCallBack() {
            @Override
            public void onResult(Envelope extent) {
              checkZoomBasemap(extent);
            }
          }, localTiledLayer);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "changeOfflineBasemap", ex);
      throw ex;
    }
  }

  /**
   * Reports a tiled layer's full extent to a callback. The background part checks every 50 ms and
   * gives up after 1000 ms, about 20 checks, so the callback may get null. onPostExecute runs on
   * the UI thread, so the callback can move the map view.
   */
  public void getExtentFromTiledLayerCallBack(GetExtentFromTiledLayerCallBack callBack, ArcGISTiledLayer tiledLayer) {
    new AsyncTask<Void, Void, Envelope>() {
      @Override
      protected Envelope doInBackground(Void... params) {
        // Aguarda até 1 segundo o carregamento do extent do layer
        long start = System.currentTimeMillis();
        while (tiledLayer.getFullExtent() == null) {
          try {
            Thread.sleep(50);
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
          if (System.currentTimeMillis() - start >= 1000) {
            break;
          }
        }
        return tiledLayer.getFullExtent();
      }

      @Override
      protected void onPostExecute(Envelope extent) {
        callBack.onResult(extent);
      }
    }.execute();
  }

  /**
   * Zooms to the basemap's extent when one was found.
   */
  private void checkZoomBasemap(Envelope extent){
    if(extent == null){
      Snackbar.make(mapView, "Null Extent", Snackbar.LENGTH_LONG);
    }
    else{
      mapView.setViewpointAsync(new Viewpoint(extent));
    }
  }

  /**
   * Switches at once to an online imagery-with-labels basemap built from a fixed portal item id,
   * then shows a snackbar whose action restores the default offline basemap.
   */
  private void showOnlineBasemapAvailable() {
    changeBasemap(
        new Basemap("716b600dbbac433faa4bec9220c76b3a", "", "ESRI", null, com.esri.arcgisruntime.mapping.Basemap.Type.IMAGERY_WITH_LABELS));
    Snackbar.make(getCurrentMapView(),

        getString(R.string.basemap_online_apply), Snackbar.LENGTH_LONG).setAction(getString(R.string.basemap_online_cancel),

        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            applyOnlineBasemapOption();
          }

        }).show();
  }

  /**
   * Restores the first offline basemap of the map; does nothing if loadBaseMaps found none.
   */
  private void applyOnlineBasemapOption() {
    if (defaultBasemap != null) {
      changeBasemap(defaultBasemap);
    }
  }

  private void showBaseMapsOptions() {
    // The gallery gets the current map and basemap so it can list the map's basemaps and show
    // which one is in use.
    basemapsGalleryDialog = BasemapsDialogFragment.newInstance(getString(R.string.basemaps_gallery_title), currentMap, currentBasemap);
    basemapsGalleryDialog.show(getSupportFragmentManager(), "MyDialogFragment");
  }

  /*----------------- MAP BASEMAP OFFLINE ---------------*/
  private void loadBaseMaps(GISagriMap currentMap) {
    // Builds the first ArcGISMap from the map's first offline basemap; later basemap changes only
    // swap the basemap of this map.
    try {
      List<Basemap> listBasemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(currentMap);
      // With no basemaps nothing is set; onCreate has already thrown before this point in that
      // case.
      if (listBasemaps.size() > 0) {
        Basemap basemapInfo = listBasemaps.get(0);
        // The first basemap becomes both current and default, so the online-basemap undo returns
        // to it.
        currentBasemap = defaultBasemap = basemapInfo;
        ArcGISTiledLayer localTiledLayer = new ArcGISTiledLayer(new TileCache(basemapInfo.getPathUnZip()));
        localTiledLayer.setName(basemapInfo.getNome());
        com.esri.arcgisruntime.mapping.Basemap localBaseMap = new com.esri.arcgisruntime.mapping.Basemap(localTiledLayer);
        ArcGISMap localMap = new ArcGISMap(localBaseMap);
        // Zoom is limited from 1:560,000,000 when zoomed out to 1:50 when zoomed in.
        localMap.setMinScale((double) 560000000);
        localMap.setMaxScale((double) 50);
        mapView.setMap(localMap);

      }
    }
    catch (Exception e) {
      // Load errors are shown as a long toast with the exception text.
      Toast.makeText(mapView.getContext(), getString(R.string.map_error_open_basemap) + e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
  /*----------------- FIM MAP BASEMAP OFFLINE ---------------*/

  protected void prepareCompass() {
    // The compass is created once and added to its container; tapping it resets the map rotation
    // through Compass.initRotation.
    if (mCompass == null) {
      mCompass = new Compass(this, null, mapView);
      compassParentView = (ViewGroup) findViewById(R.id.compass);
      compassParentView.addView(mCompass);
      mCompass.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mCompass.initRotation();
        }
      });
    }
  }

  protected void prepareScale() {
    mapScaleText = (TextView) findViewById(R.id.txvwScale);
    mapScaleBar = findViewById(R.id.lineScale);
  }

  /**
   * Sizes the scale bar from the current map scale. One inch on screen covers scale inches on the
   * ground: at 1:100,000 that is 2.54 km, rounded down to 2, so the bar is 2/2.54 of the reference
   * width and reads "2km"; at 1:10,000 it is 0.254 km, below 1, so meters are used: 254 m, rounded
   * to 200, reading "200m".
   */
  public void setScaleBarSize() {
    if (mapView != null) {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      // The reference width is in dp and becomes pixels through the screen density.
      double barWidth = WIDTH_PADRAO * displayMetrics.density;
      double scale = mapView.getMapScale();
      String units = "km";
      double pixelsPerUnit = new LinearUnit(LinearUnitId.INCHES).convertTo(new LinearUnit(LinearUnitId.KILOMETERS), scale);
      // Below one kilometer per screen inch the bar switches to meters, so the label never shows
      // 0km.
      if (pixelsPerUnit < 1d) {
        units = "m";
        pixelsPerUnit = new LinearUnit(LinearUnitId.INCHES).convertTo(new LinearUnit(LinearUnitId.METERS), scale);
      }
      distance = pixelsPerUnit;


      double dRoundValue = this.getRoundValue(distance);
      // The bar is shortened in proportion, so it stands for exactly the rounded distance.
      int widthDrawable = (int) ((barWidth * dRoundValue) / distance);
      mapScaleBar.getLayoutParams().width = widthDrawable;
      // The label shows the rounded value as a whole number with its unit.
      mapScaleText.setText(String.format("%d%s", (int) dRoundValue, units));
    }
  }

  /**
   * Reference bar width in dp used by setScaleBarSize.
   */
  final double WIDTH_PADRAO = 150.2347304987996;
  /**
   * Registered when the user taps their own GPS position; each new fix refreshes the result panel
   * text in place, without animation, until the listener is removed.
   */
  private final LocationDisplay.LocationChangedListener locationListener = new LocationDisplay.LocationChangedListener() {
    @Override
    public void onLocationChanged(final LocationDisplay.LocationChangedEvent locationChangedEvent) {
      // The event may arrive off the UI thread, so the panel update is posted with runOnUiThread.
      final Point location = locationChangedEvent.getLocation().getPosition();
      currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            // Coordinates and altitude are shown rounded to 8 decimals.
            String latLongInfo = getString(R.string.txt_gps_lat_long) + ": " + round(location.getX(), 8) + ", "
                + round(location.getY(), 8);
            String altitudeInfo = getString(R.string.txt_gps_altitude) + ": " + round(location.getZ(), 8);
            // The panel uses the map-projected location, while the label shows the raw position;
            // gps is true, so no pin is drawn.
            showGeocodeResult(ldm.getMapLocation(), getString(R.string.txt_gps_current_location), latLongInfo, altitudeInfo, true, true,
                null);
          }
          catch (Exception ex) {
            ExceptionManager.writeLog("MapActivity", "setMapViewTapListener > onLocationChanged", ex);
          }
        }
      });
    }
  };

  /**
   * Opens the edit tool for the logged user. It needs at least one downloaded edit group and an
   * unexpired login; otherwise it shows an alert or a snackbar. A null id opens the tool without a
   * preselected item.
   */
  private void prepareEditTool(Long cdEditavel) {

    List<GrupoEdicao> listGrupoEdicao = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(
        GISagriApplication.getLoggedUser().getCdUsuario());

    if(listGrupoEdicao != null && listGrupoEdicao.size() > 0) {
      // An expired login blocks editing with an alert, even when edit groups are present.
      if(!AGOLUtils.isLoginExpirado()) {
        EditTool editTool = EditTool.newInstance(currentMap, cdEditavel);
        if (editTool != null) {
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          // Uses the shared tool fragment tag, so other code can find it as the open tool.
          ft.add(R.id.parent_map, editTool, "toolFragment");
          ft.commit();

        }
      } else {
        DialogUtils.showAlertDialog(this, "GISagri", getString(R.string.msg_editavel_indisponivel_agol));
      }
    } else {
        String msg_error = getString(R.string.tool_indps);
        Snackbar.make(getCurrentMapView(), msg_error, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }
  }

  /**
   * Opens the edit tool for a given item when the id is above zero; otherwise it shows an error
   * snackbar.
   */
  private void openMapInEditMode(long cdEditavel) {
    try {
      if (cdEditavel > 0) {
        prepareEditTool(cdEditavel);
      }
      else {
        Snackbar.make(getCurrentMapView(), getString(R.string.edit_error_open), Snackbar.LENGTH_LONG).setAction("Action", null).show();
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(MapActivity.this.getClass().getName(), "openMapInEditMode", ex);
    }
  }

  /**
   * Draws every offline event of the current map that has geometry into the offline events
   * overlay, using the default colors.
   */
  private void drawOfflineEvents() {
    List<Evento> eventosOffline = Database.TABLE_CFG_EVENTO.getAllEventoByMap(currentMap.getId());
    if (eventosOffline != null && eventosOffline.size() > 0) {
      for (Evento evento : eventosOffline) {
        if (evento.getGeometria() != null && evento.getGeometria().size() > 0) {
          drawOfflineEvento(evento.getGeometria(), evento.getTipoGeometria(), evento.getNomeDesenho());
        }
      }
    }
  }

  /**
   * Turns the events layer on or off. Users with the workflow tool get a filter dialog of their
   * workflows by status; others see all offline events redrawn from scratch. Turning off only
   * clears the overlay.
   */
  public void showHideOfflineEventos(boolean checked) {
    if (checked) {
      // The workflow path builds the status lists first, since both the dialog and the check map
      // are made from them.
      if (CheckTools.hasWorkflowTool()) {
        prepareListData();
        if (listChild != null && listChild.size() > 0) {
          // The first time, every workflow starts unchecked; on later opens, existing choices are
          // kept and only new workflow ids are added as unchecked.
          if (this.checkList == null) {
            this.checkList = new HashMap<>();
            for (String key : listChild.keySet()) {
              for (WorkflowEdicao workflowEdicao : listChild.get(key)) {
                checkList.put(workflowEdicao.getCdWorkflowEdicao(), false);
              }
            }
          }
          else {
            for (String key : listChild.keySet()) {
              for (WorkflowEdicao workflowEdicao : listChild.get(key)) {
                if (this.checkList.get(workflowEdicao.getCdWorkflowEdicao()) == null) {
                  this.checkList.put(workflowEdicao.getCdWorkflowEdicao(), false);
                }
              }
            }
          }
          WorkflowFilterDialogFragment workFilter = new WorkflowFilterDialogFragment();
          listAdapter = new WorkflowExpandableListAdapter(listHeader, listChild, checkList);
          workFilter.setListAdapter(listAdapter);
          // When the dialog closes, its check map replaces the stored one and the adapter is
          // dropped, so the next opening builds a fresh one.
          workFilter.setOnLeaveListener(check -> {
            checkList = check;
            listAdapter = null;
          });
          workFilter.show(getSupportFragmentManager(), "Dialog Fragment");
        }
      }
      else {
        // Clearing first keeps events from being drawn twice when the item is toggled on again.
        if (graphicsLayerOfflineEventos != null) {
          graphicsLayerOfflineEventos.getGraphics().clear();
        }
        drawOfflineEvents();
      }
    }
    else {
      if(graphicsLayerOfflineEventos != null) {
        graphicsLayerOfflineEventos.getGraphics().clear();
      }
    }
  }

  /**
   * Draws with the default colors.
   */
  private void drawOfflineEvento(List evento, String tipoGeometria, String nomeEvento) {
    drawOfflineEvento(evento, tipoGeometria, nomeEvento, null);
  }

  /**
   * Draws one event into the offline events overlay as a shape plus a gray label with its name. A
   * color set overrides each symbol color that it defines, and missing colors fall back to the
   * defaults. An empty list draws nothing.
   */
  private void drawOfflineEvento(List evento, String tipoGeometria, String nomeEvento, GeometryColorSet colorSet) {
    if (evento.size() == 0) {
      return;
    }
    SimpleFillSymbol fillSymbol;
    SimpleMarkerSymbol markerSymbol;
    SimpleLineSymbol lineSymbol;
    TextSymbol textSymbol;

    if (colorSet == null) {
      // Default symbols: 10 px point circles, 3 px solid lines, translucent polygon fill outlined
      // by that line, and 15 pt centered labels.
      markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER_PTO, 10);
      lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, COLOR_MARKER, 3);
      fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, COLOR_MARKER_STRANS, lineSymbol);
      textSymbol = new TextSymbol(15, nomeEvento, Color.GRAY, TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.MIDDLE);
    }
    else {
      if (colorSet.getSimpleMarkerColor() == null) {
        markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER_PTO, 10);
      }
      else {
        markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, colorSet.getSimpleMarkerColor(), 10);
      }

      if (colorSet.getLineSymbolColor() == null) {
        lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, COLOR_MARKER, 3);
      }
      else {
        lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, colorSet.getLineSymbolColor(), 3);
      }

      if (colorSet.getFillSymbolColor() == null) {
        fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, COLOR_MARKER_STRANS, lineSymbol);
      }
      else {
        fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, colorSet.getFillSymbolColor(), lineSymbol);
      }

      if (colorSet.getTextSymbolColor() == null) {
        textSymbol = new TextSymbol(15, nomeEvento, Color.GRAY, TextSymbol.HorizontalAlignment.CENTER, TextSymbol.VerticalAlignment.MIDDLE);
      }
      else {
        textSymbol = new TextSymbol(15, nomeEvento, colorSet.getTextSymbolColor(), TextSymbol.HorizontalAlignment.CENTER,
            TextSymbol.VerticalAlignment.MIDDLE);
      }
    }

    // testa se as geometrias contém objetos do tipo feature ou geometria
    if (evento.get(0) instanceof Geometria) {
      // A list of vertex records becomes one shape, with all points joined in list order.
      List<Point> points = new ArrayList<>();
      Geometria currentPoint = null;
      for (Object object : evento) {
        currentPoint = (Geometria) object;
        // Each vertex is projected into the spatial reference given by its own wkid.
        points.add((Point) GeometryEngine.project(new Point(currentPoint.getVlrX(), currentPoint.getVlrY()),
            SpatialReference.create(currentPoint.getWkid())));
      }
      PointCollection polygonPoints = new PointCollection(points);
      Graphic graphicRoute = null;
      Graphic nameLabel = null;
      // "PTO" makes a multipoint, "LIN" a polyline and "POL" a polygon; each gets the matching
      // symbol and a label on the same geometry.
      switch (tipoGeometria) {
        case "PTO":
          Multipoint multipoint = new Multipoint(polygonPoints);
          graphicRoute = new Graphic(multipoint, markerSymbol);
          nameLabel = new Graphic(multipoint, textSymbol);
          break;
        case "LIN":
          Polyline polyline = new Polyline(polygonPoints);
          graphicRoute = new Graphic(polyline, lineSymbol);
          nameLabel = new Graphic(polyline, textSymbol);
          break;
        case "POL":
          Polygon polygon = new Polygon(polygonPoints);
          graphicRoute = new Graphic(polygon, fillSymbol);
          nameLabel = new Graphic(polygon, textSymbol);
          break;
      }
      graphicsLayerOfflineEventos.getGraphics().add(graphicRoute);
      graphicsLayerOfflineEventos.getGraphics().add(nameLabel);
    }
    else if (evento.get(0) instanceof Geometry) {
      Graphic graphicGeometry = null;
      Graphic nameLabel = null;
      // A list of ready geometries gives one shape and one label per element, all using the same
      // type code.
      for (Object object : evento) {
        switch (tipoGeometria) {
          case "PTO":
            Geometry multipoint = (Geometry) object;
            graphicGeometry = new Graphic(multipoint, markerSymbol);
            nameLabel = new Graphic(multipoint, textSymbol);
            break;
          case "LIN":
            Geometry polyline = (Geometry) object;
            graphicGeometry = new Graphic(polyline, lineSymbol);
            nameLabel = new Graphic(polyline, textSymbol);
            break;
          case "POL":
            Geometry polygon = (Geometry) object;
            graphicGeometry = new Graphic(polygon, fillSymbol);
            nameLabel = new Graphic(polygon, textSymbol);
            break;
        }
        graphicsLayerOfflineEventos.getGraphics().add(graphicGeometry);
        graphicsLayerOfflineEventos.getGraphics().add(nameLabel);
      }
    }
  }

  /**
   * Draws each workflow as polygons built from the geometry JSON of all its items, labeled with
   * the workflow's description and colored with the given set; workflows without geometry draw
   * nothing.
   */
  private void drawWorkflow(List<WorkflowEdicao> listWorkFlowFechados, GeometryColorSet currentColor) throws IOException {
    if (listWorkFlowFechados == null || listWorkFlowFechados.size() == 0) {
      return;
    }
    for (WorkflowEdicao workflow : listWorkFlowFechados) {
      List<Geometry> geometrias = new LinkedList<>();
      for (WorkflowItemEdicao item : workflow.getWorkflowItemEdicaoList()) {
        for (WorkflowGeometria geometria : item.getGeometriaJsonList()) {
          // Each stored JSON string is parsed into a geometry; a parse failure throws IOException,
          // which drawWorkflows catches.
          geometrias.add(Geometry.fromJson(geometria.getGeometriaJson()));
        }
      }
      if (geometrias.size() > 0) {
        drawOfflineEvento(geometrias, "POL", workflow.getDcrWorkflowEdicao(), currentColor);
      }
    }
  }

  public MapView getCurrentMapView() {
    return mapView;
  }

  public LocationDisplay getCurrentLocationDisplayManager() {
    return ldm;
  }

  /**
   * Creates the overlays and adds them in drawing order: offline events at the bottom, then
   * insight results, insight markers, insight points, the GPS hit-test helper, and the search pin
   * on top.
   */
  private void createGraphicLayers() {
    // Layer de objetos do insight
    glInsightsPMarks = new GraphicsOverlay();
    glInsightsPoints = new GraphicsOverlay();
    glInsightsResults = new GraphicsOverlay();
    graphicsLayerOfflineEventos = new GraphicsOverlay();
    glPtoGPSApoio = new GraphicsOverlay();
    mapView.getGraphicsOverlays().add(graphicsLayerOfflineEventos);
    mapView.getGraphicsOverlays().add(glInsightsResults);
    mapView.getGraphicsOverlays().add(glInsightsPMarks);
    mapView.getGraphicsOverlays().add(glInsightsPoints);
    mapView.getGraphicsOverlays().add(glPtoGPSApoio);
    pointGraphicsLayer = new GraphicsOverlay();
    mapView.getGraphicsOverlays().add(pointGraphicsLayer);
  }

  // Get nome geodatabase
  public String getGdbPath() {
    return gdbPath;
  }

  public Integer getIdentifyPosLayer() {
    return selectedLayerPosToIdentify;
  }

  public void setIdentifyPosLayer(int pos) {
    this.selectedLayerPosToIdentify = pos;
  }

  /**
   * Returns the live list, so callers can add to it.
   */
  public List<String> getLayersToIdentifyIgnore() {
    return layersIdentifyIgnore;
  }

  public GraphicsOverlay getPointGraphicsLayer() {
    return pointGraphicsLayer;
  }

  public void setPointGraphicsLayer(GraphicsOverlay graphicLayer) {
    this.pointGraphicsLayer = graphicLayer;
  }

  public Point getWorkPoint() {
    return workPoint;
  }

  public void setWorkPoint(Point workPoint) {
    this.workPoint = workPoint;
  }

  public String getTextWorkPoint() {
    return textWorkPoint;
  }

  public void setTextWorkPoint(String textWorkPoint) {
    this.textWorkPoint = textWorkPoint;
  }

  /**
   * Handles drawer items. Every item except close closes the drawer and returns false; close
   * returns true and leaves the drawer as it is.
   */
  @Override
  @SuppressWarnings("StatementWithEmptyBody")
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    switch (id) {
      case R.id.nav_basempas:
        showBaseMapsOptions();
        break;
      case R.id.nav_edit:
        // The edit item toggles: it finishes an open edit tool, and otherwise opens the edit tool
        // with no item chosen.
        if (isToolOpened() && currentTool instanceof EditTool) {
          ((EditTool) currentTool).finishEditTool();
        }
        else {
          prepareEditTool(null);
        }
        break;
      case R.id.nav_route:
        initRouteTool();
        break;
      case R.id.nav_events:
        // The checked state is flipped before the layer is shown or hidden, and then stored on the
        // item.
        boolean showEventos = !item.isChecked();
        showHideOfflineEventos(showEventos);
        item.setChecked(showEventos);
        break;
      case R.id.nav_insights:
        // Fecha o modo geofence
        disableGeofence();
        // Geofence mode is closed first, so insight taps and geofence taps do not compete.
        enableDisableInsights(true);
        break;
      case R.id.nav_workflow:
        if (CheckTools.hasWorkflowTool()) {
          startWorkflowTool();
        }
        break;
      case R.id.nav_geofences:
        // Opening geofences closes insights; the item then toggles the geofence tool and its
        // checked state.
        enableDisableInsights(false);
        if (geofenceWidget != null && geofenceWidget.isOpen()) {
          item.setChecked(false);
          disableGeofence();
        }
        else {
          item.setChecked(true);
          enableGeofence();
        }
        break;
      case R.id.nav_layers:
        // With no tool open, the legend tool opens; an open legend tool is finished; any other
        // open tool gets the layer dialog instead.
        if (!isToolOpened()) {
          initLegendTool();
        }
        else if (currentTool instanceof LayerLegendInMapTool) {
          ((LayerLegendInMapTool) currentTool).finishLegendTool();
        }
        else {
          showLayers();
        }
        // Every layers action removes the search pin.
        pointGraphicsLayer.getGraphics().clear();
        break;
      case R.id.nav_full_extent:
        // Returns to the extent found when layers were loaded, if any, and resets the compass
        // rotation.
        if (initialMapviewExtent != null) {
          mapView.setViewpoint(new Viewpoint(initialMapviewExtent));
        }
        if (mCompass != null) {
          mCompass.initRotation();
        }
        break;
      case R.id.nav_close:
        // With a tool open, leaving needs confirmation; otherwise the activity finishes at once.
        if (isToolOpened()) {
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  MapActivity.this.finish();
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  break;
              }
            }
          };
          String message = getString(R.string.map_sair_message);
          DialogUtils.showConfirmDialog(this, getString(R.string.map_sair_title), message, getString(R.string.label_sim),
              listener, getString(R.string.label_nao), listener);
        }
        else {
          finish();
        }
        return true;
      default:
        break;
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return false;
  }

  /**
   * Sets the main floating button from the user's main tool: workflow and edit tools get their own
   * icon and action, and every other value opens the route tool with the layout's icon. The icon
   * is then tinted white.
   */
  protected void prepareMainAction() {
    mainActionButton = (FloatingActionButton) findViewById(R.id.map_action_navigation);
    String mainTool = CheckTools.getMainTool();
    switch (mainTool) {
      case "WORKFLOW_TOOL":
        mainActionButton.setImageDrawable(ResourcesUtil.getDrawableFromResources(this, R.drawable.ic_action_workflow));
        mainActionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View clickedView) {
            startWorkflowTool();
          }
        });
        break;
      case "EDIT_TOOL":
        mainActionButton.setImageDrawable(ResourcesUtil.getDrawableFromResources(this, R.drawable.ic_action_edit));
        mainActionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View clickedView) {
            prepareEditTool(null);
          }
        });
        break;
      default:
        mainActionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View clickedView) {
            initRouteTool();
          }
        });
        break;
    }
    int colorFromResources = ResourcesUtil.getColorFromResources(this, R.color.white);
    ColorUtils.colorizeDrawable(mainActionButton.getDrawable(), colorFromResources);
  }

  /**
   * Wires the search box menu button to the drawer and hides drawer items the user may not use.
   * Without the workflow tool the workflow item is hidden; with it the events item is renamed to
   * "my workflows". A basic license hides editing.
   */
  protected void prepareNavigationDrawer() {
    ImageButton btnDrawerToogle = (ImageButton) findViewById(R.id.map_geocode_btn_menu);
    btnDrawerToogle.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        MapActivity.this.menuToogle();
      }
    });

    // Habilita Menu Lateral
    navigationView = (NavigationView) findViewById(R.id.nav_view);
    // Controle de acesso aos menus
    if (!CheckTools.hasWorkflowTool()) {
      MenuItem workflow = navigationView.getMenu().findItem(R.id.nav_workflow);
      if (workflow != null) {
        workflow.setVisible(false);
      }
    }
    else {
      MenuItem eventos = navigationView.getMenu().findItem(R.id.nav_events);
      if (eventos != null) {
        eventos.setTitle(getString(R.string.label_my_workflows));
      }
    }
    // The preference value is compared with the basic license constant of the login screen.
    if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(EsriLoginActivity.BASIC_LICENSE)
    ) {
      MenuItem edit = navigationView.getMenu().findItem(R.id.nav_edit);
      navigationView.getMenu().findItem(R.id.nav_route);
      if (edit != null) {
        edit.setVisible(false);
      }
    }
    navigationView.setNavigationItemSelectedListener(this);
  }

  /**
   * Opens the drawer when it is closed and closes it when it is open.
   */
  public void menuToogle() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(Gravity.LEFT)) {
      drawer.closeDrawer(Gravity.RIGHT);
    }
    else {
      drawer.openDrawer(Gravity.LEFT);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false means no options menu is shown for this screen.
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  private void showLayers() {
    // Opens the layer list as a dialog fragment under the tag "LayersFragment".
    LayerDialogFragment newFragment = LayerDialogFragment.newInstance(getString(R.string.layers_title));
    newFragment.show(getSupportFragmentManager(), "LayersFragment");
  }

  @Override
  public void onFragmentInteraction(Uri uri) {
  }

  /**
   * Adds the legend tool on top of the map under the shared tool tag.
   */
  private void initLegendTool() {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    LayerLegendInMapTool layerLegendFragment = LayerLegendInMapTool.newInstance();
    ft.add(R.id.parent_map, layerLegendFragment, "toolFragment");
    ft.commit();
  }

  /**
   * Opens the route tool when the app is not a trial, route files exist and GPS is on. With GPS
   * off it offers the location settings screen; otherwise it explains which condition failed. The
   * search pin is removed in every case.
   */
  private void initRouteTool() {
    boolean isTrial = PreferenceManager.isTrial();
    boolean isRoutesFilesExists = RouteTool.existsRouteFiles();

    // Only trial status and route file presence decide this branch; the login check affects only
    // the message.
    if (!isTrial && isRoutesFilesExists) {

      if (new GPSUtils(mapView.getContext()).isActive(this, REQUEST_ACCESS_LOCATION_PERMISSION)) {
        RouteTool routeFragment = RouteTool.newInstance(this.currentMap);
        if (routeFragment != null) {
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.add(R.id.parent_map, routeFragment);
          ft.commit();
        }
      }
      else {
        // Opens the system location settings with request code 1; onActivityResult then opens the
        // route tool.
        final Intent poke = new Intent();
        poke.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            startActivityForResult(poke, 1);
          }
        };
        // Cancelling explains that routes need GPS, and no tool opens.
        DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            DialogUtils.showAlertDialog(MapActivity.this, getString(R.string.sync_tit_sync_network), getString(R.string.necessario_gps_rotas));
          }
        };

        DialogUtils.showConfirmDialog(this, getString(R.string.enable_gps_title), getString(R.string.enable_gps_message),
            getString(R.string.label_ok), listener, getString(R.string.label_cancel), listenerCancel);
      }
    }
    else {
      String errorTitle = "";
      String errorMsg = "";

      // Message precedence: an expired login first, then trial, then missing route files; the
      // message is shown and logged.
      if (AGOLUtils.isLoginExpirado()) {
        errorTitle = getString(R.string.txt_dlg_route_alerte);
        errorMsg = getString(R.string.routes_tools_licence);
      }
      else if (isTrial) {
        errorTitle = getString(R.string.txt_dlg_route_alerte);
        errorMsg = getString(R.string.routes_tools_version_trial);
      }
      else if (!isRoutesFilesExists) {
        errorTitle = getString(R.string.routes_tools_erro_notfound);
        errorMsg = String.format(getString(R.string.arquivo_nao_encontrado_info), getString(R.string.menu_route));
      }
      DialogUtils.showAlertDialog(this, errorTitle, errorMsg);
      ExceptionManager.logInfo(errorMsg);
    }
    pointGraphicsLayer.getGraphics().clear();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 1 comes back from the location settings screen; the route tool opens whatever the
    // result code is.
    if (requestCode == 1) {
      RouteTool routeFragment = RouteTool.newInstance(this.currentMap);
      if (routeFragment != null) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.parent_map, routeFragment);
        ft.commit();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Loads place-name suggestions inside the map's extent into the search box on a pool thread. The
   * box is disabled during the load. With initWorkflow true, a progress dialog blocks the screen
   * and the workflow navigator opens once loading ends.
   */
  private void initGeocode(final boolean initWorkflow) {
    // Without a search box view there is nothing to fill.
    if (geocode == null) return;
    final ProgressDialog dlg = new ProgressDialog(this);
    dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dlg.setMessage(getString(R.string.loading_geocode_suggestions));
    dlg.setCancelable(false);
    loadGeocodeTask = new AsyncTask<Void, Void, Void>() {
      List<String> geocodeOptions;

      @Override
      protected void onPreExecute() {
        if (initWorkflow) {
          dlg.show();
        }
        geocode.setEnabled(false);
        geocode.setHint(R.string.loading_geocode_suggestions);
      }

      @Override
      protected Void doInBackground(Void... params) {
        // The suggestion query uses the extent stored on the map record, not the current view.
        Envelope extent = currentMap.getExtent().getEnvelope();
        geocodeOptions = Database.TABLE_VW_GIS_GEOCODING.getGeocodingByExtent(extent);
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        ArrayAdapter adapter = new GeocodeListAdapter(MapActivity.this, android.R.layout.simple_dropdown_item_1line, geocodeOptions);
        geocode.setAdapter(adapter);
        geocode.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions appear after two typed characters.
        geocode.setThreshold(2);
        geocode.setSingleLine(true);
        geocode.setEms(15);
        // A picked suggestion hides the keyboard and runs an exact search.
        geocode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View clickedView, int pos, long id) {
            InputMethodManager imm = (InputMethodManager) geocode.getContext().getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(clickedView.getApplicationWindowToken(), 0);
            searchByTextGeocode((String) adapter.getItem(pos), true);
          }
        });

        // Enter runs a non-exact search on the typed text; returning false lets the view handle
        // the key too.
        geocode.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) geocode.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                String searchText = geocode.getText() == null ? "" : geocode.getText().toString();
                searchByTextGeocode(searchText, false);
                return false;
              }
            }
            return false;
          }
        });

        geocode.setEnabled(true);
        geocode.setHint(R.string.search);
        if (initWorkflow) {
          openMapInWorkflowMode();
        }
        // The dialog is hidden only in workflow mode, since only that mode showed it.
        if (initWorkflow) {
          dlg.hide();
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Builds the five tool tabs (identify, cube, draw and measure, share, minimize), each tagged
   * with a constant that selectTabTool switches on.
   */
  private void initActionsTools() {
    mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
    TabLayout.Tab tabLayer = mTabLayout.newTab();
    tabLayer.setTag(MAP_TAB_TOOL_IDENTIFY_TAG);
    tabLayer.setCustomView(
        getLayoutInflater().inflate(R.layout.custom_tab_identify, null));
    TabLayout.Tab tabCube = mTabLayout.newTab();
    tabCube.setTag(MAP_TAB_TOOL_CUBO_TAG);
    tabCube.setCustomView(getLayoutInflater().inflate(R.layout.custom_tab_cube, null));
    TabLayout.Tab tabDraw = mTabLayout.newTab();
    tabDraw.setTag(MAP_TAB_DRAW_MEASUREMENT_TAG);
    tabDraw.setCustomView(getLayoutInflater().inflate(R.layout.custom_tab_draw, null));
    TabLayout.Tab tabCompartilhar = mTabLayout.newTab();
    tabCompartilhar.setTag(MAP_TAB_SHARE_TAG);
    tabCompartilhar.setCustomView(getLayoutInflater().inflate(R.layout.custom_tab_share, null));
    TabLayout.Tab tabMinimize = mTabLayout.newTab();
    tabMinimize.setTag(MAP_TAB_TOOL_MINIMIZE_TAG);
    tabMinimize.setCustomView(getLayoutInflater().inflate(R.layout.custom_tab_minimize, null));
    //Adding the tabs using addTab() method
    mTabLayout.addTab(tabLayer);
    mTabLayout.addTab(tabCube);
    mTabLayout.addTab(tabDraw);
    mTabLayout.addTab(tabCompartilhar);
    mTabLayout.addTab(tabMinimize);
    // Selecting and reselecting both run the tool, so tapping the current tab again opens it
    // again.
    mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        String tabTag = (String) tab.getTag();
        selectTabTool(tabTag);
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        String tabTag = (String) tab.getTag();
        selectTabTool(tabTag);
      }
    });
    // The optional navigation button opens the route tool and sets up geofence notifications when
    // the map has geofences.
    FloatingActionButton mapActionNavigation = (FloatingActionButton) findViewById(R.id.map_action_navigation_tool);
    if (mapActionNavigation != null) {
      mapActionNavigation.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          initRouteTool();
          if (existsGeofences) {
            enableGeofenceForegroundNotifications();
          }
        }
      });
    }
  }

  /**
   * Starts the action for a tab. Identify and draw-and-measure create fragment tools added here,
   * after the search pin is cleared. Cube, share and minimize act directly and add no tool here.
   */
  private void selectTabTool(String tabTag) {
    FragmentTool selectedTool = null;
    switch (tabTag) {
      case MAP_TAB_TOOL_IDENTIFY_TAG:
        selectedTool = IdentifyTool.newInstance();
        break;
      case MAP_TAB_TOOL_CUBO_TAG:
        showCubosOptions();
        break;
      case MAP_TAB_DRAW_MEASUREMENT_TAG:
        selectedTool = DrawAndMeasureTool.newInstance(currentMap);
        break;
      case MAP_TAB_SHARE_TAG:
        shareTool();
        break;
      case MAP_TAB_TOOL_MINIMIZE_TAG:
        hideGeocodeResult();
        break;
    }
    if (selectedTool != null) {
      pointGraphicsLayer.getGraphics().clear();
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.parent_map, selectedTool, TOOL_FRAGMENT_TAG);
      ft.commit();
    }
  }

  /**
   * Shares the current result point as a link. The point, the panel's address text and the user's
   * share line go into JSON, which is UTF-8 encoded, Base64 encoded and URL-encoded as the link's
   * query value, then offered through the system share chooser.
   */
  private void shareTool() {
    try {
      TextView txvAddress = (TextView) geocodeResultView.findViewById(R.id.map_geocode_result_location_name);
      // Without a logged user, owner stays null and the receiving side reverse geocodes the point
      // instead.
      String owner = GISagriApplication.getLoggedUser() != null
              ? String.format(getString(R.string.gisagri_share_user_msg), GISagriApplication.getLoggedUser().getNome())
              : null;
      String address = txvAddress == null ? null : txvAddress.getText().toString();
      // With no current point, workPoint is null, the exception is caught and the error toast is
      // shown.
      GISagriLinkPointParam point = new GISagriLinkPointParam(workPoint.getX(), workPoint.getY());
      point.setText(address);
      point.setOwner(owner);
      Gson gson = new Gson();
      String json = gson.toJson(point);
      String encodedJson = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
      // URL-encoding protects the Base64 text, which may contain plus, slash, equals and line
      // breaks, inside the query value.
      String url = "https://share.maps.example/?q=" + URLEncoder.encode(encodedJson, "UTF-8");
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, url);
      sendIntent.setType("text/plain");
      startActivity(Intent.createChooser(sendIntent, getString(R.string.gisagri_share_msg)));
    } catch (Exception ex) {
      Toast.makeText(this, getString(R.string.gisagri_share_error), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Clears the current result: removes the pin, forgets workPoint, stops live GPS updates, then
   * slides the panel down before hiding it and showing the floating buttons again.
   */
  private void hideGeocodeResult() {
    if (pointGraphicsLayer != null) {

      gpsInfoVisible = false;
      pointGraphicsLayer.getGraphics().clear();
      workPoint = null;
      ldm.removeLocationChangedListener(locationListener);
      if (geocodeResultView != null) {
        // Moves the panel down by 5.2 times its own height over 400 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {

          }

          @Override public void onAnimationEnd(Animation animation) {
            geocodeResultView.setVisibility(View.GONE);
            if (gpsActionButton != null) {
              gpsActionButton.show();
            }
            if (mainActionButton != null) {
              mainActionButton.show();
            }
          }

          @Override public void onAnimationRepeat(Animation animation) {

          }
        });
        animation.setDuration(400);
        geocodeResultView.startAnimation(animation);
      }
    }
  }

  /**
   * Counterpart of initTool: clears the open tool, shows the floating buttons and search box, and
   * moves the compass back to the top.
   */
  public void finishTool() {
    currentTool = null;
    mTabLayout.setSelected(false);
    if (gpsActionButton != null) {
      gpsActionButton.show();
    }
    if (mainActionButton != null) {
      mainActionButton.show();
    }
    showHideSearchBox(true);
    setCompassPosition(CompassPosition.TOPO);

  }

  /**
   * Records the tool that has opened and clears room for it: hides the search box, result panel
   * and floating buttons, selects the "none" insight tab if an insight was open, and moves the
   * compass below the tool bars.
   */
  public void initTool(FragmentTool fragmentTool) {
    this.currentTool = fragmentTool;
    showHideSearchBox(false);
    if (geocodeResultView != null) {
      geocodeResultView.setVisibility(View.GONE);
    }
    gpsInfoVisible = false;
    // Selecting tab 0, which has no tag, clears the insight layers through the tab listener.
    if (isInsightOpen()) {
      if (tabInsights != null) {
        tabInsights.getTabAt(0).select();
      }
    }
    if (gpsActionButton != null) {
      gpsActionButton.hide();
    }
    if (mainActionButton != null) {
      mainActionButton.hide();
    }

    setCompassPosition(CompassPosition.TOOLBAR_DUPLA);
  }

  private boolean isToolOpened() {
    return (currentTool != null);
  }

  /**
   * Compass top offsets in dp: TOPO 16, TOOLBAR 60, TOOLBAR_DUPLA 120, TOOLBAR_TIPO_VEICULOS 200.
   */
  public enum CompassPosition {
    TOPO, TOOLBAR, TOOLBAR_DUPLA, TOOLBAR_TIPO_VEICULOS;
  }

  /**
   * Moves the compass container by setting its top margin from the position table; with density 2,
   * TOOLBAR_DUPLA gives 240 px.
   */
  public void setCompassPosition(CompassPosition position) {
    if (compassParentView != null && compassParentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
      int top = 0;
      float d = getResources().getDisplayMetrics().density;
      switch (position) {
        case TOOLBAR:
          top = 60;
          break;
        case TOOLBAR_DUPLA:
          top = 120;
          break;
        case TOPO:
          top = 16;
          break;
        case TOOLBAR_TIPO_VEICULOS:
          top = 200;
          break;
      }
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.compassParentView.getLayoutParams();
      // Only the top margin scales with density; the other margins are set in raw pixels.
      p.setMargins(16, (int) (top * d), 38, 16);
      this.compassParentView.requestLayout();
    }
  }

  /**
   * Opens the cube tool when the map has at least one cube; otherwise it shows an alert and logs
   * the map name.
   */
  private void showCubosOptions() {
    HashMap<Integer, String> cubos = Database.TABLE_GIS_CUBO.getCubosForMap(currentMap);
    if (cubos == null || cubos.size() <= 0) {
      DialogUtils.showAlertDialog(this, getString(R.string.evt_nevt_dlg_tit_alerta), getString(R.string.erro_cubo_inexistente));
      ExceptionManager.logInfo("InfoCubos: " + getString(R.string.erro_cubo_inexistente) + " > " + currentMap.getName());
    }
    else {
      CuboTool cuboFragment = CuboTool.newInstance(currentMap);
      if (cuboFragment != null) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.parent_map, cuboFragment, TOOL_FRAGMENT_TAG);

        ft.commit();
      }
    }
  }

  @Override protected void onPause() {
    // Pauses map rendering while the screen is hidden, the counterpart of onResume.
    if (mapView != null) {
      mapView.pause();
    }
    super.onPause();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (mapView != null) {
      // The map view is disposed after the super call, and only if it was created.
      mapView.dispose();
    }
    ExceptionManager.writeLog(this.getClass().getName(), "onDestroy", " onDestroy was Called");
  }

  private static final String MAP_TAB_TOOL_IDENTIFY_TAG = "IDENTIFY";
  private static final String MAP_TAB_TOOL_CUBO_TAG = "CUBE";
  private static final String MAP_TAB_DRAW_MEASUREMENT_TAG = "DRAW";
  private static final String MAP_TAB_TOOL_MINIMIZE_TAG = "MINIMIZE";
  private static final String MAP_TAB_SHARE_TAG = "SHARE";
  /**
   * Shared tag under which tool fragments are added.
   */
  private static final String TOOL_FRAGMENT_TAG = "toolFragment";

  /**
   * Shows details for the insight marker under a tap: clears the previous result and identifies at
   * most one marker graphic within 10 px of the tap, then opens that item from the attributes
   * stored by drawInsightsPoints.
   */
  private void onInsightMarkClick(float x, float y) {
    if (glInsightsResults != null) {
      glInsightsResults.getGraphics().clear();
    }
    // create objects required to do a selection with identify
    // identify graphics on the graphics overlay
    android.graphics.Point screenPoint = new android.graphics.Point(Math.round(x), Math.round(y));
    double tolerance = 10d;
    boolean returnPopupsOnly = false;
    // Only the picture marker overlay is searched, since only its graphics carry insight ids.
    final ListenableFuture<IdentifyGraphicsOverlayResult> identifyFuture = mapView.identifyGraphicsOverlayAsync(glInsightsPMarks,
        screenPoint, tolerance, returnPopupsOnly, 1);

    // add a listener to the future
    identifyFuture.addDoneListener(() -> {
      try {
        // call get on the future to get the result
        IdentifyGraphicsOverlayResult result = identifyFuture.get();
        if (result != null && result.getGraphics().size() > 0) {
          List<Graphic> resultGraphics = result.getGraphics();
          Graphic resultGraphic = resultGraphics.get(0);

          if (resultGraphic != null) {

            if (pointGraphicsLayer != null) {
              pointGraphicsLayer.getGraphics().clear();
            }
            // The search pin and panel are cleared before the insight result shows.
            if (geocodeResultView != null) {
              geocodeResultView.setVisibility(View.GONE);
            }
            try {
              // The attributes were stored as a long item id and an integer insight id, so these
              // casts match what drawInsightsPoints put in.
              Long cdInsightItem = (Long) resultGraphic.getAttributes().get("cdInsightItem");
              loadingInsight((Integer) resultGraphic.getAttributes().get("cdInsight"), cdInsightItem);
            }
            catch (Exception ex) {
              ExceptionManager.writeLog(this.getClass().getName(), "onInsightMarkClick", ex);
            }
          }
          else {
            closeInsightResult();
          }
        }
      }
      catch (InterruptedException | ExecutionException ex) {
        // called if the task was canceled or interrupted
        ex.printStackTrace();
      }
    });
  }

  /**
   * Attaches the bottom sheet callback that switches the insight detail view between collapsed and
   * expanded looks; the work runs inside an AsyncTask.
   */
  private void startInsightTool() {
    final MapActivity currentActivity = this;
    new AsyncTask<Void, Integer, Void>() {
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Void doInBackground(Void... params) {
        final FloatingActionButton fabDetailZoomTo = (FloatingActionButton) findViewById(R.id.insights_detail_zoom_to);
        final View viewDetailLine = findViewById(R.id.detail_view_limit);
        final ImageButton imgClose = (ImageButton) findViewById(R.id.detail_evt_close);
        if (bottomSheetInsights != null) {
          bottomSheetInsights.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            public void onStateChanged(View bottomSheet, int newState) {
              try {
                // Collapsed shows the zoom button and divider on a transparent background;
                // expanded shows the close button on white and hides the zoom button.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                  fabDetailZoomTo.show();
                  bottomSheetView.setBackgroundColor(
                      ResourcesUtil.getColorFromResources(currentActivity, android.R.color.transparent));
                  imgClose.setVisibility(View.GONE);
                  viewDetailLine.setVisibility(View.VISIBLE);
                }
                else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                  imgClose.setVisibility(View.VISIBLE);
                  fabDetailZoomTo.hide();
                  bottomSheetView.setBackgroundColor(
                      ResourcesUtil.getColorFromResources(currentActivity, android.R.color.white));
                  viewDetailLine.setVisibility(View.GONE);
                }
              }
              catch (Exception ex) {
                ExceptionManager.writeLog(this.getClass().getName(), "startInsightTool -> doInBackground -> onStateChanged", ex);
              }
            }

            // While dragging, the sheet stays visible with a transparent background and no zoom
            // button.
            public void onSlide(View bottomSheet, float slideOffset) {
              try {
                bottomSheet.setVisibility(View.VISIBLE);
                fabDetailZoomTo.hide();
                bottomSheetView.setBackgroundColor(
                    ResourcesUtil.getColorFromResources(currentActivity, android.R.color.transparent));
              }
              catch (Exception ex) {
                ExceptionManager.writeLog(this.getClass().getName(), "startInsightTool -> doInBackground -> onStateChanged", ex);
              }
            }
          });
        }

        return null;
      }
    }.execute();
  }

  /**
   * Insight tabs: tab 0 means "none", other tabs carry an Insight or a list of event insights as
   * their tag.
   */
  TabLayout tabInsights;

  private boolean isInsightOpen() {
    return (currentInsights != null && currentInsights.size() > 0);
  }

  /**
   * Opens a tapped insight item by its type: "EVENTO" shows the event in the bottom sheet, and
   * "CUBO" opens the cube detail screen with the report id, cube name and field value. Other types
   * do nothing.
   */
  private void loadingInsight(int cdInsight, long cdInsightItem) {
    InsightItem insightItem = Database.TABLE_INSIGHTS.getInsightItem(cdInsight, cdInsightItem, mapView.getSpatialReference());
    // An insight with no type gives a null type name, which matches neither branch.
    String tipoInsight = insightItem.getInsight().getInsightType() == null ? null : insightItem.getInsight().getInsightType().getAbrevTipoInsight();
    if ("EVENTO".equals(tipoInsight)) {
      if (gpsActionButton != null) {
        gpsActionButton.hide();
      }
      if (mainActionButton != null) {
        mainActionButton.hide();
      }
      bottomSheetView.setVisibility(View.VISIBLE);
      bottomSheetInsights.setState(BottomSheetBehavior.STATE_COLLAPSED);
      // For event insights the item's field value is the event id, parsed as an integer; a missing
      // event closes the sheet.
      Evento evento = Database.TABLE_INSIGHTS.getInsightEvento(Integer.parseInt(insightItem.getFieldValue()));
      if (evento != null) {
        showInsightInformation(evento);
      }
      else {
        closeInsightResult();
      }
      // The sheet's toolbar becomes the action bar and shows the up arrow.
      setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }
    else if ("CUBO".equals(tipoInsight)) {
      Intent detailInsightCubo = new Intent(this, InsightCuboDetailActivity.class);
      int cdRelatorio = insightItem.getInsight().getCdOrigem();
      String nmMapa = Database.TABLE_GIS_CUBO.getCuboName(cdRelatorio);
      Bundle bundle = new Bundle();
      bundle.putString(InsightCuboDetailActivity.PARAM_NM_MAPA, nmMapa);
      bundle.putInt(InsightCuboDetailActivity.PARAM_CD_RELATORIO, cdRelatorio);
      bundle.putString(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, insightItem.getFieldValue());
      detailInsightCubo.putExtras(bundle);
      startActivity(detailInsightCubo);
    }
  }

  /**
   * Fills the detail sheet with the event's fields, using empty text for any missing value, then
   * draws the event's geometry in the insight results overlay; errors are logged.
   */
  private void showInsightInformation(Evento evento) {
    try {
      TextView txtCodEvento = (TextView) findViewById(R.id.detail_evt_txt_cod);
      TextView txtNmTitle = (TextView) findViewById(R.id.detail_evt_txt_nm_title);
      TextView txtNmEvento = (TextView) findViewById(R.id.detail_evt_txt_nm);
      TextView txtTpEvento = (TextView) findViewById(R.id.detail_evt_txt_tpevt);
      TextView txtDsc = (TextView) findViewById(R.id.detail_evt_txt_dsc);
      TextView txtRegiao = (TextView) findViewById(R.id.detail_evt_txt_reg);
      TextView txtProjeto = (TextView) findViewById(R.id.detail_evt_txt_proj);
      TextView txtQtaf = (TextView) findViewById(R.id.detail_evt_txt_qtaf);
      TextView txtDtMed = (TextView) findViewById(R.id.detail_nevt_txt_dt_med);
      TextView txtUser = (TextView) findViewById(R.id.detail_evt_txt_user);

      if (txtCodEvento != null) {
        txtCodEvento.setText(evento != null && (evento.getCdEvento() > 0) ? (evento.getCdEvento() + "") : "");
      }
      if (txtNmTitle != null) {
        txtNmTitle.setText(evento != null && (evento.getNomeDesenho() != null) ? evento.getNomeDesenho() : "");
      }
      if (txtNmEvento != null) {
        txtNmEvento.setText(evento != null && (evento.getNomeDesenho() != null) ? evento.getNomeDesenho() : "");
      }
      if (txtTpEvento != null) {
        txtTpEvento.setText(evento != null && evento.getTipoEvento() != null && (evento.getTipoEvento().getDcrTipoEvento() != null) ? evento
            .getTipoEvento().getDcrTipoEvento() : "");
      }
      if (txtDsc != null) {
        txtDsc.setText(evento != null && evento.getDcrEvento() != null ? evento.getDcrEvento() : "");
      }
      if (txtRegiao != null) {
        txtRegiao.setText(
            evento != null && evento.getRegiao() != null && (evento.getRegiao().getDcrRegiao() != null) ? evento.getRegiao().getDcrRegiao()
                : "");
      }
      if (txtProjeto != null) {
        txtProjeto.setText(
            evento != null && (evento.getProjeto() != null) && (evento.getProjeto().getNomProjeto() != null) ? evento.getProjeto()
                .getNomProjeto() : "");
      }
      if (txtQtaf != null) {
        String qtdEvento = "";
        String unidadeMedida = "";
        if (evento != null) {
          // Quantity and unit are joined with a space; a missing unit leaves only the number.
          qtdEvento = evento.getQuantidade() + " ";
          unidadeMedida += (evento.getUnidadeMedida() != null) ? evento.getUnidadeMedida().getDcrUnidadeMedida() : "";
        }
        txtQtaf.setText(qtdEvento + unidadeMedida);
      }
      if (txtDtMed != null) {
        txtDtMed.setText(evento != null && (evento.getDateString() + "" != null) ? evento.getDateString() + "" : "");
      }
      if (txtUser != null) {
        txtUser.setText(evento != null && (evento.getDcrUsuario() + "" != null) ? evento.getDcrUsuario() + "" : "");
      }
      if (evento != null && evento.getGeometria() != null) {
        drawGeometryInsight(evento.getGeometria(), evento.getTipoGeometria(), glInsightsResults, mapView);
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "showInsightInformation", ex);
    }
  }

  /**
   * Hides the detail sheet and its geometry. The floating buttons come back only when the result
   * panel is hidden and no tool is open.
   */
  private void closeInsightResult() {
    if (bottomSheetView != null) {
      bottomSheetView.setVisibility(View.GONE);
    }
    if (glInsightsResults != null) {
      glInsightsResults.getGraphics().clear();
    }
    if (geocodeResultView.getVisibility() == View.GONE && !isToolOpened()) {
      gpsActionButton.show();
      mainActionButton.show();
    }
  }

  /**
   * Looks up the insight's icon as a mipmap named "insight_" plus its icon name, or
   * "insight_default" when none is set.
   */
  private Drawable getDrawableIconForInsight(Insight insight) {
    String dcrIcone = "insight_" + ((insight.getDcrIcone() != null && !"".equals(insight.getDcrIcone())) ? insight.getDcrIcone() : "default");
    Drawable drawable = null;
    Resources resource = getResources();
    // getIdentifier returns 0 for a name that does not exist; the fallback below then uses the
    // default icon.
    int resourceId = resource.getIdentifier(dcrIcone, "mipmap", getPackageName());
    drawable = ResourcesUtil.getDrawableFromResources(this, resourceId);

    if (drawable == null) {

      drawable = ResourcesUtil.getDrawableFromResources(this, R.mipmap.insight_default);
    }
    return drawable;
  }

  /**
   * Replaces the result overlay content with one shape built from the event's vertices and wires
   * the zoom button to that shape. Errors are only logged.
   */
  private void drawGeometryInsight(List<Geometria> geometrias, String tipoGeometria, GraphicsOverlay glInsightsResults, MapView mapView) {
    try {
      glInsightsResults.getGraphics().clear();
      SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER_PTO, 10);
      SimpleLineSymbol lineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, COLOR_MARKER, 3);
      Symbol symbol = lineSymbol;
      SimpleFillSymbol fillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, COLOR_MARKER_STRANS, lineSymbol);
      // Vertices are collected in Web Mercator (wkid 102100).
      PointCollection polygonPoints = new PointCollection(SpatialReference.create(102100));
      for (Geometria point : geometrias) {
        int wkid = point.getWkid();
        int wkidDestino;
        // Sem wkid informado, a coordenada é tratada como WGS84 e projetada para a referência do mapa
        if (point.getWkid() <= 0) {
          // Without a wkid, a vertex is read as WGS84 (4326) and projected to the map's own
          // reference; with a wkid it is projected from that wkid to 102100.
          wkidDestino = mapView.getSpatialReference().getWkid();
          wkid = 4326;
        }
        else {
          wkidDestino = 102100;
        }
        polygonPoints.add((Point) GeometryEngine
            .project(new Point(point.getVlrX(), point.getVlrY(), SpatialReference.create(wkid)), SpatialReference.create(wkidDestino)));
      }
      Geometry geometry = null;
      // "PTO", "POL" and "LIN" choose the geometry and symbol; any other code draws nothing.
      switch (tipoGeometria) {
        case "PTO":
          geometry = new Multipoint(polygonPoints);
          symbol = markerSymbol;
          break;
        case "POL":
          geometry = new Polygon(polygonPoints);
          symbol = fillSymbol;
          break;
        case "LIN":
          geometry = new Polyline(polygonPoints);
          symbol = lineSymbol;
          break;
      }
      if (geometry != null) {
        Graphic graphic = new Graphic(geometry);
        graphic.setSymbol(symbol);
        glInsightsResults.getGraphics().add(graphic);
      }
      FloatingActionButton fabZoom = (FloatingActionButton) findViewById(R.id.insights_detail_zoom_to);
      fabZoom.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
          // Zooms to the last graphic in the overlay, buffered by 35 units of its spatial
          // reference so that points get a visible area.
          Geometry geom = glInsightsResults.getGraphics().get(glInsightsResults.getGraphics().size() - 1).getGeometry();
          Polygon buffer = GeometryEngine.buffer(geom, 35);
          mapView.setViewpointAsync(new Viewpoint(buffer.getExtent()));
        }
      });
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "drawGeometryInsight", ex);
    }
  }

  /**
   * Redraws the markers of the selected insights inside the visible area. Point items become
   * picture markers that carry ids for tapping, and multipoint items become plain red circles. A
   * null or empty list closes the detail sheet instead.
   */
  private void drawInsightsPoints(List<Insight> currentInsights) {
    clearInsightLayers();
    if (currentInsights == null || currentInsights.size() <= 0) {
      closeInsightResult();
      return;
    }

    // The query result is keyed by "1" for point items and "2" for multipoint items.
    HashMap<String, List<InsightItem>> itens =
        Database.TABLE_INSIGHTS.getInsightsLocationByFullExtent(currentInsights, mapView.getVisibleArea().getExtent(), mapView
            .getSpatialReference());

    // trata os itens que são point
    List<InsightItem> listPointEvento = itens.get("1");
    // trata os itens que são multipoint
    List<InsightItem> listMultipointEvento = itens.get("2");
    for (InsightItem item : listPointEvento) {
      Map<String, Object> attributes = new HashMap<String, Object>();
      // Each point marker takes its insight's icon and is sized to the icon's own pixel size.
      BitmapDrawable pin = (BitmapDrawable) getDrawableIconForInsight(item.getInsight());
      PictureMarkerSymbol pictureMarkerSymbol = new PictureMarkerSymbol(pin);
      pictureMarkerSymbol.setHeight(pin.getIntrinsicHeight());
      pictureMarkerSymbol.setWidth(pin.getIntrinsicWidth());
      // These ids let onInsightMarkClick find the item after an identify.
      attributes.put("cdInsightItem", item.getCdInsightItem());
      attributes.put("cdInsight", item.getInsight().getCdInsight());
      Graphic graphic = new Graphic(item.getPoint(), attributes, pictureMarkerSymbol);
      glInsightsPMarks.getGraphics().add(graphic);
    }
    for (InsightItem item : listMultipointEvento) {
      SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER, 12.0f);
      markerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, COLOR_MARKER_PTO, 1.0f));
      Graphic graphic = new Graphic(item.getPoint(), markerSymbol);
      glInsightsPoints.getGraphics().add(graphic);
    }
  }

  /**
   * Clears both marker overlays but not the result overlay.
   */
  private void clearInsightLayers() {
    glInsightsPMarks.getGraphics().clear();
    glInsightsPoints.getGraphics().clear();
  }

  /**
   * Enable ou disable insights
   */
  private void enableDisableInsights(boolean enable) {
    // Disabling first selects the "none" tab, whose listener clears the markers, and then hides
    // the insight bar.
    if (enable) {
      enableInsights();
    }
    else {
      if (isInsightOpen() && tabInsights != null) {
        tabInsights.getTabAt(0).select();
      }
      disableInsights();
    }
  }

  /**
   * Shows the insight tab bar.
   */
  private void enableInsights() {
    RelativeLayout containerInsights = (RelativeLayout) findViewById(R.id.tab_cardbox_map_search);
    LinearLayout parent = (LinearLayout) containerInsights.getParent();
    if (parent != null && containerInsights != null) {
      containerInsights.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Turns the geofence tool on only when the map has geofences: checks the menu item, shows the
   * geofence view and starts the widget.
   */
  private void enableGeofence() {
    if (existsGeofences) {
      menuItemGeofence.setChecked(true);
      vwGeofences.setVisibility(View.VISIBLE);
      LinearLayout parent = (LinearLayout) vwGeofences.getParent();
      geofenceWidget.startTool();
    }
  }

  /**
   * Turns the geofence tool off when it is open: unchecks the menu item, hides its view and
   * description, and ends the widget.
   */
  private void disableGeofence() {
    if (geofenceWidget != null && geofenceWidget.isOpen()) {
      menuItemGeofence.setChecked(false);
      vwGeofences.setVisibility(View.GONE);
      showHideGeofenceDescription(false);
      geofenceWidget.endTool();
    }
  }

  /**
   * Hides the insight tab bar with a transparent parent background and closes any open insight
   * detail.
   */
  private void disableInsights() {
    RelativeLayout containerInsights = (RelativeLayout) findViewById(R.id.tab_cardbox_map_search);
    LinearLayout parent = (LinearLayout) containerInsights.getParent();
    parent.setBackgroundColor(ResourcesUtil.getColorFromResources(this, android.R.color.transparent));
    containerInsights.setVisibility(View.GONE);
    closeInsightResult();
  }

  /**
   * Creates the geofence widget for the map and enables the drawer item only when there are
   * geofences. The geofence menu button then hides the description and shows the widget's geofence
   * menu.
   */
  private void initGeofences(MapView mapView) {
    geofenceWidget = new GeofenceWidget(this, mapView);
    NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
    vwGeofences = findViewById(R.id.view_geofences);
    if (geofenceWidget.getGeofences().size() > 0) {
      nav.getMenu().findItem(R.id.nav_geofences).setEnabled(true);
      findViewById(R.id.img_geofence_menu).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View clickedView) {
          bottomSheetGeofence.setVisibility(View.GONE);
          geofenceWidget.showGeofencesMenu();
        }
      });
    }
    else {
      nav.getMenu().findItem(R.id.nav_geofences).setEnabled(false);
    }
  }

  /**
   * Builds the insight tabs: a "none" tab, up to Constants.QTD_INI_INSIGHTS_TAB insight tabs in
   * name order, and an "all" tab when more than one event insight was added. With no insights, the
   * bar and the drawer item are disabled.
   */
  private void initInsights() {

    NavigationView nav = (NavigationView) findViewById(R.id.nav_view);
    tabInsights = (TabLayout) findViewById(R.id.tab_insights);
    // Insights are loaded and sorted by name only when the list is still empty.
    if (allInsights == null || allInsights.size() == 0) {
      allInsights = Database.TABLE_INSIGHTS.getInsights(currentMap.getId());
      Collections.sort(allInsights, (insight1, insight2) -> insight1.getInsightName().compareTo(insight2.getInsightName()));
    }
    List<Insight> eventInsights = new LinkedList<>();

    ImageButton menuShowInsights = (ImageButton) findViewById(R.id.img_insight_menu);
    menuShowInsights.setVisibility(View.VISIBLE);
    menuShowInsights.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View clickedView) {
        showInsightMenu();
      }
    });
    if (allInsights != null && allInsights.size() > 0) {
      if (nav != null) {
        tabInsights.setVisibility(View.VISIBLE);
      }
      // The "none" tab has no tag; selecting it clears the selection.
      tabInsights.addTab(tabInsights.newTab().setText(getString(R.string.insights_nenhum)));
      // Insight tabs are added only when no insight is selected yet; each added insight is marked
      // visible for the insight menu.
      if (currentInsights == null || currentInsights.size() == 0) {
        int cont = 0;
        for (Insight insight : allInsights) {
          TabLayout.Tab tab = tabInsights.newTab();
          tab.setText(insight.getInsightName());
          tab.setTag(insight);
          tabInsights.addTab(tab);
          insight.setVisible(true);
          cont++;
          if (insight.getInsightType() != null && "EVENTO".equals(insight.getInsightType().getAbrevTipoInsight())) {
            eventInsights.add(insight);
          }
          //mostra no máximo 3 insights
          if (cont == Constants.QTD_INI_INSIGHTS_TAB) {
            // The cap stops the loop once QTD_INI_INSIGHTS_TAB tabs exist; the rest stay reachable
            // through the insight menu.
            if (allInsights.size() > 4) {
              menuShowInsights.setVisibility(View.VISIBLE);
            }
            break;
          }
        }
      }
      // The "all" tab carries the list of event insights added above and only appears for two or
      // more.
      if (eventInsights.size() > 1) {
        TabLayout.Tab tab = tabInsights.newTab();
        tab.setText(getString(R.string.insights_todos));
        tab.setTag(eventInsights);
        tabInsights.addTab(tab);
      }
      // The selected tab's tag decides what to draw: none clears, one insight draws that insight,
      // and a list draws all of them.
      tabInsights.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override public void onTabSelected(TabLayout.Tab t) {
          clearInsightLayers();
          if (t.getTag() == null) {
            currentInsights = new LinkedList<>();
            drawInsightsPoints(null);
          }
          else if (t.getTag() instanceof Insight) {
            currentInsights = new LinkedList<>();
            currentInsights.add((Insight) t.getTag());
            drawInsightsPoints(currentInsights);
          }
          else if (t.getTag() instanceof List) {
            currentInsights = (List<Insight>) t.getTag();
            drawInsightsPoints(currentInsights);
          }
        }

        @Override public void onTabUnselected(TabLayout.Tab t) {
        }

        @Override public void onTabReselected(TabLayout.Tab t) {
        }
      });
      // Child 0 of the TabLayout holds the tab views, and each gets an 8 px right margin.
      for (int i = 0; i < this.tabInsights.getTabCount(); i++) {
        View tab = ((ViewGroup) this.tabInsights.getChildAt(0)).getChildAt(i);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
        p.setMargins(0, 0, 8, 0);
        tab.requestLayout();
      }
    }
    else {
      disableInsights();
      if (nav != null) {
        MenuItem insights = nav.getMenu().findItem(R.id.nav_insights);
        insights.setEnabled(false);
      }
    }
  }

  /**
   * Rebuilds the insight tabs from each insight's visible flag, with no cap on the count, using
   * the same "none" and "all" rules as initInsights.
   */
  private void filterInsights() {
    List<Insight> eventInsights = new LinkedList<>();
    this.tabInsights.removeAllTabs();
    tabInsights.addTab(tabInsights.newTab().setText(getString(R.string.insights_nenhum)));
    for (Insight insight : allInsights) {
      if (insight.isVisible()) {
        TabLayout.Tab tab = tabInsights.newTab();
        tab.setText(insight.getInsightName());
        tab.setTag(insight);
        tabInsights.addTab(tab);
        if (insight.getInsightType() != null && "EVENTO".equals(insight.getInsightType().getAbrevTipoInsight())) {
          eventInsights.add(insight);
        }
      }
    }
    if (eventInsights.size() > 1) {
      TabLayout.Tab tab = tabInsights.newTab();
      tab.setText(getString(R.string.insights_todos));
      tab.setTag(eventInsights);
      tabInsights.addTab(tab);
    }
    for (int i = 0; i < this.tabInsights.getTabCount(); i++) {
      View tab = ((ViewGroup) this.tabInsights.getChildAt(0)).getChildAt(i);
      ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
      p.setMargins(0, 0, 8, 0);
      tab.requestLayout();
    }
  }

  /**
   * Shows a dialog for choosing which insights have tabs; on confirm, the adapter's items replace
   * allInsights and the tabs are rebuilt, and cancel leaves everything unchanged.
   */
  private void showInsightMenu() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = getLayoutInflater();
    View viewInsightMenu = inflater.inflate(R.layout.dialog_insights_menu, null);
    builder.setView(viewInsightMenu);
    RecyclerView listInsights = (RecyclerView) viewInsightMenu.findViewById(R.id.dlg_insight_menu_list);
    InsightMenuAdapter adapterInsight = new InsightMenuAdapter(allInsights);
    listInsights.setAdapter(adapterInsight);
    listInsights.setLayoutManager(new LinearLayoutManager(this));
    builder.setCancelable(false);
    // Both buttons dismiss the dialog; only the positive one applies the changes.
    DialogInterface.OnClickListener listener = (dialog, which) -> {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          dialog.dismiss();
          allInsights = adapterInsight.getItems();
          filterInsights();
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          dialog.dismiss();
          break;
      }
    };
    builder.setPositiveButton(getString(R.string.dlg_btn_yes_apply), listener);
    builder.setNegativeButton(getString(R.string.dlg_btn_no_apply), listener);
    builder.show();
  }

  private void initInspectTool() {
    InspectTool inspectFragment = InspectTool.newInstance();
    if (inspectFragment != null) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.parent_map, inspectFragment, TOOL_FRAGMENT_TAG);
      ft.commit();
    }
  }

  /**
   * Replaces the search pin with a 72 by 72 map pin at the point.
   */
  private void drawRuntimeCurrentMapPoint(Point point) {
    pointGraphicsLayer.getGraphics().clear();
    Drawable drawable = ResourcesUtil.getDrawableFromResources(this, R.mipmap.map_pin);
    PictureMarkerSymbol pictureMarkerSymbol = new PictureMarkerSymbol((BitmapDrawable) drawable);
    pictureMarkerSymbol.setHeight(72);
    pictureMarkerSymbol.setWidth(72);
    Graphic graphic = new Graphic(point, pictureMarkerSymbol);
    pointGraphicsLayer.getGraphics().add(graphic);
  }

  /**
   * Sends taps, long presses and rotation on the map to MapViewTouch.
   */
  private void setMapTouchListener() {
    if (mapView != null) {
      mapView.setOnTouchListener(new MapViewTouch(this, mapView));
    }
  }

  /**
   * Adds two map listeners: one redraws insight markers after each pan or zoom ends, and one
   * updates the scale bar and detects when the user has moved the map away from walk-mode follow.
   */
  private void setMapOnZoomListener() {
    mapView.addNavigationChangedListener(new NavigationChangedListener() {
      @Override
      public void navigationChanged(NavigationChangedEvent navigationChangedEvent) {
        // Redrawing only after navigation ends avoids a database query on every frame of a
        // gesture.
        if (navigationChangedEvent.isNavigating()) {
          return;
        }
        drawInsightsPoints(currentInsights);
      }
    });
    // Evita que fique perdido
    mapView.addViewpointChangedListener(new ViewpointChangedListener() {
      @Override
      public void viewpointChanged(ViewpointChangedEvent viewpointChangedEvent) {
        setScaleBarSize();
        // Walk mode follows with compass navigation; when a pan changes auto-pan, the mode is
        // marked lost and the button shows the walk icon without the "on" state.
        if (gpsMode == GPSMode.WALK && ldm.getAutoPanMode() != LocationDisplay.AutoPanMode.COMPASS_NAVIGATION) {
          isWalkLost = true;
          gpsActionButton.setImageResource(R.drawable.ic_action_walk);
          // Hiding and showing the button again makes the new icon take effect.
          if (gpsActionButton.isOrWillBeShown()) {
            gpsActionButton.hide();
            gpsActionButton.show();
          }
        }
      }
    });
  }

  /**
   * Opens the geodatabase under the map folder and adds a feature layer for each table that has
   * geometry and passes the viewer filter, naming and filtering them. The initial extent comes
   * from the first layer with a usable extent unless the map record has one.
   */
  private void loadLocalGeoDatabase(boolean isExternal) {
    HashMap layerNames = null;
    try {

      // No geodatabase under the folder leaves a null path, and new File(null) then throws; the
      // RuntimeException catch below reports it.
      this.gdbPath = findGeodatabasePath(currentMap.getPath());
      File gdbFile = new File(gdbPath);
      if (!gdbFile.exists() && !gdbFile.isFile()) {
        throw new FileNotFoundException("Geodatabase not found!");
      }
      // Display names are read here, keyed by service layer id.
      layerNames = ArcGISSDKWorkAround.GetLayerNames(mapView.getContext(), gdbPath);
      try {
        // Files beside the geodatabase ending in -shm or -wal are deleted before it is opened;
        // failures are only logged.
        for (File file : gdbFile.getParentFile().listFiles()) {
          if (file.getPath().endsWith(".geodatabase-shm") || file.getPath().endsWith(".geodatabase-wal")) {
            file.delete();
          }
        }
      }
      catch (Exception ex) {
        ExceptionManager.writeLog(this.getClass().getName(), "loadLocalGeoDatabase", ex);
      }
      // Creating the object only names the file; loadAsync below opens it.
      this.localGdb = new Geodatabase(gdbPath);
    }
    catch (FileNotFoundException ex) {
      Toast.makeText(mapView.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
      ExceptionManager.writeLog(this.getClass().getName(), "loadLocalGeoDatabase", ex);
    }
    catch (RuntimeException ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "loadLocalGeoDatabase", ex);
      Toast.makeText(mapView.getContext(), this.getString(R.string.map_error_open_geodatabase) + ex.getMessage(), Toast.LENGTH_LONG).show();
    }
    // Blocks the calling thread, here the UI thread, polling every 100 ms until the geodatabase
    // load has finished or failed. Each feature table below is loaded in the same blocking way.
    try {
      localGdb.loadAsync();
      while (!localGdb.getLoadStatus().name().equals("LOADED") && !localGdb.getLoadStatus().name().equals("FAILED_TO_LOAD")) {
        try {
          Thread.sleep(100);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Tables are walked from last to first and each new layer is added on top, so the first
      // table ends up drawn above the others.
      if (localGdb != null) {
        for (int i = localGdb.getGeodatabaseFeatureTables().size(); i > 0; i--) {
          GeodatabaseFeatureTable gdbFeatureTable = localGdb.getGeodatabaseFeatureTables().get(i - 1);
          // The service layer id becomes the layer id and the key for its display name.
          long serviceLayerId = gdbFeatureTable.getServiceLayerId();
          gdbFeatureTable.loadAsync();
          while (!gdbFeatureTable.getLoadStatus().name().equals("LOADED") && !gdbFeatureTable.getLoadStatus().name().equals("FAILED_TO_LOAD")) {
            try {
              Thread.sleep(100);
            }
            catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          String whereClause = null;
          String unidadeGestorFilter = null;
          // On workflow maps, layers are limited to a management-unit filter when the workflow
          // tool provides one.
          if (GISagriMap.MapType.WORKFLOW.equals(currentMap.getType())) {
            unidadeGestorFilter = WorkflowTool.getUnidadeGestaoFilter();
            String colUnidadeGestaoName = "CD_UNIDADE_GESTAO";
            // whereClause holds only the column name, used below to test whether the layer has
            // that field; the filter text itself becomes the definition expression.
            whereClause = (unidadeGestorFilter != null && !"".equals(unidadeGestorFilter)) ? colUnidadeGestaoName : null;
          }
          String layerAlias = gdbFeatureTable.getLayerInfo().getDescription();
          // Tables without geometry get no layer.
          if (gdbFeatureTable.hasGeometry()) {
    /*--- NOMES LAYERS OFFLINE ---*/
            FeatureLayer layerOffline = new FeatureLayer(gdbFeatureTable);
            if (MapUtils.checkParamLoadLayerMapViewer(layerAlias)) {
              layerOffline.setId(serviceLayerId + "");
              if (layerNames != null && layerNames.get(layerOffline.getId() + "") != null) {
                layerOffline.setName((String) layerNames.get(layerOffline.getId() + ""));
              }

              layerOffline.setLabelsEnabled(true);
              // Visibility follows the default visibility stored in the layer info.
              layerOffline.setVisible(gdbFeatureTable.getLayerInfo().hasDefaultVisibility());
              if (unidadeGestorFilter != null && whereClause != null) {
                if (MapUtils.checkFieldExistsInLayer(whereClause, layerOffline)) {
                  layerOffline.setDefinitionExpression(unidadeGestorFilter);
                }
              }
              // A failed table load is not skipped; the layer is still added.
              mapView.getMap().getOperationalLayers().add(layerOffline);

              // The first layer whose full extent has no NaN coordinates sets the initial extent.
              if ((initialMapviewExtent == null) && layerOffline.getFullExtent() != null && isEnvelopeFilled(layerOffline.getFullExtent())) {
                initialMapviewExtent = layerOffline.getFullExtent();
              }
              else {
                if (initialMapviewExtent != null) {
                  initialMapviewExtent = GeometryEngine.union(initialMapviewExtent, initialMapviewExtent).getExtent();
                }
              }
              // Layers que o Identify deve ignorar
              try {
                // Layers whose description fails the identify check are named in the ignore list
                // read by Identify.
                if (!MapUtils.checkParamLoadLayerIdentify(layerAlias)) {
                  layersIdentifyIgnore.add(layerOffline.getName());
                }
              }
              catch (Exception ex) {
                ExceptionManager.writeLog(this.getClass().getName(), "loadLocalGeoDatabase", ex);
              }
            }
          }
        }
      }
      // A map record with no extent takes the extent found from the layers.
      if (currentMap.getExtent() == null) {
        if (initialMapviewExtent != null) {
          currentMap.setExtent(initialMapviewExtent);
        }
      }
      // When neither the record nor the layers give an extent, this call throws and the
      // RuntimeException catch shows a toast.
      initialMapviewExtent = currentMap.getExtent().getEnvelope();
      mapView.setViewpointAsync(new Viewpoint(initialMapviewExtent));
    }
    catch (RuntimeException ex) {
      Toast.makeText(mapView.getContext(), this.getString(R.string.map_error_load_layer) + ex.getMessage(), Toast.LENGTH_LONG).show();
    }
    catch (Exception ex) {
      Toast.makeText(mapView.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * An envelope is usable only when none of its four bounds is NaN.
   */
  private boolean isEnvelopeFilled(Envelope env) {
    return !(Double.isNaN(env.getXMin()) || Double.isNaN(env.getYMin()) || Double.isNaN(env.getXMax()) || Double.isNaN(env.getYMax()));
  }

  /**
   * Returns the absolute path of a .geodatabase file found from the map folder, or null.
   */
  private String findGeodatabasePath(String currentPath) {
    String strFindFilePath = null;
    File geodatabaseFile = FileManager.findFileByType(new File(currentPath), ".geodatabase", true, true);
    strFindFilePath = (geodatabaseFile == null) ? null : geodatabaseFile.getAbsolutePath();
    return strFindFilePath;
  }

  /**
   * Returns the absolute path of a .mmpk file found from the map folder, or null; onCreate uses
   * null to choose the geodatabase.
   */
  private String findMMpkPath(String currentPath) {
    String strFindFilePath = null;
    File geodatabaseFile = FileManager.findFileByType(new File(currentPath), ".mmpk", true, true);
    strFindFilePath = (geodatabaseFile == null) ? null : geodatabaseFile.getAbsolutePath();
    return strFindFilePath;
  }

  /**
   * Hides edit, route, workflow, events and the map group items for external launches, then fills
   * the drawer header with the logged user's name and the external app's name. Header failures are
   * only logged.
   */
  private void prepareExternalMapTool() {
    if (navigationView == null) return;
    //Remove Opções que não serão utilizadas
    navigationView.getMenu().findItem(R.id.nav_edit).setVisible(false);
    navigationView.getMenu().findItem(R.id.nav_route).setVisible(false);
    navigationView.getMenu().findItem(R.id.nav_workflow).setVisible(false);
    navigationView.getMenu().findItem(R.id.nav_events).setVisible(false);
    navigationView.getMenu().setGroupVisible(R.id.group_map, false);
    try {
      final String appId = GISagriApplication.GISagriLinkParameter.getApplication_id();
      final String appKey = GISagriApplication.GISagriLinkParameter.getApplication_key();
      // The external app's config is looked up by the id and key held by the application.
      final GISagriLinkAppConfig appConfig = Database.TABLE_GISAGRI_LINK_APP.getAppConfig(appId, appKey);

      // Preenche nome e descrição da DrawerView Layout
      View headerView = navigationView.getHeaderView(0);
      // Nome
      TextView navUserName = (TextView) headerView.findViewById(R.id.map_txt_name);
      if (GISagriApplication.getLoggedUser() != null && GISagriApplication.getLoggedUser().getNome() != null) {
        navUserName.setText(GISagriApplication.getLoggedUser().getNome());
      }

      // Descrição
      TextView navUserDescription = (TextView) headerView.findViewById(R.id.map_txt_description);
      navUserDescription.setText(appConfig.getDcrNome());
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "prepareExternalMapTool", ex);
    }
  }

  /**
   * Adds the link tool on top of the map under the shared tool tag; failures are logged.
   */
  private void openMapInExternalMode() {
    try {
      GISagriLinkMapTool gisagriLinkTool = GISagriLinkMapTool.newInstance();
      if (gisagriLinkTool != null) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.parent_map, gisagriLinkTool, "toolFragment");
        ft.commit();
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "openMapInEditMode", ex);
    }
  }

  /**
   * Builds the "collect" and "recent" lists for the workflow screen and opens it. Process
   * definitions go to collect, filtered by map association on workflow maps, reduced to the newest
   * version per key, and stripped of those barred from mobile start. Open drafts of kept processes
   * go to recent.
   */
  public void startWorkflowTool() {
    if (!CheckTools.hasWorkflowTool()) {
      String msg_error = getString(R.string.tool_indps);
      Snackbar.make(getCurrentMapView(), msg_error, Snackbar.LENGTH_LONG).setAction("Action", null).show();
      return;
    }
    // Preenche a lista de tipos de eventos do workflow, confome associação do processo-map
    collectOptionList = new ArrayList<>();
    // Both lists are rebuilt on every call, so the screen never sees entries from an earlier map
    // or call.
    recentOptionList = new ArrayList<>();
    List<WorkflowProcessDefinition> allProcessDefinitionList = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionForList();
    HashMap<String, Boolean> selectedProcessDefinitionList = new HashMap<>();
    // Filtra os tipos de eventos do workflow, conforme associação do processo-map
    for (WorkflowProcessDefinition processDefinition : allProcessDefinitionList) {
      // Verifica se o mapa atual é um mapa Workflow
      if(GISagriMap.MapType.WORKFLOW.equals(currentMap.getType())) {
        // Processos associados somente a outros mapas não entram no "Collect" e "Recent"
        if (Database.TABLE_WORKFLOW_PROC_MAPA.checkHasMapAssociation(processDefinition.getKey()) &&
            !Database.TABLE_WORKFLOW_PROC_MAPA.checkProcessoMapaAssociation(processDefinition.getKey(), currentMap.getId())) {
          // A process tied to other maps but not this one is marked excluded, which later keeps
          // its drafts out of recent.
          selectedProcessDefinitionList.put(processDefinition.getKey(), false);
          continue;
        }
      }
      // Processes with no map association, or any process on non-workflow maps, are offered.
      collectOptionList.add(new CollectMenuOption(processDefinition, null));
      selectedProcessDefinitionList.put(processDefinition.getKey(), true);
    }

    // VISIBILIDADE DOS TIPOS DE EVENTOS CONFORME parâmetro no PROCESS_DEFINITION_DETAIL
    // caso possua o parâmetro allows_start_workflow_events_by_mobile_app == false, ou seja, não permite que o workflow seja iniciado no app
    String allows_start_workflow_events_by_mobile_app_ = "allows_start_workflow_events_by_mobile_app";
    try {
      // Only the newest version of each process key is kept.
      collectOptionList = newerOptionList(collectOptionList);
      List<CollectMenuOption> removeOption = new ArrayList<>();
      for (CollectMenuOption option : collectOptionList) {
        for (WorkflowProcessDefinitionDetail detail : Database.TABLE_GIS_WORKFLOW_PROCESS_DEFINITION_DETAIL.getAllProcessDefinitionDetailsByProcessId(option.getWorkflowProcessDefinition().getId())) {
          // A detail named "allows_start_workflow_events_by_mobile_app" with the text "false"
          // removes the option; any other value keeps it.
          if(detail.getPropertyName().equals(allows_start_workflow_events_by_mobile_app_)) {
            if(detail.getPropertyValue().equals("false"))
            {
              removeOption.add(option);
            }
          }
        }
      }
      // Removal happens after the loop, so the list is not changed while it is being walked.
      for (CollectMenuOption option : removeOption) {
        collectOptionList.remove(option);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    // Caso o usuário não possua nenhum tipo de evento do workflow disponível (associado ao processo-plano), então uma mensagem é exibida.
    if(collectOptionList.size() == 0) {
      // With nothing left to start, an error is shown and the screen does not open.
      DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.nenhum_tipo_evento_encontrado));
      return;
    }

    // Recuperar os WorkflowEdicao em aberto
    List<WorkflowEdicao> currentWorkflowList = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser().getCdUsuario(), "OPENED", false);
    // Open drafts of the logged user are listed only when their process key was marked included
    // above.
    if(currentWorkflowList != null && currentWorkflowList.size() > 0) {
      for (WorkflowEdicao workflowEdicao : currentWorkflowList) {
        WorkflowProcessDefinition processDefinition = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(workflowEdicao.getProcessId());
        if (processDefinition != null && selectedProcessDefinitionList.get(processDefinition.getKey()))
        {
          recentOptionList.add(new RecentMenuOption(workflowEdicao, processDefinition, null));
        }
      }
      // The navigator page opens whether or not any recent entries were found.
      if (recentOptionList.size() > 0) {
        openWorkflowNavigatorPage();
      } else {
        openWorkflowNavigatorPage();
      }
    } else {
      openWorkflowNavigatorPage();
    }
  }

  /**
   * Se houver mais de um processo com a mesma key na lista, pega o processo de versão mais recente
   */
  private List<CollectMenuOption> newerOptionList(List<CollectMenuOption> list) {
    // Keeps one option per process key, the one with the highest version, in order of first
    // appearance: keys A v1, B v1, A v3 give A v3, B v1. On an empty list, get(0) throws and the
    // catch returns the input list.
    try {
      List<CollectMenuOption> newListOption = new LinkedList<>();
      // Pega o primeiro item da lista para iniciar a comparação
      newListOption.add(list.get(0));

      // The first item is compared with itself once and kept, since its version is not greater
      // than its own.
      for (CollectMenuOption option : list) {

        String newKey = option.getWorkflowProcessDefinition().getKey();
        Long newVersion = option.getWorkflowProcessDefinition().getVersion();
        boolean hasKey = false;

        for (CollectMenuOption option2 : newListOption) {
          String oldKey = option2.getWorkflowProcessDefinition().getKey();
          Long oldVersion = option2.getWorkflowProcessDefinition().getVersion();

          if (newKey.equals(oldKey)) {
            hasKey = true;
            // A newer version takes the old entry's place, keeping that key's position in the
            // list.
            if (newVersion > oldVersion) {
              int indexOldValue = newListOption.indexOf(option2);
              newListOption.set(indexOldValue, option);
            }
          }
        }
        // A key not seen yet is appended.
        if (!hasKey) {
          newListOption.add(option);
        }
      }
      return  newListOption;
    }catch (Exception exception) {
      exception.printStackTrace();
      return list;
    }
  }
  /**
   * Options passed to the workflow screen; startWorkflowTool rebuilds them before each opening.
   */
  List<CollectMenuOption> collectOptionList = new ArrayList<>();
  List<RecentMenuOption> recentOptionList = new ArrayList<>();


  /**
   * Hands the lists and click handlers to the workflow screen through its static fields, which
   * must be set before the start, and then starts that screen with request code 0.
   * openWorkflowFragment later closes it with finishActivity(0).
   */
  private void openWorkflowNavigatorPage() {

      WorkflowMapActivity.collectOptionList = collectOptionList;
      WorkflowMapActivity.recentOptionList = recentOptionList;
      WorkflowMapActivity.onProcessDefinitionListClicked = cardCollectOnItemClick;
      WorkflowMapActivity.onRecentListClicked = cardRecentOnClick;
      WorkflowMapActivity.onTaskClicked = onClickTaskWorkflow;

      Intent detailQr = new Intent(this, WorkflowMapActivity.class);
      detailQr.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // REORDER_TO_FRONT brings a running instance to the front instead of creating a second one.
      startActivityForResult(detailQr, 0);
      overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
  }

  /**
   * A task card opens its draft as a task, with the process looked up by the draft's process id.
   */
  WorkflowMapTaskRecyclerViewAdapter.TaskOnItemClickListener onClickTaskWorkflow = (table, element) -> {
    WorkflowProcessDefinition processDef = Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(element.getProcessId());
    openWorkflowFragment(element, processDef, true);
  };

  /**
   * A recent card looks up its process on a background thread behind a blocking progress dialog,
   * then reopens the draft.
   */
  CardRecentAdapter.CardRecentOnItemClickListener cardRecentOnClick = (element) -> {
      //Barra de progresso
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setIndeterminate(true);
      dialog.setMessage(getString(R.string.workflow_msg_loading_request));
      dialog.setCancelable(false);

      AsyncTask<Void, Void, WorkflowProcessDefinition> asyncTask = new AsyncTask<Void, Void, WorkflowProcessDefinition>() {
        @Override protected void onPreExecute() {
          dialog.show();
        }

        @Override
        protected WorkflowProcessDefinition doInBackground(Void... voids) {
          return Database.TABLE_WORKFLOW_PROCESS_DEFINITION.getProcessDefinitionById(element.getProcessId());
        }

        @Override protected void onPostExecute(WorkflowProcessDefinition processDefinition) {
          dialog.dismiss();
          openWorkflowFragment(element, processDefinition, false);
        }
      };
      asyncTask.execute();
  };

  /**
   * A collect card starts a new workflow of the chosen process.
   */
  CardCollectAdapter.CardCollectOnItemClickListener cardCollectOnItemClick = (processDefinition) -> {
    openWorkflowFragment(null, processDefinition, false);
  };

  /**
   * Returns a click listener that opens the collect dialog with the given options.
   */
  public View.OnClickListener onNewWorkflowClick(List<CollectMenuOption> newWorkflowOptions) {
    return v -> {
      newWorkflowItem(newWorkflowOptions);
    };
  }

  /**
   * Shows the collect dialog; a choice there starts a new workflow through cardCollectOnItemClick.
   */
  private void newWorkflowItem(List<CollectMenuOption> newWorkflowOptions) {
    CollectDialogFragment dialogFragment = CollectDialogFragment.createInstance(newWorkflowOptions);
    dialogFragment.setCardCollectOnItemClickListener(cardCollectOnItemClick);
    dialogFragment.show(getSupportFragmentManager(), "Dialog Fragment");
  }

  /**
   * Opens the workflow tool for a process. The process details must give a geometry type and an
   * operation; the restriction flags travel with them. Three cases exist: a new workflow (no
   * element, not from a task), a saved draft, or a task. Each closes the workflow screen.
   */
  private void openWorkflowFragment(WorkflowEdicao element, WorkflowProcessDefinition processDefinition, Boolean isFromTask) {
    try {
      List<WorkflowProcessDefinitionDetail> detailList = Database.TABLE_WORKFLOW_PROCESS_DEFINITION_DETAIL.getProcessDefinitionDetailByProcessId
                                                                                                                   (processDefinition.getId());
      // Fewer than two details cannot hold both type and operation, so an error is shown.
      if (detailList.size() >= 2) {
        WorkflowGeometryOperation geometryOperation = null;
        WorkflowGeometryType geometryType = null;
        Map<String, Object> workflowRestritionMap = new HashMap<>();
        for (WorkflowProcessDefinitionDetail detail : detailList) {
          if (detail.getPropertyName().equalsIgnoreCase(WorkflowGeometryType.getPropertyName())) {
            if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryType.POINT.getPropertyValue())) {
              geometryType = WorkflowGeometryType.POINT;
            }
            else if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryType.LINE.getPropertyValue())) {
              geometryType = WorkflowGeometryType.LINE;
            }
            else {
              // Any geometry type text other than point or line is read as polygon.
              geometryType = WorkflowGeometryType.POLYGON;
            }
          }
          else if (detail.getPropertyName().equalsIgnoreCase(WorkflowGeometryOperation.getPropertyName())) {
            if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryOperation.INSERT.getPropertyValue())) {
              geometryOperation = WorkflowGeometryOperation.INSERT;
            }
            else if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryOperation.SELECT.getPropertyValue())) {
              geometryOperation = WorkflowGeometryOperation.SELECT;
            }
            else if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryOperation.AREA_SELECT.getPropertyValue())) {
              geometryOperation = WorkflowGeometryOperation.AREA_SELECT;
            }
            else if (detail.getPropertyValue().equalsIgnoreCase(WorkflowGeometryOperation.UPDATE_INSERT.getPropertyValue())) {
              geometryOperation = WorkflowGeometryOperation.UPDATE_INSERT;
            }
            else {
              // Any operation text that matches none of the others is read as UPDATE.
              geometryOperation = WorkflowGeometryOperation.UPDATE;
            }
          }
          // Adiciona FLAG_AFFECTED_AREA no mapa de restrição do workflow
          else if ("flag_affected_area".equalsIgnoreCase(detail.getPropertyName())) {
            // Boolean.valueOf gives true only for the text "true", ignoring case; any other value
            // gives false.
            workflowRestritionMap.put("flag_affected_area", Boolean.valueOf(detail
                .getPropertyValue()));
          }
          // Adiciona FLAG_MULTIGEOMETRY no mapa de restrição do workflow
          else if ("flag_multigeometry".equalsIgnoreCase(detail.getPropertyName())) {
            workflowRestritionMap.put("flag_multigeometry", Boolean.valueOf(detail
                .getPropertyValue()));
          }
          else if("full_geometry_in_event_map".equalsIgnoreCase(detail.getPropertyName())) {
            workflowRestritionMap.put("full_geometry_in_event_map", Boolean.valueOf(detail
                                                                                                                   .getPropertyValue()));
          }
        }

        // Both type and operation are required; either missing shows the same error as too few
        // details.
        if (geometryOperation != null && geometryType != null) {

          // A new workflow gets a generated name and is added through setProcessName.
          if ((element == null && !isFromTask)) {
            WorkflowTool newWorkflowFragment = null;
            newWorkflowFragment = WorkflowTool.newInstance(processDefinition, geometryOperation, geometryType, workflowRestritionMap);
            setProcessName(newWorkflowFragment);
            this.finishActivity(0);
          }
          else if (element != null && !isFromTask) {
            WorkflowTool draftFragment = null;
            // The draft is reloaded from the database by its id before the tool is built.
            element = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(element.getCdWorkflowEdicao(), true, false);
            draftFragment = WorkflowTool.newDraftInstance(element, processDefinition, geometryOperation, geometryType, workflowRestritionMap);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.parent_map, draftFragment, TOOL_FRAGMENT_TAG);
            // commitAllowingStateLoss lets the tool be added even when the activity state may
            // already be saved, as while the workflow screen is in front.
            ft.commitAllowingStateLoss();
            this.finishActivity(0);
          }
          else if (element != null && isFromTask) {
            WorkflowTool taskWorkflowFragment = null;
            taskWorkflowFragment = WorkflowTool.newTaskInstance(element, processDefinition, geometryOperation, geometryType, workflowRestritionMap);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.parent_map, taskWorkflowFragment, TOOL_FRAGMENT_TAG);
            ft.commitAllowingStateLoss();
            this.finishActivity(0);
          }
        }
        else {
          DialogUtils
              .showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.workflow_no_process_definition_detail_op_and_type));
        }
      }
      else {
        DialogUtils.showErrorDialog(this, getString(R.string.dlg_error), getString(R.string.workflow_no_process_definition_detail_op_and_type));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Names a new workflow with the process name cut to its first 8 characters, then ". " and the
   * locale's current date and time, and adds the tool to the map; "Vistoria de campo" becomes
   * "Vistoria" followed by ". " and the date and time.
   */
  public void setProcessName(WorkflowTool workflowTool) {
    Date date = new Date(System.currentTimeMillis());
    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
    String processName = dateFormat.format(date);
    processName = processName + ' ' + timeFormat.format(date);
    if(workflowTool.workflowProcessDefinition.getName().length() <= 8) {
      workflowTool.workflowEdicaoNome = workflowTool.workflowProcessDefinition.getName();
    } else {
      workflowTool.workflowEdicaoNome = workflowTool.workflowProcessDefinition.getName().substring(0, 8);
    }
    workflowTool.workflowEdicaoNome = workflowTool.workflowEdicaoNome + ". " + processName;
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(R.id.parent_map, workflowTool, TOOL_FRAGMENT_TAG);
    // The tool is added with commitAllowingStateLoss, like the draft and task cases.
    ft.commitAllowingStateLoss();
  }


  /**
   * Workflow mode opens the same workflow screen as the main button.
   */
  public void openMapInWorkflowMode() {
    startWorkflowTool();
  }

  /**
   * Opens the map on one geofence: closes insights, sets up notifications when geofences exist,
   * shows geofence buffers, runs the GPS button's click as if tapped, and shows the geofence's
   * description.
   */
  public void openMapInGeofenceMode(GeofenceGeometry geofence) {
    enableDisableInsights(false);
    if (existsGeofences) {
      enableGeofenceForegroundNotifications();
    }
    geofenceWidget.showBuffers();
    // callOnClick runs the same state change as a real tap on the GPS button.
    gpsActionButton.callOnClick();
    onGeofenceClick(geofence);
  }

  /**
   * Redraws the events overlay with the workflows checked in the filter dialog, grouped by status,
   * each status with its own color set; JSON errors are logged.
   */
  public void drawWorkflows() {
    try {
      if (graphicsLayerOfflineEventos != null) {
        graphicsLayerOfflineEventos.getGraphics().clear();
      }
      List<Long> checkedListWorkflowEdicao = new ArrayList<>();
      // Only ids whose value is true are drawn.
      Set<Long> checkItens = checkList.keySet();
      for (Long cd : checkItens) {
        if (checkList.get(cd)) {
          checkedListWorkflowEdicao.add(cd);
        }
      }
      List<WorkflowEdicao> listWorkFlowEdicao = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(checkedListWorkflowEdicao);
      List<WorkflowEdicao> listWorkFlowAbertos = new LinkedList<>();
      List<WorkflowEdicao> listWorkFlowFechados = new LinkedList<>();
      List<WorkflowEdicao> listWorkFlowSincronizados = new LinkedList<>();
      // Status matching ignores case; any other status is not drawn.
      if (listWorkFlowEdicao != null && listWorkFlowEdicao.size() > 0) {
        for (WorkflowEdicao workflowEdicao : listWorkFlowEdicao) {
          if ("OPENED".equalsIgnoreCase(workflowEdicao.getStatus())) {
            listWorkFlowAbertos.add(workflowEdicao);
          }
          else if ("CLOSED".equalsIgnoreCase(workflowEdicao.getStatus())) {
            listWorkFlowFechados.add(workflowEdicao);
          }
          else if ("SYNCRONIZED".equalsIgnoreCase(workflowEdicao.getStatus())) {
            listWorkFlowSincronizados.add(workflowEdicao);
          }
        }
      }
      // A status list is drawn only if prepareListData found workflows with that status, which is
      // when its color set was created.
      if (listWorkFlowAbertos.size() > 0) {
        drawWorkflow(listWorkFlowAbertos, colorSetAberto);
      }
      if (listWorkFlowFechados.size() > 0) {
        drawWorkflow(listWorkFlowFechados, colorSetFechado);
      }
      if (listWorkFlowSincronizados.size() > 0) {
        drawWorkflow(listWorkFlowSincronizados, colorSetSincronizado);
      }
    }
    catch (IOException ex) {
      ExceptionManager.writeLog(this.getLocalClassName(), "drawWorkflows", ex);
    }
  }

  private WorkflowExpandableListAdapter listAdapter;
  private HashMap<String, List<WorkflowEdicao>> listChild;
  private List<String> listHeader;
  private GeometryColorSet colorSetAberto;
  private GeometryColorSet colorSetFechado;
  private GeometryColorSet colorSetSincronizado;

  /**
   * Loads the logged user's workflows by status into the filter dialog's headers and child lists,
   * and creates a color set for each status that has workflows. Empty statuses get no header.
   */
  private void prepareListData() {
    List<WorkflowEdicao> listWorkFlowAbertos = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser()
        .getCdUsuario(), "OPENED", false);
    List<WorkflowEdicao> listWorkFlowFechados = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser()
        .getCdUsuario(), "CLOSED", false);
    List<WorkflowEdicao> listWorkFlowSincronizados = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(GISagriApplication.getLoggedUser()
        .getCdUsuario(), "SYNCRONIZED", false);
    listHeader = new ArrayList<String>();
    listChild = new HashMap<String, List<WorkflowEdicao>>();
    if (listWorkFlowAbertos != null && listWorkFlowAbertos.size() > 0) {
      listHeader.add(getString(R.string.label_workflows_opened));
      listChild.put(getString(R.string.label_workflows_opened), listWorkFlowAbertos);
      // Each status gets its own fill and outline colors, so statuses can be told apart on the
      // map.
      colorSetAberto = new GeometryColorSet();
      colorSetAberto.setFillSymbolColor("#643498DB");
      colorSetAberto.setFillSymbolOutlinelColor("#C83498DB");
    }
    if (listWorkFlowFechados != null && listWorkFlowFechados.size() > 0) {
      listHeader.add(getString(R.string.label_workflows_closed));
      listChild.put(getString(R.string.label_workflows_closed), listWorkFlowFechados);
      colorSetFechado = new GeometryColorSet();
      colorSetFechado.setFillSymbolColor("#64C0392B");
      colorSetFechado.setFillSymbolOutlinelColor("#C8C0392B");
    }
    if (listWorkFlowSincronizados != null && listWorkFlowSincronizados.size() > 0) {
      listHeader.add(getString(R.string.label_workflows_syncronized));
      listChild.put(getString(R.string.label_workflows_syncronized), listWorkFlowSincronizados);
      colorSetSincronizado = new GeometryColorSet();
      colorSetSincronizado.setFillSymbolColor("#6427AE60");
      colorSetSincronizado.setFillSymbolOutlinelColor("#C827AE60");
    }
  }

  /**
   * Checked state per workflow id, kept between filter dialog openings.
   */
  private HashMap<Long, Boolean> checkList = new HashMap<Long, Boolean>();
  View vwGeofences;
  /**
   * Created on the first call to enableGeofenceForegroundNotifications and kept for the activity's
   * life.
   */
  GeofencesNotificationManager geofencesNotificationManager;

  /**
   * Reports whether the geofence description sheet is visible; any exception reads as not showing.
   */
  private boolean isGeofenceDescriptionShowing() {
    boolean result = false;
    try {
      result = (bottomSheetGeofence.getVisibility() == View.VISIBLE);
    } catch (Exception ignore) {

    }
    return result;
  }

  /**
   * Shows the tapped geofence's icon, name and description in the sheet, or hides the sheet when
   * the geofence or its data is null. Tapping the sheet hides it.
   */
  private void onGeofenceClick(GeofenceGeometry geofenceGeometry) {

    if (geofenceGeometry != null && geofenceGeometry.getGeofence() != null) {
      bottomSheetGeofence.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          showHideGeofenceDescription(false);
        }
      });
      ImageView img = (ImageView) bottomSheetGeofence.findViewById(R.id.geofence_detail_iv_icon);
      TextView tvNomeCerca = (TextView) bottomSheetGeofence.findViewById(R.id.geofence_detail_tv_name);
      img.setImageDrawable(geofenceWidget.getGeofenceDrawableIcon(geofenceGeometry.getGeofence()));
      tvNomeCerca.setText(geofenceGeometry.getGeofence().getName());
      showHideGeofenceDescription(true, geofenceGeometry.getDescription());
    }
    else {
      showHideGeofenceDescription(false);
    }
  }

  private void showHideGeofenceDescription(boolean show) {
    showHideGeofenceDescription(show, null);
  }

  /**
   * Shows or hides the geofence sheet and records the state on the widget. Showing hides the
   * search result and its pin and the floating buttons; hiding restores the buttons only if the
   * widget says the sheet was showing.
   */
  private void showHideGeofenceDescription(boolean show, String description) {
    TextView tvDscCerca = (TextView) bottomSheetGeofence.findViewById(R.id.geofence_detail_tv_description);
    if (show) {
      if (description != null) {
        tvDscCerca.setText(description);
      }
      // The description line is shown only when a description is given.
      tvDscCerca.setVisibility(description != null ? View.VISIBLE : View.GONE);
      if (geocodeResultView != null && geocodeResultView.getVisibility() == View.VISIBLE) {
        geocodeResultView.setVisibility(View.GONE);
        if (pointGraphicsLayer != null) {
          pointGraphicsLayer.getGraphics().clear();
        }
      }
      mainActionButton.hide();
      gpsActionButton.hide();
      bottomSheetGeofence.setVisibility(View.VISIBLE);
    }
    else {
      if (geofenceWidget.isShowing()) {
        bottomSheetGeofence.setVisibility(View.GONE);
        mainActionButton.show();
        gpsActionButton.show();
      }
    }
    // The widget's showing flag always follows the requested state, whichever branch ran.
    geofenceWidget.setShowing(show);
  }

  /**
   * Flips the search box between shown and hidden.
   */
  private void toggleSearchBox() {
    LinearLayout searchBox = (LinearLayout) findViewById(R.id.map_search_box);
    if (searchBox != null) {
      showHideSearchBox(searchBox.getVisibility() != View.VISIBLE);
    }
  }

  /**
   * Slides the search box in or out over 400 ms and moves the compass with it; errors are logged.
   */
  private void showHideSearchBox(boolean visible) {
    try {
      final LinearLayout searchBox = (LinearLayout) findViewById(R.id.map_search_box);
      if (searchBox != null) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        Animation animation;
        // The slide direction comes from the box's current visibility, while the end state comes
        // from the requested one.
        if (searchBox.getVisibility() == View.VISIBLE) {
          animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
          setCompassPosition(CompassPosition.TOPO);
        }
        else {
          animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
          setCompassPosition(CompassPosition.TOOLBAR_DUPLA);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
          @Override public void onAnimationStart(Animation animation) {

          }

          // The compass moves below the bars only after a slide-in has finished.
          @Override public void onAnimationEnd(Animation animation) {
            searchBox.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
              setCompassPosition(CompassPosition.TOOLBAR_DUPLA);
            }
          }

          @Override public void onAnimationRepeat(Animation animation) {

          }
        });
        animation.setDuration(400);
        searchBox.startAnimation(animation);
      }
    }
    catch (Exception ex) {
      ExceptionManager.writeLog(this.getClass().getName(), "showHideSearchBox", ex);
    }
  }

  /**
   * Touch handling for the map view: taps choose between the GPS dot, insights, geofences and the
   * search box; long presses reverse geocode; rotation updates the compass.
   */
  private class MapViewTouch extends DefaultMapViewOnTouchListener {

    MapViewTouch(Context context, MapView mapView) {
      super(context, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      float x = e.getX();
      float y = e.getY();
      // With a tool open, the GPS and search-hide steps are skipped and the tap goes on to
      // insights or geofences.
      if (!isToolOpened()) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mapView.getApplicationWindowToken(), 0);
        android.graphics.Point screenPoint = new android.graphics.Point(Math.round(e.getX()), Math.round(e.getY()));
        // To test a tap on the GPS dot, a temporary marker is drawn at the current position and
        // identified within 20 px, then removed.
        if (ldm != null && ldm.isStarted() && ldm.getLocation() != null) {
          // Verifica se o toque foi sobre a posição atual do GPS
          glPtoGPSApoio.getGraphics().clear();
          SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER_PTO, 10);
          glPtoGPSApoio.getGraphics().add(new Graphic(ldm.getMapLocation(), markerSymbol));
          try {
            // get() waits for the identify result on the UI thread before the tap continues.
            IdentifyGraphicsOverlayResult result = mapView.identifyGraphicsOverlayAsync(glPtoGPSApoio, screenPoint, 20d, false, 1).get();
            glPtoGPSApoio.getGraphics().clear();
            if (!result.getGraphics().isEmpty()) {
              mapView.setViewpointAsync(new Viewpoint(ldm.getMapLocation().getExtent()));
              // When the GPS panel is already showing, a second tap on the dot only recenters.
              if (gpsInfoVisible) {
                return super.onSingleTapConfirmed(e);
              }
              Point location = ldm.getLocation().getPosition();
              String latLongInfo = getString(R.string.txt_gps_lat_long) + ": " + round(location.getX(), 8) + ", "
                  + round(location.getY(), 8);
              String altitudeInfo = getString(R.string.txt_gps_altitude) + ": " + round(location.getZ(), 8);
              showGeocodeResult(location, getString(R.string.txt_gps_current_location), latLongInfo, altitudeInfo, true);
              gpsInfoVisible = true;
              // Starts live updates of the panel from locationListener.
              ldm.addLocationChangedListener(locationListener);
              return super.onSingleTapConfirmed(e);
            }
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        // A tap away from the dot hides an open GPS panel.
        if (gpsInfoVisible) {
          hideGeocodeResult();
        }
      }
      // Insight mode takes taps first; geofence mode selects a geofence and then toggles the
      // search box; otherwise the tap only toggles the search box.
      if (isInsightOpen()) {
        onInsightMarkClick(x, y);
      }
      else if (geofenceWidget != null && geofenceWidget.isOpen()) {
        geofenceWidget.getSelectedGeofence(x, y, new IGeofenceSelectResult() {
          @Override
          public void onSelect(GeofenceGeometry geofenceGeometry) {
            onGeofenceClick(geofenceGeometry);
            toggleSearchBox();
          }
        });
      }
      else {
        toggleSearchBox();
      }
      return super.onSingleTapConfirmed(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // A long press that comes while the drawer settles is ignored once and clears the flag.
      if (gambiarraDrawer) {
        gambiarraDrawer = false;
        return;
      }
      Vibrator vibrator = (Vibrator) mapView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
      try {
        if (!isToolOpened()) {
          // With no tool open, the press vibrates for 50 ms, closes insight details and geofence
          // descriptions, then reverse geocodes the pressed point.
          vibrator.vibrate(50);
          if (isInsightOpen()) {
            closeInsightResult();
          }
          if (geofenceWidget != null && geofenceWidget.isOpen()) {
            showHideGeofenceDescription(false);
          }
          android.graphics.Point screenPoint = new android.graphics.Point(Math.round(e.getX()), Math.round(e.getY()));
          // mMapView is the map view field of the base touch listener.
          Point mapPoint = mMapView.screenToLocation(screenPoint);
          searchReverseGeocode(mapPoint);
        }
      }
      catch (Exception ex) {
        ExceptionManager.writeLog(this.getClass().getName(), "setMapTouchListener", ex);
      }
    }

    @Override
    public boolean onRotate(MotionEvent e, double rotationAngle) {
      // The compass is updated only when the map rotation differs from the last value passed to
      // it.
      if (lastRotationValue == mapView.getMapRotation()) {
        return super.onRotate(e, rotationAngle);
      }
      mCompass.setRotationAngle(mapView.getMapRotation());
      lastRotationValue = mapView.getMapRotation();
      return super.onRotate(e, rotationAngle);
    }
  }

  public void prepareGPS() {
    // Binds the GPS floating button; startGPS calls this before wiring the button.
    gpsActionButton = (FloatingActionButton) findViewById(R.id.map_action_gps);
  }

  public enum GPSMode {
    INATIVO, GPS, WALK;

    /**
     * Maps 0 to INATIVO and 1 to GPS; every other value, negatives included, gives WALK.
     */
    public static GPSMode getType(int currentStatus) {
      switch (currentStatus) {
        case 0:
          return GPSMode.INATIVO;
        case 1:
          return GPSMode.GPS;
        default:
          return GPSMode.WALK;
      }
    }
  }

  /**
   * Starts the location display and wires the GPS button. A tap moves INATIVO to GPS, GPS to
   * INATIVO, WALK to GPS or INATIVO by gpsOn, and a lost walk back to WALK. A long press enters
   * walk mode, or leaves it. Every action needs GPS to be on.
   */
  private void startGPS() {
    prepareGPS();
    if (ldm != null) {
      // The display starts here, so the position dot shows before any button press.
      ldm.startAsync();
    }
    final MapActivity currentActivity = this;
    gpsActionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View clickedView) {
        if (new GPSUtils(mapView.getContext()).isActive(currentActivity, REQUEST_ACCESS_LOCATION_PERMISSION)) {
          if (ldm != null) {
            // From INATIVO, the map recenters on the user, the icon turns green and gpsOn becomes
            // true.
            if (gpsMode == GPSMode.INATIVO) {
              ldm.setAutoPanMode(LocationDisplay.AutoPanMode.RECENTER);
              if (!ldm.isStarted()) {
                ldm.startAsync();
              }
              gpsActionButton.setImageResource(R.drawable.ic_action_gps_on);
              gpsActionButton.setColorFilter(getResources().getColor(R.color.green_emerald));
              gpsMode = GPSMode.GPS;
              gpsOn = true;
            }
            else {
              // A lost walk is resumed first; only otherwise does the tap change mode.
              if (!isWalkLost) {
                if (gpsMode == GPSMode.WALK) {
                  // Leaving walk mode keeps GPS following when gpsOn was set by an earlier tap;
                  // otherwise location stops entirely.
                  if (gpsOn) {
                    ldm.setAutoPanMode(LocationDisplay.AutoPanMode.RECENTER);
                    gpsMode = GPSMode.GPS;
                    gpsActionButton.setImageResource(R.drawable.ic_action_gps_on);
                    gpsActionButton.setColorFilter(getResources().getColor(R.color.green_emerald));
                  }
                  else {
                    gpsMode = GPSMode.INATIVO;
                    ldm.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
                    ldm.stop();
                    gpsActionButton.setImageResource(R.drawable.ic_action_gps);
                    gpsActionButton.setColorFilter(getResources().getColor(R.color.asbestos));
                    gpsOn = false;
                    ldm.removeLocationChangedListener(locationListener);
                  }
                  // Leaving walk mode also closes the geofence tool.
                  disableGeofenceForegroundNotifications();
                }
                else {
                  // From GPS, a tap turns location off and stops live panel updates.
                  gpsMode = GPSMode.INATIVO;
                  ldm.stop();
                  gpsActionButton.setImageResource(R.drawable.ic_action_gps);
                  gpsActionButton.setColorFilter(getResources().getColor(R.color.asbestos));
                  gpsOn = false;
                  ldm.removeLocationChangedListener(locationListener);
                }
              }
              else {
                // Resuming a lost walk restores compass navigation and clears the lost flag.
                ldm.setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
                gpsActionButton.setImageResource(R.drawable.ic_action_walk_on);
                gpsActionButton.setColorFilter(getResources().getColor(R.color.green_emerald));
                gpsMode = GPSMode.WALK;
                Toast.makeText(currentActivity, getString(R.string.walk_on), Toast.LENGTH_LONG).show();
                isWalkLost = false;
              }
            }
            // Hiding and showing the button again makes the new icon and tint take effect.
            gpsActionButton.hide();
            gpsActionButton.show();
          }
        }
        else {
          // With GPS off, the user is told that GPS is needed and nothing changes.
          DialogUtils.showAlertDialog(currentActivity, getString(R.string.route_msg_gps_off), getString(R.string.necessario_gps_rotas));
        }
      }
    });
    // A long press toggles walk mode; unlike the tap, it does not check that GPS is on.
    gpsActionButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View clickedView) {
        // From INATIVO or GPS, walk mode starts and geofence notifications are set up when
        // geofences exist.
        if (gpsMode == GPSMode.INATIVO || gpsMode == GPSMode.GPS) {
          enableWalkMode();
          if (existsGeofences) {
            enableGeofenceForegroundNotifications();
          }
        }
        else   {
          // Leaving walk mode returns to GPS when gpsOn is set, or turns location off otherwise,
          // and closes the geofence tool.
          if (gpsOn) {
            ldm.setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
            gpsMode = GPSMode.GPS;
            gpsActionButton.setImageResource(R.drawable.ic_action_gps_on);
            gpsActionButton.setColorFilter(getResources().getColor(R.color.green_emerald));
          }
          else {
            gpsMode = GPSMode.INATIVO;
            ldm.setAutoPanMode(LocationDisplay.AutoPanMode.OFF);
            ldm.stop();
            gpsActionButton.setImageResource(R.drawable.ic_action_gps);
            gpsActionButton.setColorFilter(getResources().getColor(R.color.asbestos));
            gpsOn = false;
          }
          disableGeofenceForegroundNotifications();
        }
        gpsActionButton.hide();
        gpsActionButton.show();
        // Returning true consumes the long press, so no tap follows it.
        return true;
      }
    });
  }

  /**
   * Creates the geofence notification manager on first use; later calls do nothing.
   */
  private void enableGeofenceForegroundNotifications() {
    if (geofencesNotificationManager == null) {
      geofencesNotificationManager = new GeofencesNotificationManager(this, this);
    }
  }

  /**
   * Defaults to also closing the geofence tool.
   */
  private void disableGeofenceForegroundNotifications() {
    disableGeofenceForegroundNotifications(true);
  }
  /**
   * Only true closes the geofence tool; false does nothing.
   */
  private void disableGeofenceForegroundNotifications(boolean disableGeofences) {
    if (disableGeofences) {
      disableGeofence();
    }
  }

  /**
   * Turns on walk mode: starts location with compass navigation, sets the walk icon and tint, and
   * shows a toast. gpsOn is left unchanged.
   */
  public void enableWalkMode() {
    ldm.setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);
    ldm.startAsync();
    gpsActionButton.setImageResource(R.drawable.ic_action_walk_on);
    gpsActionButton.setColorFilter(getResources().getColor(R.color.green_emerald));
    gpsMode = GPSMode.WALK;
    Toast.makeText(MapActivity.this, getString(R.string.walk_on), Toast.LENGTH_LONG).show();
  }

}
