/*
 * Runs a map tool that lets the user sketch points, a line or a polygon and see its geodetic
 * length or area, then turns the sketch into a new event. A single SketchEditor holds the
 * geometry: vertex-change events and clearAndDraw recompute mResult in the chosen unit, then
 * showResult and updateMenu refresh the label and the toolbar items. Vertices come from the
 * initial work point or from GPS, either through the button or through a background thread that
 * posts a point every `intervalo` seconds. Saving first looks for a project polygon under the
 * sketch, then starts NewEventActivity. On RESULT_OK the sketch is kept as a graphic on the
 * overlay and the editor restarts. onAttach must run before onCreateView, and finishDrawAndMeasure
 * undoes what onCreateView set up on the shared MapView.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.NewEventActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.components.CustomNumberPicker;
import br.evvotec.gisagri.dao.ColumnsSizeDAO;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.ColumnsSizeModel;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils.UnidadeMedida;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.SketchCreationMode;
import com.esri.arcgisruntime.mapping.view.SketchEditor;
import com.esri.arcgisruntime.symbology.FillSymbol;
import com.esri.arcgisruntime.symbology.LineSymbol;
import com.esri.arcgisruntime.symbology.MarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Only works inside MapActivity: onCreateView and finishCurrentFragment cast getActivity() to it
 * without a check, and onAttach registers the tool only for that activity.
 */
public class DrawAndMeasureTool extends FragmentTool {

    //region VARIABLES
    private static final String MAP_PARAM = "map";
    /**
     * Request code passed to startActivityForResult in criarEvento and matched again in
     * onActivityResult.
     */
    static final int REQUEST_SAVE_EVENT = 1;
    private static final long serialVersionUID = 1L;
    /**
     * Map model read from the fragment arguments in onCreate and passed unchanged to
     * NewEventActivity when an event is created.
     */
    private GISagriMap map;
    /**
     * Auto-pan mode that was active before GPS auto collection switched to compass navigation, put
     * back by finishGPSAutoControlls.
     */
    private LocationDisplay.AutoPanMode prevAutoPanMode;
    //controls
    FloatingActionButton addGPSPointButton;
    /**
     * Shown only when the sketch is valid, auto collection is off and no workflow tool is active;
     * see updateMenu.
     */
    FloatingActionButton saveEventoButton;
    Toolbar toolbarActions;
    /**
     * Bar shown in place of toolbarActions while GPS auto collection runs; its finish button ends
     * that mode.
     */
    private RelativeLayout toolbarGPSAutoMode;
    /**
     * Label for the formatted measurement; tapping it opens the unit chooser.
     */
    TextView measureValue;
    private MapView mapView;
    /**
     * Location display of the map view, taken in init; addGPSPoint starts it on demand.
     */
    private LocationDisplay ldm;
    //drawAndMeasure
    private Point currentPoint;
    /**
     * One editor is reused for every geometry type; changeGeometryType stops and restarts it in a
     * new creation mode instead of creating a new editor.
     */
    private SketchEditor sketchEditor = new SketchEditor();
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    /**
     * The three symbols draw a saved sketch on drawAndMeasureLayer, chosen by the geometry type in
     * finishSaveEvento.
     */
    private MarkerSymbol mMarkerSymbol;
    private LineSymbol mLineSymbol;
    private FillSymbol mFillSymbol;
    /**
     * Overlay holding the graphics of sketches already saved as events. It is created once and
     * kept if the view is recreated, added in initDrawAndMeasure and removed in
     * finishDrawAndMeasure.
     */
    private GraphicsOverlay drawAndMeasureLayer;
    /**
     * The indices of these lists are the positions shown in the unit dialog; getUnit and
     * getUnitSize read them by the current geometry type.
     */
    private List<UnidadeMedida> mDefaultLinearUnits;
    private List<UnidadeMedida> mDefaultAreaUnits;
    /**
     * Last measurement in the selected unit: a length for LINE, an area for POLYGON. It is left
     * unchanged in POINT mode, and deleteAll resets it to 0.
     */
    private double mResult;
    private UnidadeMedida mCurrentLinearUnit;
    private UnidadeMedida mCurrentAreaUnit;
    private final int COLOR_MARKER = Color.rgb(52, 152, 219);
    private final int COLOR_MARKER_PTO = Color.rgb(41, 128, 185);
    /**
     * Alpha 100 of 255 makes polygon fills partly transparent so the map stays visible underneath.
     */
    private final int COLOR_MARKER_STRANS = Color.argb(100, 52, 152, 219);
    /**
     * Item ids of toolbarActions, also used as the cases of its click listener and in findItem
     * calls from updateMenu and changeGeometryType.
     */
    private static final int MENU_DELETE = 0;
    private static final int MENU_PREF = 1;
    private static final int MENU_UNDO = 2;
    private static final int MENU_REDO = 3;
    private static final int MENU_GPS_AUTO = 4;
    /**
     * Touch listener the map view had before this tool opened, put back when the tool finishes.
     */
    private View.OnTouchListener mOldOnSingleTapListener;
    /**
     * Starts at POINT to match the MULTIPOINT creation mode that init starts the editor in.
     */
    private GeometryType currentGeometryType = GeometryType.POINT;
    /**
     * True only when this tool started the location display, so finishing stops it only in that
     * case and leaves a display started elsewhere running.
     */
    private boolean ldmStartIn = false;
    /**
     * Attribute name that marks the project layer. The layer search compares it without regard to
     * case, but the attribute lookup uses this exact spelling.
     */
    private final String PROJETO = "CD_PROJETO";
    /**
     * Project code of the intersecting feature found by doIntersectRegiaoProjetoToSave; null means
     * no project, and then no project extra is sent.
     */
    private Integer projetoIntersect = null;

    /**
     * Seconds between automatic GPS points; null stops the collector from adding points. The
     * background thread reads it at the start of each pass.
     */
    private Integer intervalo;
    private boolean isGPSAutoCollectorMode = false;
    /**
     * Background thread of the GPS auto collector; it is interrupted on finish and in onDestroy.
     */
    private Thread actionGPSAutoCollector;
    //endregion

    //region CONSTRUTORES
    public DrawAndMeasureTool() {
    }

    /**
     * Puts the map into the arguments Bundle so it can be read back in onCreate, including after
     * the system recreates the fragment.
     */
    public static DrawAndMeasureTool newInstance(GISagriMap map) {
        DrawAndMeasureTool drawAndMeasureTool = new DrawAndMeasureTool();
        Bundle args = new Bundle();
        args.putSerializable(MAP_PARAM, map);
        drawAndMeasureTool.setArguments(args);
        return drawAndMeasureTool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, map stays null and null is what goes into the new-event intent.
        if (getArguments() != null) {
            map = (GISagriMap) getArguments().getSerializable(MAP_PARAM);
        }
    }
    //endregion

    //region OVERRIDE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)

    {
        // The tool draws on the activity's current map view rather than on a view of its own, so
        // every change here must be undone when the tool finishes.
        mapView = ((MapActivity) getActivity()).getCurrentMapView();
        View view = inflater.inflate(R.layout.fragment_draw_and_measure_tool, container, false);

        // Saved before anything changes the map view so finishDrawAndMeasure can restore it.
        mOldOnSingleTapListener = mapView.getOnTouchListener();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.draw_measure_toolbar);
        setHasOptionsMenu(true);//Permite ação havOptionMenu
        ((MapActivity) getActivity()).setSupportActionBar(toolbar);

        // createMenuOptions also calls init, so the sketch editor is attached and started here,
        // before initDrawAndMeasure and before measureValue is looked up.
        toolbarActions = (Toolbar) view.findViewById(R.id.draw_measure_toolbar_actions);
        createMenuOptions(toolbarActions);

        // Wires the finish button of the auto-collect bar.
        toolbarGPSAutoMode = view.findViewById(R.id.draw_measure_toolbar_gps_auto);
        createGPSAutoMenuOptions();

        measureValue = (TextView) view.findViewById(R.id.draw_measure_value);
        measureValue.setOnClickListener(view1 -> changeUnit());

        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.btn_mn_measure));
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        addGPSPointButton = view.findViewById(R.id.map_draw_current_gps);
        addGPSPointButton.setOnClickListener(view1 -> addGPSPoint());

        saveEventoButton = view.findViewById(R.id.map_draw_new_event);
        // Checks event types and sketch validity before the project query; criarEvento checks
        // again once the query has finished.
        saveEventoButton.setOnClickListener(view1 -> {
            if (eventoIsValid(currentGeometryType, mContext)) {
                doIntersectRegiaoProjetoToSave();
            }
        });
        NestedScrollView outer_scroll_view = view.findViewById(R.id.map_draw_meausure_result);
        outer_scroll_view.setVisibility(View.VISIBLE);
        // Sets mContext, the symbols, the unit lists and the overlay; the Toast calls below need
        // mContext, so this has to come first.
        initDrawAndMeasure();

        // init already put the work point into the sketch, so this only recomputes the measurement
        // and refreshes the menu.
        if (currentPoint != null) {
            addPoint(currentPoint);

            if (CheckTools.hasWorkflowTool()) {
                saveEventoButton.hide();
            } else {
                saveEventoButton.show();
            }

            Toast.makeText(mContext, R.string.msg_draw_and_measure_continue, Toast.LENGTH_SHORT).show();
        } else {
            saveEventoButton.hide();
            Toast.makeText(mContext, getString(R.string.msg_draw_and_measure_init), Toast.LENGTH_SHORT).show();
        }

        // With a workflow tool active, the save button is hidden whatever the branch above chose.
        if (CheckTools.hasWorkflowTool()) {
            saveEventoButton.hide();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host gives no work point, and the tool is not registered with an activity.
        if (context instanceof MapActivity) {
            MapActivity mapActivity = (MapActivity) context;
            this.currentPoint = mapActivity.getWorkPoint();
            mapActivity.initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Stops the collector so it no longer posts GPS points to an activity after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionGPSAutoCollector != null) {
            actionGPSAutoCollector.interrupt();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same exit confirmation as the back button.
        if (item.getItemId() == android.R.id.home) {
            showDialogConfirmExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * on back pressed confirm exit
     */
    @Override
    public void onBackPressed() {
        showDialogConfirmExit();
    }
    //endregion

    //region METODOS
    public void finishDrawAndMeasure() {
        // Removes the overlay, which also hides saved graphics, then detaches the editor, stops
        // auto collection, restores the old touch listener and stops the location display only if
        // this tool started it.
        mapView.getGraphicsOverlays().remove(drawAndMeasureLayer);
        mapView.setSketchEditor(null);

        finishGPSAutoControlls();

        mapView.setOnTouchListener(mOldOnSingleTapListener);

        if (ldmStartIn) {
            ldmStartIn = false;
            ldm.stop();
        }
    }

    /**
     * Cleans up the map view, removes this fragment in a transaction and tells MapActivity that
     * the tool has ended.
     */
    private void finishCurrentFragment() {
        mapView.setSketchEditor(null);
        finishDrawAndMeasure();

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();

        ((MapActivity) getActivity()).finishTool();
    }

    /**
     * Does nothing when the layout lacks the auto-mode bar.
     */
    private void createGPSAutoMenuOptions() {
        if (toolbarGPSAutoMode != null) {
            ImageView btnFinishGPSAutoMode = toolbarGPSAutoMode.findViewById(R.id.btn_gps_action_mode_finish);
            btnFinishGPSAutoMode.setOnClickListener(view -> finishGPSAutoCollectorMode());
        }

    }

    /**
     * Symbols and unit lists are rebuilt on each call; the overlay is reused if it already exists.
     */
    private void initDrawAndMeasure() {
        mContext = mapView.getContext();

        mMarkerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, COLOR_MARKER_PTO, 10);
        mLineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, COLOR_MARKER, 3);
        mFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, COLOR_MARKER_STRANS, mLineSymbol);

        mDefaultAreaUnits = UnidadeMedidaUtils.getAllUnidadesArea();
        mDefaultLinearUnits = UnidadeMedidaUtils.getAllUnidadesDistancia();

        // Only the area list is sorted; the linear list keeps the order UnidadeMedidaUtils
        // returns, and dialog positions follow each list's order.
        Collections.sort(mDefaultAreaUnits, UnidadeMedidaUtils.getComparator());

        if (drawAndMeasureLayer == null) {
            drawAndMeasureLayer = new GraphicsOverlay();
        }

        // Added on every view creation, and finishDrawAndMeasure removes it again.
        mapView.getGraphicsOverlays().add(drawAndMeasureLayer);
    }

    /**
     * Each vertex change refreshes the menu and recomputes the measurement for the current type.
     * POINT only refreshes the label, which shows "-".
     */
    private void init() {
        sketchEditor.addSelectedVertexChangedListener(selectedVertexChangedEvent -> {
            updateMenu();

            if (currentGeometryType == GeometryType.LINE) { // compute lengths for sketch
                mResult = GeometryEngine.lengthGeodetic(sketchEditor.getGeometry(),
                        (LinearUnit) mCurrentLinearUnit.getUnit(),
                        GeodeticCurveType.GEODESIC);
                showResult();
            } else if (currentGeometryType == GeometryType.POLYGON) { // compute area for sketch
                mResult = GeometryEngine.areaGeodetic(sketchEditor.getGeometry(), (
                        AreaUnit) mCurrentAreaUnit.getUnit(),
                        GeodeticCurveType.GEODESIC);
                showResult();
            } else {
                showResult();
            }
        });

        mapView.setSketchEditor(sketchEditor);
        // MULTIPOINT matches the initial POINT type; changeGeometryType switches the mode later.
        sketchEditor.start(SketchCreationMode.MULTIPOINT);

        ArrayList<Point> list = new ArrayList<>();
        if (currentPoint != null) {
            list.add(currentPoint);
        }
        // Gives the editor a starting geometry, a multipoint holding just the work point or no
        // points at all, so getGeometry has something to return for sketchPointList and
        // updateMenu.
        sketchEditor.replaceGeometry(new Multipoint(new PointCollection(list)));

        ldm = mapView.getLocationDisplay();

        // Default units are set on every init, so a recreated view starts again from the defaults.
        mCurrentLinearUnit = UnidadeMedidaUtils.getUnidadeDistanciaPadrao();
        mCurrentAreaUnit = UnidadeMedidaUtils.getUnidadeAreaPadrao();
    }

    private void createMenuOptions(Toolbar mToolbar) {
        // When the toolbar or its menu is missing, init is skipped as well and the sketch editor
        // is never started.
        if (mToolbar != null && mToolbar.getMenu() != null) {
            init();
            Menu toolbarMenu = mToolbar.getMenu();

            MenuItem new_menu_item;

            //GPS Auto Collector
            new_menu_item = toolbarMenu.add(Menu.NONE, MENU_GPS_AUTO, 1, R.string.evt_ttip_btn_gps_auto);
            new_menu_item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_time, R.color.black_900));
            new_menu_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //Undo
            new_menu_item = toolbarMenu.add(Menu.NONE, MENU_UNDO, 2, R.string.evt_ttip_btn_undo);
            new_menu_item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_undo, R.color.black_900));
            new_menu_item.setVisible(false);
            new_menu_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //Redo
            new_menu_item = toolbarMenu.add(Menu.NONE, MENU_REDO, 3, R.string.evt_ttip_btn_redo);
            new_menu_item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_redo, R.color.black_900));
            new_menu_item.setVisible(false);
            new_menu_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //Delete
            new_menu_item = toolbarMenu.add(Menu.NONE, MENU_DELETE, 4, R.string.evt_ttip_btn_del);
            new_menu_item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_delete, R.color.black_900));
            new_menu_item.setVisible(false);
            new_menu_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //Geometry type
            new_menu_item = toolbarMenu.add(Menu.NONE, MENU_PREF, 5, R.string.evt_lbl_pto);
            new_menu_item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points, R.color.black_900));
            new_menu_item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Returning false leaves the click unconsumed after the action has run.
            mToolbar.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case MENU_DELETE:
                        deleteAll();
                        break;

                    case MENU_UNDO:
                        undo();
                        break;

                    case MENU_REDO:
                        redo();
                        break;

                    case MENU_GPS_AUTO:
                        showDialogGPSAuto();
                        break;
                    case MENU_PREF:
                        showGeometryOptions();
                        break;
                }
                return false;
            });

            ColorUtils.colorizeToolbar(mToolbar, ResourcesUtil.getColorFromResources(getActivity(), R.color.black_900));
        }
    }

    /**
     * Shows a number picker for the interval in seconds. The left arrow decrements but ignores
     * results below 0, and the right arrow increments. Text that does not parse counts as 0, so
     * pressing right on an empty field gives 1.
     */
    private void showDialogGPSAuto() {
        View dialogLayout = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);
        CustomNumberPicker time_value = dialogLayout.findViewById(R.id.dlg_gps_auto_time_value);
        time_value.setDrawableClickListener(target -> {
            int quantidade = 0;
            try {
                quantidade = Integer.parseInt(time_value.getText().toString());
            } catch (Exception e) {
            }

            switch (target) {
                case LEFT:
                    quantidade--;
                    if (quantidade >= 0)
                        time_value.setText("" + quantidade);
                    break;

                case RIGHT:
                    quantidade++;
                    time_value.setText("" + quantidade);
                    break;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Only a positive interval starts auto collection. With 0 or unreadable text, intervalo is
        // cleared and nothing starts.
        builder.setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), (DialogInterface dialog, int which) -> {
            int valor = 0;
            try {
                valor = Integer.parseInt(time_value.getText().toString());
            } catch (NumberFormatException e) {
            }
            if (valor > 0) {
                intervalo = valor;
                startGPSAutoCollectorMode();
                dialog.dismiss();
            } else {
                intervalo = null;
            }
        });
        builder.setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), (DialogInterface dialog, int which) -> {
            dialog.dismiss();
        });

        AlertDialog dialog = builder.create();
        dialog.setView(dialogLayout);
        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Swaps the action toolbar for the auto-mode bar and hides saving while points are added
     * automatically; the manual GPS button stays visible.
     */
    private void startGPSAutoCollectorMode() {
        if (intervalo != null) {
            isGPSAutoCollectorMode = true;

            toolbarGPSAutoMode.setVisibility(View.VISIBLE);
            toolbarActions.setVisibility(View.GONE);

            saveEventoButton.hide();
            addGPSPointButton.show();

            startGPSAutoControlls();
        }
    }

    private void startGPSAutoControlls() {
        // Saves the current pan mode so finishGPSAutoControlls can restore it, then follows the
        // device heading while collecting.
        prevAutoPanMode = ldm.getAutoPanMode();
        ldm.setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);

        // Each pass sleeps intervalo × 1000 ms, so 5 gives one point every 5000 ms, and then posts
        // addGPSPoint to the UI thread because it touches views and the sketch. An interrupt
        // during sleep lands in the catch, which sets the flag again so the while test ends the
        // loop.
        actionGPSAutoCollector = new Thread(() -> {
            while (!Thread.interrupted()) {
                try {
                    Integer intervalo = this.intervalo;
                    if (intervalo != null) {
                        Thread.sleep(intervalo * 1000);
                        // getActivity() is null once the fragment is detached, and then the point
                        // is skipped.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                addGPSPoint();
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    ExceptionManager.writeLog("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
                    // keep the interrupt so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        });
        actionGPSAutoCollector.start();
    }

    /**
     * finishGPSAutoControlls must run before isGPSAutoCollectorMode is cleared, because it
     * interrupts the thread only while that flag is true.
     */
    private void finishGPSAutoCollectorMode() {
        finishGPSAutoControlls();
        intervalo = null;
        isGPSAutoCollectorMode = false;

        toolbarGPSAutoMode.setVisibility(View.GONE);
        toolbarActions.setVisibility(View.VISIBLE);

        // Saving becomes possible again unless a workflow tool is active.
        if (CheckTools.hasWorkflowTool()) {
            saveEventoButton.hide();
        } else {
            saveEventoButton.show();
        }
        addGPSPointButton.show();
    }

    private void finishGPSAutoControlls() {
        // Outside auto mode nothing is interrupted and the pan mode is left alone, since
        // prevAutoPanMode was saved only when the mode started.
        if (isGPSAutoCollectorMode && actionGPSAutoCollector != null) {
            actionGPSAutoCollector.interrupt();
            ldm.setAutoPanMode(prevAutoPanMode);
        }
    }

    private void showGeometryOptions() {
        // The order point, distance, area matches the indices 0, 1, 2 used by GeometryType.getType
        // and getPosition.
        final String[] list = new String[]{getString(R.string.evt_lbl_pto), getString(R.string.evt_lbl_dist), getString(R.string.evt_lbl_area)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.evt_lbl_geometria)).setSingleChoiceItems(list, GeometryType.getPosition(currentGeometryType),
                (DialogInterface dialog, int which) -> {
                    currentGeometryType = GeometryType.getType(which);
                    changeGeometryType();
                    dialog.dismiss();
                }).setCancelable(true).create().show();
    }

    /**
     * Moves the current vertices into a new creation mode. They are read before stop(), then the
     * editor restarts in the new mode and is given growing prefixes: for p0, p1, p2 it receives
     * [p0], then [p0,p1], then [p0,p1,p2]. It ends with all vertices in their original order,
     * built as the current type. The toolbar icon and title change, and the measurement is
     * recomputed.
     */
    private void changeGeometryType() {
        String msg;
        Drawable drawable;
        ArrayList<Point> list;
        Geometry geom;

        if (GeometryType.POINT == currentGeometryType) {
            msg = GISagriApplication.getAppContext().getString(R.string.evt_lbl_pto);
            drawable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points);

            // Read before stop() so the vertices are kept across the restart.
            list = sketchPointList();

            sketchEditor.stop();
            sketchEditor.start(SketchCreationMode.MULTIPOINT);

            for (int i = 0; i < list.size(); i++) {
                ArrayList<Point> subList = new ArrayList<>();
                for (int j = 0; j <= i; j++) {
                    subList.add(list.get(j));
                }
                geom = getGeometry(subList);
                sketchEditor.replaceGeometry(geom);
            }
        } else if (GeometryType.LINE == currentGeometryType) {
            msg = GISagriApplication.getAppContext().getString(R.string.evt_lbl_dist);
            drawable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_polyline);

            list = sketchPointList();

            sketchEditor.stop();
            sketchEditor.start(SketchCreationMode.POLYLINE);

            for (int i = 0; i < list.size(); i++) {
                ArrayList<Point> subList = new ArrayList<>();
                for (int j = 0; j <= i; j++) {
                    subList.add(list.get(j));
                }
                geom = getGeometry(subList);
                sketchEditor.replaceGeometry(geom);
            }
        } else {
            msg = GISagriApplication.getAppContext().getString(R.string.evt_lbl_area);
            drawable = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_polygon);

            list = sketchPointList();

            sketchEditor.stop();
            sketchEditor.start(SketchCreationMode.POLYGON);

            for (int i = 0; i < list.size(); i++) {
                ArrayList<Point> subList = new ArrayList<>();
                for (int j = 0; j <= i; j++) {
                    subList.add(list.get(j));
                }
                geom = getGeometry(subList);
                sketchEditor.replaceGeometry(geom);
            }
        }

        // The type item's icon and title show the newly chosen geometry.
        drawable.setTint(ResourcesUtil.getColorFromResources(getActivity(), R.color.black_900));
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        toolbarActions.getMenu().findItem(MENU_PREF).setIcon(drawable);
        toolbarActions.getMenu().findItem(MENU_PREF).setTitle(msg);

        // Recomputes length or area in the new mode; in POINT mode mResult keeps its old value,
        // but the label shows "-".
        clearAndDraw();
        showResult();
    }

    /**
     * Builds the geometry for currentGeometryType from the given vertices, one part for LINE and
     * one ring for POLYGON.
     */
    private Geometry getGeometry(ArrayList<Point> subList) {
        Geometry geom = null;
        PointCollection p = new PointCollection(subList);
        switch (currentGeometryType) {
            case POINT:
                geom = new Multipoint(p);
                break;
            case LINE:
                geom = new Polyline(p);
                break;
            case POLYGON:
                geom = new Polygon(p);
                break;
        }

        return geom;
    }

    /**
     * converts a screen position to a map location, redraws and updates measurements
     */
    private void addPoint(float x, float y) {
        android.graphics.Point clickPoint =
                new android.graphics.Point(Math.round(x), Math.round(y));
        addPoint(mapView.screenToLocation(clickPoint));
    }

    private void addPoint(Point point) {
        clearAndDraw();
    }


    /**
     * Appends the device's map location to the sketch, keeping the current geometry type. If the
     * location display is not running it is started, and a null location, which can happen right
     * after starting, shows a warning. When location services are unavailable, the settings alert
     * is shown instead.
     */
    private void addGPSPoint() {
        if (!ldm.isStarted()) {
            // Marks the display as started here so finishDrawAndMeasure stops it later.
            ldm.startAsync();
            ldmStartIn = true;
        }

        GPSUtils gps = new GPSUtils(mContext);
        if (gps.canGetLocation()) {
            Point point = ldm.getMapLocation();

            if (point != null) {
                // The point is added after the existing vertices, so with LINE or POLYGON it
                // becomes the new last vertex.
                ArrayList<Point> list = sketchPointList();
                list.add(point);

                Geometry geom = null;
                PointCollection ptos = new PointCollection(list);
                switch (currentGeometryType) {
                    case POINT:
                        geom = new Multipoint(ptos);
                        break;
                    case LINE:
                        geom = new Polyline(ptos);
                        break;
                    case POLYGON:
                        geom = new Polygon(ptos);
                        break;
                }

                sketchEditor.replaceGeometry(geom);

                clearAndDraw();

                // When the new point lies outside the visible area, the view animates over 0.4
                // seconds to an extent covering both the old view and the point, so it never zooms
                // in.
                Envelope mapExtent = mapView.getVisibleArea().getExtent();
                if (GeometryEngine.contains(mapExtent, point) == false) {
                    //need to navigate to the new point
                    Geometry zoomGeometry = GeometryEngine.union(mapExtent, point);
                    mapView.setViewpointAsync(new Viewpoint(zoomGeometry.getExtent()), 0.4F);
                }
            } else {
                Toast.makeText(mContext, GISagriApplication.getAppContext().getString(R.string.evt_msg_gps_ndis), Toast.LENGTH_LONG).show();
            }
        } else {
            gps.showSettingsAlert();
        }
    }

    /**
     * Returns a new list of the sketch vertices. A multipoint gives its points; a polyline or
     * polygon has all parts flattened in part order, so callers can append or replay them.
     */
    private ArrayList<Point> sketchPointList() {
        ArrayList<Point> list = new ArrayList<>();
        Iterator iter;
        if (sketchEditor.getGeometry().getGeometryType() == com.esri.arcgisruntime.geometry.GeometryType.MULTIPOINT) {
            iter = ((Multipoint) sketchEditor.getGeometry()).getPoints().iterator();
        } else {
            iter = ((Multipart) sketchEditor.getGeometry()).getParts().getPartsAsPoints().iterator();
        }

        while (iter.hasNext()) {
            list.add((Point) iter.next());
        }
        return list;
    }

    private void undo() {
        // The checks let the toolbar actions run safely even when the editor has nothing to undo
        // or redo.
        if (sketchEditor.canUndo()) {
            sketchEditor.undo();
            updateMenu();
        }
    }

    private void redo() {
        if (sketchEditor.canRedo()) {
            sketchEditor.redo();
            updateMenu();
        }
    }

    /**
     * Setting mResult to 0 makes line and polygon modes show "0" until the next vertex.
     */
    private void deleteAll() {
        mResult = 0;
        sketchEditor.clearGeometry();
        showResult();
        updateMenu();
    }

    /**
     * Recomputes the geodetic length for LINE or area for POLYGON from the editor geometry in the
     * selected unit, then refreshes the label and the toolbar. POINT leaves mResult unchanged.
     */
    private void clearAndDraw() {
        if (currentGeometryType == GeometryType.LINE) {
            mResult = GeometryEngine.lengthGeodetic(sketchEditor.getGeometry(),
                    (LinearUnit) mCurrentLinearUnit.getUnit(),
                    GeodeticCurveType.GEODESIC);
        } else if (currentGeometryType == GeometryType.POLYGON) {  // compute area for sketch
            mResult = GeometryEngine.areaGeodetic(sketchEditor.getGeometry(), (
                    AreaUnit) mCurrentAreaUnit.getUnit(),
                    GeodeticCurveType.GEODESIC);
        }
        showResult();

        updateMenu();
    }


    /**
     * Delete is visible only when the geometry has vertices, and undo and redo only when the
     * editor allows them.
     */
    private void updateMenu() {
        toolbarActions.getMenu().findItem(MENU_DELETE).setVisible(!sketchEditor.getGeometry().isEmpty());
        toolbarActions.getMenu().findItem(MENU_UNDO).setVisible(sketchEditor.canUndo());
        toolbarActions.getMenu().findItem(MENU_REDO).setVisible(sketchEditor.canRedo());

        if (saveEventoButton != null) {
            // Saving requires a valid sketch, no auto collection running and no workflow tool.
            if (sketchEditor.isSketchValid() && !isGPSAutoCollectorMode && !CheckTools.hasWorkflowTool()) {
                saveEventoButton.show();
            } else {
                saveEventoButton.hide();
            }
        }
    }

    private void showResult() {
        // The vertex listener registered in init can fire before onCreateView has looked up
        // measureValue, so a missing label is skipped.
        if (measureValue != null) {
            measureValue.setText(getResultString());
        }
    }

    /**
     * Opens a unit chooser for the current mode, with the current unit preselected; a position of
     * -1 preselects nothing, and POINT mode opens no dialog. A positive result is converted to the
     * chosen unit, so 1500 meters becomes 1.5 kilometers. With a result of 0, only the unit
     * changes.
     */
    private void changeUnit() {
        if (currentGeometryType != GeometryType.POINT) {
            String[] distUnits = new String[getUnitSize()];
            int position = -1;

            for (int i = 0; i < getUnitSize(); i++) {
                distUnits[i] = getUnit(i).getName();
                if (getUnit(i).getName() == (currentGeometryType == GeometryType.LINE ? mCurrentLinearUnit : mCurrentAreaUnit).getName())
                    position = i;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.evt_lbl_unmed))
                    .setSingleChoiceItems(distUnits, position,
                            (DialogInterface dialog, int which) -> {
                                try {
                                    if (currentGeometryType == GeometryType.LINE) {

                                        if (mResult > 0) {
                                            // Converts using the unit ids of the old and new
                                            // units, and only then replaces mCurrentLinearUnit so
                                            // the old unit is still known during the conversion.
                                            double convertResult = ((LinearUnit) LinearUnit.fromUnitId(mCurrentLinearUnit.getUnit().getUnitId()))
                                                    .convertTo((LinearUnit) getLinearUnit(which).getUnit(), mResult);
                                            mResult = convertResult;
                                            mCurrentLinearUnit = getUnit(which);
                                            showResult();
                                        } else {
                                            mCurrentLinearUnit = getUnit(which);
                                        }
                                    } else {
                                        if (mResult > 0) {
                                            double convertResult = ((AreaUnit) AreaUnit.fromUnitId(mCurrentAreaUnit.getUnit().getUnitId()))
                                                    .convertTo((AreaUnit) getAreaUnit(which).getUnit(), mResult);
                                            mResult = convertResult;
                                            mCurrentAreaUnit = getUnit(which);
                                            showResult();
                                        } else {
                                            mCurrentAreaUnit = getUnit(which);
                                        }
                                    }


                                } catch (Exception e) {
                                    // Any failure is logged, and the dialog is still dismissed in
                                    // finally.
                                    ExceptionManager.writeLog("DrawAndMeasureTool", "changeUnit", e);
                                } finally {
                                    dialog.dismiss();
                                }
                            })
                    .setCancelable(true).create().show();
        }

    }

    /**
     * For the current type, first checks that the configuration table has an event type for its
     * geometry code ("PTO", "LIN" or "POL"), then that the sketch is valid. The first failed check
     * picks the alert message, which is shown before false is returned.
     */
    private boolean eventoIsValid(GeometryType geometriaType, Context context) {
        boolean isValid = true;
        String msg = "";

        switch (geometriaType) {
            case POINT:
                isValid = Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("PTO");
                if (!isValid) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_ponto);
                } else {
                    isValid = sketchEditor.isSketchValid();
                    if (!isValid)
                        msg = context.getString(R.string.evt_nevt_dlg_msg_al_pto_inv);
                }
                break;
            case LINE:
                isValid = Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("LIN");
                if (!isValid) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_linha);
                } else {
                    isValid = sketchEditor.isSketchValid();
                    if (!isValid)
                        msg = context.getString(R.string.evt_nevt_dlg_msg_al_lin_inv);
                }
                break;
            case POLYGON:
                isValid = Database.TABLE_CFG_TIPO_EVENTO.checkExistsTipoEventoByGeometria("POL");

                if (!isValid) {
                    msg = context.getString(R.string.evt_nevt_dlg_msg_al_poligono);
                } else {
                    isValid = sketchEditor.isSketchValid();
                    if (!isValid)
                        msg = context.getString(R.string.evt_nevt_dlg_msg_al_pol_inv);
                }
                break;
        }

        if (!isValid) {
            DialogUtils.showAlertDialog(context.getString(R.string.evt_nevt_dlg_tit_alerta), msg, getActivity().getFragmentManager());
        }

        return isValid;
    }

    /**
     * Checks validity again, then sends the sketch as JSON together with the map, geometry code,
     * measured value, unit code and, if found, the project code. The description size is sent only
     * when positive. The result returns to onActivityResult, and any exception is logged instead
     * of thrown.
     */
    private void criarEvento() {
        try {
            if (eventoIsValid(currentGeometryType, mContext)) {
                Intent intent = new Intent(getActivity(), NewEventActivity.class);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_PTOS, sketchEditor.getGeometry().toJson());
                intent.putExtra(NewEventActivity.PARAM_EVENTO_MAP, map);
                // Uses the same geometry codes that eventoIsValid checks in the configuration
                // table.
                String tpGeometria = currentGeometryType == GeometryType.POINT ? "PTO" : currentGeometryType == GeometryType.LINE ? "LIN" : "POL";
                intent.putExtra(NewEventActivity.PARAM_EVENTO_TP_GEOMETRIA, tpGeometria);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_VLR_MENSURADO, mResult);
                intent.putExtra(NewEventActivity.PARAM_EVENTO_UND, getCurrentUnit().getEstiUnitCode());
                if (projetoIntersect != null) {
                    intent.putExtra(NewEventActivity.PARAM_EVENTO_PRJ, projetoIntersect);
                }

                ColumnsSizeModel sizes = new ColumnsSizeDAO().getColumnsSize();
                if (sizes.getDcrEventoValue() > 0) {
                    intent.putExtra(NewEventActivity.PARAM_EVENTO_DCR_SIZE, sizes.getDcrEventoValue());
                }

                startActivityForResult(intent, REQUEST_SAVE_EVENT);
            }
        } catch (Exception ex) {
            ExceptionManager.writeLog(this.getClass().getName(), "criarEvento", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and cancelled saves, so the sketch stays editable.
        if (requestCode == REQUEST_SAVE_EVENT) {
            if (resultCode == Activity.RESULT_OK) {
                finishSaveEvento();
            }
        }
    }

    /**
     * Shows success and keeps the saved sketch on the overlay with the symbol for its type. The
     * editor restarts in the same creation mode so the next sketch can begin. The geometry and
     * mode are read before stop().
     */
    public void finishSaveEvento() {
        String title = getString(R.string.evt_nevt_dlg_tit_success);
        String msg = getString(R.string.evt_nevt_dlg_msg_success);
        DialogUtils.showSuccessDialog(getActivity(), title, msg);

        Geometry geom = sketchEditor.getGeometry();
        SketchCreationMode creationMode = sketchEditor.getSketchCreationMode();
        sketchEditor.stop();

        Graphic ptoGraphic = new Graphic(geom);

        if (ptoGraphic.getGeometry().getGeometryType() == com.esri.arcgisruntime.geometry.GeometryType.POLYGON) {
            ptoGraphic.setSymbol(mFillSymbol);
        } else if (ptoGraphic.getGeometry().getGeometryType() == com.esri.arcgisruntime.geometry.GeometryType.POLYLINE) {
            ptoGraphic.setSymbol(mLineSymbol);
        } else if (ptoGraphic.getGeometry().getGeometryType() == com.esri.arcgisruntime.geometry.GeometryType.POINT || ptoGraphic.getGeometry().getGeometryType() == com.esri.arcgisruntime.geometry.GeometryType.MULTIPOINT) {
            ptoGraphic.setSymbol(mMarkerSymbol);
        }
        drawAndMeasureLayer.getGraphics().add(ptoGraphic);

        // Asks the host activity to refresh its offline events layer, passing false.
        if (getActivity() instanceof MapActivity) {
            ((MapActivity) getActivity()).showHideOfflineEventos(false);
        }

        sketchEditor.start(creationMode);
        updateMenu();
    }

    /**
     * Finds the first feature layer whose table has a CD_PROJETO field. Among its features that
     * intersect the sketch, the project is taken from the one with the largest extent, and
     * criarEvento then runs. Without such a layer, the event is created straight away with no
     * project.
     */
    public void doIntersectRegiaoProjetoToSave() {
        projetoIntersect = null;
        Layer projRegioLayer = null;

        for (Layer layer : mapView.getMap().getOperationalLayers()) {
            if (layer instanceof FeatureLayer) {
                FeatureTable featureTable = ((FeatureLayer) layer).getFeatureTable();
                if (featureTable == null) {
                    continue;
                }

                boolean hasProjectLayer = false;
                for (Field fieldHasProj : featureTable.getFields()) {
                    if (fieldHasProj.getName().toLowerCase().equals(PROJETO.toLowerCase())) {
                        hasProjectLayer = true;
                        break;
                    }
                }

                if (hasProjectLayer) {
                    projRegioLayer = layer;
                    break;
                }
            }
        }

        if (projRegioLayer != null) {
            Geometry geometry = sketchEditor.getGeometry();

            QueryParameters query = new QueryParameters();
            query.setGeometry(geometry);
            // The features are selected only to run the intersects query; the selection is cleared
            // before and after it.
            query.setReturnGeometry(true);
            query.setOutSpatialReference(mapView.getSpatialReference());
            query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);

            ProgressDialog dialog = DialogUtils.createProgressDialog(this.getContext(), getString(R.string.save_event_proj_afetados), null, true);

            FeatureLayer fl = (FeatureLayer) projRegioLayer;
            fl.clearSelection();

            ListenableFuture<FeatureQueryResult> future = fl.selectFeaturesAsync(query, FeatureLayer.SelectionMode.NEW);
            future.addDoneListener(() -> {
                try {
                    fl.clearSelection();
                    FeatureQueryResult result = future.get();

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    projetoIntersect = null;

                    if (result != null && result.iterator().hasNext()) {
                        Iterator<Feature> iter = result.iterator();

                        double maxArea = 0;
                        while (iter.hasNext()) {
                            Object feature = iter.next();
                            if (feature instanceof Feature) {
                                Feature currentFeature = (Feature) feature;
                                // The comparison uses the area of each feature's bounding
                                // envelope, not its own shape. Only a strictly larger value wins,
                                // so with equal areas the first feature is kept, and an extent
                                // with zero area, such as a point's, never replaces the starting
                                // maximum of 0.
                                double currentArea = GeometryEngine.area(currentFeature.getGeometry().getExtent());

                                if (currentArea > maxArea) {
                                    Object projectoValue = currentFeature.getAttributes().get(PROJETO);
                                    maxArea = currentArea;

                                    try {
                                        if (projectoValue == null) {
                                            projetoIntersect = null;
                                        } else {
                                            // Numeric attributes can come back as Double, which is
                                            // cut to an int (12.0 becomes 12). Any other value is
                                            // cast to Integer; a failed cast is logged and leaves
                                            // no project.
                                            if (projectoValue instanceof Double) {
                                                projetoIntersect = ((Double) projectoValue).intValue();
                                            } else {
                                                projetoIntersect = (Integer) projectoValue;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ExceptionManager.writeLog(this.getClass().getName(), "doIntersectRegiaoProjetoToSave", ex);
                                        projetoIntersect = null;
                                    }
                                }
                            }
                        }
                        criarEvento();
                    } else {
                        projetoIntersect = null;
                        criarEvento();
                    }

                } catch (ExecutionException e) {
                    e.printStackTrace();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    criarEvento();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            });
        } else {
            criarEvento();
        }
    }

    /**
     * Returns "-" in POINT mode and "0" when nothing has been measured. Otherwise it formats the
     * value with the default locale's number format, two spaces and the unit abbreviation; in a US
     * locale 1234.5678 gives "1,234.568" followed by the abbreviation.
     */
    private String getResultString() {
        String output = "";
        NumberFormat formatter = NumberFormat.getNumberInstance();

        if (currentGeometryType == GeometryType.POINT) {
            output = "-";
        } else {

            if (mResult > 0) {
                output = formatter.format(mResult) + "  " + getCurrentUnit().getAbrev();
            } else {
                output = "0";
            }
        }

        return output;
    }

    /**
     * Retrieves the currently selected linear unit if segment mode or currently selected
     * area unit if its Polygon mode.
     */
    UnidadeMedida getCurrentUnit() {
        return currentGeometryType == GeometryType.LINE ?
                mCurrentLinearUnit : mCurrentAreaUnit;
    }

    /**
     * Returns the linear or area unit at the given position, depending on the geometry type
     */
    UnidadeMedida getUnit(int position) {
        return currentGeometryType == GeometryType.LINE ?
                getLinearUnit(position) : getAreaUnit(position);
    }

    /**
     * Returns the linear unit at the given position
     */
    UnidadeMedida getLinearUnit(int position) {
        return mDefaultLinearUnits.get(position);
    }

    /**
     * Returns the area unit at the given position
     */
    UnidadeMedida getAreaUnit(int position) {
        return mDefaultAreaUnits.get(position);
    }

    /**
     * Anything other than LINE counts the area units, including POINT, where changeUnit opens no
     * dialog anyway.
     */
    int getUnitSize() {
        return currentGeometryType == GeometryType.LINE ?
                mDefaultLinearUnits.size() : mDefaultAreaUnits.size();
    }

    /**
     * Maps the ids of five units (square meters, square kilometers, hectares, meters, kilometers)
     * to their abbreviation strings; any other id gives null.
     */
    public static String getAbr(int unitId) {
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_mq);
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_kq);
        if (unitId == UnidadeMedidaUtils.UnitCode.HECTARES.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_ha);
        if (unitId == UnidadeMedidaUtils.UnitCode.METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_m);
        if (unitId == UnidadeMedidaUtils.UnitCode.KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_abr_km);

        return null;
    }

    /**
     * Same five unit ids as getAbr, returning the full plural name; null for any other id.
     */
    public static String getUnPtBr(int unitId) {
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_mq);
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_kq);
        if (unitId == UnidadeMedidaUtils.UnitCode.HECTARES.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_ha);
        if (unitId == UnidadeMedidaUtils.UnitCode.METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_m);
        if (unitId == UnidadeMedidaUtils.UnitCode.KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_um_km);

        return null;
    }

    /**
     * Same five unit ids, returning the singular name; null for any other id.
     */
    public static String getUnSingPtBr(int unitId) {
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_mq);
        if (unitId == UnidadeMedidaUtils.UnitCode.SQUARE_KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_kq);
        if (unitId == UnidadeMedidaUtils.UnitCode.HECTARES.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_ha);
        if (unitId == UnidadeMedidaUtils.UnitCode.METERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_m);
        if (unitId == UnidadeMedidaUtils.UnitCode.KILOMETERS.getUnitId())
            return GISagriApplication.getAppContext().getString(R.string.evt_txt_ums_km);

        return null;
    }


    public void onButtonPressed(Uri uri) {
        // Does nothing when no listener is set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void showDialogConfirmExit() {
        // An empty sketch exits at once. Otherwise, yes finishes the tool and no leaves everything
        // as it is.
        if (!sketchEditor.getGeometry().isEmpty()) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finishCurrentFragment();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            String title = getString(R.string.map_sair_title);
            String question = getString(R.string.workflow_tool_save_btn_close);
            String positiveTitle = GISagriApplication.getAppContext().getResources().getString(R.string.label_sim);
            String negativeTitle = GISagriApplication.getAppContext().getResources().getString(R.string.label_nao);
            // The question gets a trailing "?" and each word is title-cased before it is shown.
            String message = question + "?";
            message = convertToTitleCaseIteratingChars(message);
            DialogUtils.showConfirmDialog(getContext(), title, message, positiveTitle, positiveListener, negativeTitle, null);
        } else {
            finishCurrentFragment();
        }
    }

    /**
     * Upper-cases the first character after each Unicode space character and lower-cases the rest,
     * so "SAIR DA ferramenta?" becomes "Sair Da Ferramenta?". Null or empty input is returned
     * unchanged. Tabs and line breaks are not space characters, so they do not start a new word.
     */
    public static String convertToTitleCaseIteratingChars(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder converted = new StringBuilder();

        boolean convertNext = true;
        for (char ch : text.toCharArray()) {
            if (Character.isSpaceChar(ch)) {
                convertNext = true;
            } else if (convertNext) {
                ch = Character.toTitleCase(ch);
                convertNext = false;
            } else {
                ch = Character.toLowerCase(ch);
            }
            converted.append(ch);
        }

        return converted.toString();
    }
    //endregion

    //region ENUMS
    public enum GeometryType {
        POINT,
        LINE,
        POLYGON;

        /**
         * Turns a dialog position into a type; any value other than 0 or 1, including negatives,
         * gives POLYGON.
         */
        public static GeometryType getType(int i) {
            switch (i) {
                case 0:
                    return POINT;
                case 1:
                    return LINE;
                case 2:
                    return POLYGON;
                default:
                    return POLYGON;
            }
        }

        /**
         * Reverse of getType: POINT is 0, LINE is 1, and anything else, null included, is 2.
         */
        public static int getPosition(GeometryType geometryType) {
            return geometryType == POINT ? 0 : geometryType == LINE ? 1 : 2;
        }
    }
    //endregion
}
