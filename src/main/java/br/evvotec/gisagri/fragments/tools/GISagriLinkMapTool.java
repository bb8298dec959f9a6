/*
 * Runs a map session started by an external call: the parameters come from
 * GISagriApplication.GISagriLinkParameter, and the app configuration is loaded from the local
 * database. After the view is created, prepareViews picks VIEW or SELECT mode.
 * loadingLayersSettings then finds the primary and additional feature layers by name in the
 * background, applies their filters and turns GPS on. In SELECT mode a map tap, or the parcel
 * preselected by the caller, identifies one primary feature and keeps it in preSelectedItem. The
 * tabs can inspect that feature or route to it, and the confirm button returns its value as JSON
 * in the activity result. With spatial validation on, a location listener buffers the GPS
 * position, and the confirm button is shown only while that buffer touches the chosen feature.
 */
package br.evvotec.gisagri.fragments.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.IdentifyToolResultAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GISagriLink.ConfigExtraLayer;
import br.evvotec.gisagri.models.GISagriLink.ConfigLayer;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkReturn;
import br.evvotec.gisagri.models.GISagriLink.Symbology;
import br.evvotec.gisagri.models.IdentifyAttributeValue;
import br.evvotec.gisagri.utils.ColorUtils;
import br.evvotec.gisagri.utils.Constants;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.LayerList;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.DrawStatus;
import com.esri.arcgisruntime.mapping.view.DrawStatusChangedEvent;
import com.esri.arcgisruntime.mapping.view.DrawStatusChangedListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.tasks.networkanalysis.Route;
import com.esri.arcgisruntime.tasks.networkanalysis.RouteResult;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GISagriLinkMapTool extends FragmentTool {

    private MapView mapView;
    private View space;
    /**
     * Records whether forceGPS last started (GPS) or stopped (INATIVO) the location display;
     * toggleGPS reads it to choose the opposite state.
     */
    private MapActivity.GPSMode gpsMode = MapActivity.GPSMode.INATIVO;
    private boolean gpsOn = true;
    /**
     * Stays VIEW unless prepareSelectMode switches it to SELECT. isSelectWithSpatialValidation is
     * false in any mode but SELECT.
     */
    private ActionMode currentActionMode = ActionMode.VIEW;
    private FloatingActionButton gpsButton, appActionButtonSelectResult, fabNavigation;
    /**
     * Both are matched by exact name among the map's operational layers in loadingLayersSettings.
     * If either is missing, the call ends with an ERROR result.
     */
    private FeatureLayer primaryLayer, additionalLayer;
    /**
     * Created in prepareViews, which runs from a post after onCreateView, so it is null until
     * then; forceGPS guards against that.
     */
    private CustomLocationDisplay customLdm;
    private AutoCompleteTextView searchBox;
    private GISagriLinkAppConfig applicationConfig;
    private NestedScrollView selectResult, genericInfo;
    private TabLayout tools;
    private Toolbar toolbar, selectionToolbar, toolbarInsideTool;
    /**
     * Confirmed selections; checkSelection appends the current preselected item to it.
     */
    private List<SelectedItem> selectedItems = new LinkedList<>();
    /**
     * Return-field values of the primary features that intersect the latest GPS buffer, refreshed
     * on each location update; null when the query cannot run.
     */
    private List<Object> intersectedItem = new LinkedList<>();
    /**
     * Registered on the map view in SELECT mode by setListeners. applyPrimaryLayerFilter gives it
     * the parcel envelope and arms it when the caller preselected a parcel.
     */
    DrawStatusListener drawStatusListener = new DrawStatusListener();
    /**
     * The location listener draws the GPS buffer graphic into this overlay; addBaseAuxGraphicLayer
     * puts both overlays on the map view.
     */
    private GraphicsOverlay extraGraphicLayerBelowPrimary = new GraphicsOverlay();
    private GraphicsOverlay extraGraphicLayerAbovePrimary = new GraphicsOverlay();
    /**
     * When non-null, applyPrimaryLayerFilter takes the spatial branch instead of setting the
     * primary layer's where clause.
     */
    private Geometry spatialGeometryFilter;
    /**
     * Index of the buffer graphic in the lower overlay, or -1 before the first location update;
     * clearGraphics removes the graphic at this index.
     */
    int spatialValidateSelectGraphicId = -1;
    RouteTool insideRouteTool;

    private MapActivity mapActivity;
    private OnFragmentInteractionListener mListener;
    /**
     * Built by finishExternalCall and passed to setResult in finishTool. If the close button or
     * back press runs finishTool first, it is still null and the activity ends with no data.
     */
    private Intent dataToReturn;

    /**
     * The feature identified last but not yet confirmed, paired with its return value; null until
     * identifySelection finds a feature.
     */
    private SelectedItem preSelectedItem;
    /**
     * Shared by the draw wait in onCreateView, identifySelection and DrawStatusListener, so
     * dismissing it in one place closes it for all of them.
     */
    ProgressDialog progressDialog;

    public GISagriLinkMapTool() {
    }

    /**
     * The bundle stays empty; every input is read from GISagriApplication.GISagriLinkParameter
     * instead.
     */
    public static GISagriLinkMapTool newInstance() {
        GISagriLinkMapTool fragment = new GISagriLinkMapTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_external_map_tool, container, false);
        try {
            // The cast needs a MapActivity host; a ClassCastException lands in the catch below and
            // ends the call with ERROR.
            mapActivity = (MapActivity) getActivity();
            mapView = mapActivity.getCurrentMapView();

            // Without link parameters nothing below can be configured, so the catch returns an
            // ERROR result to the caller right away.
            if (GISagriApplication.GISagriLinkParameter == null) {
                throw new Exception(getString(R.string.msg_error_gisagri_link_params));
            }

            space = rootView.findViewById(R.id.external_map_dummy);
            toolbar = rootView.findViewById(R.id.external_map_toolbar);
            selectionToolbar = rootView.findViewById(R.id.external_map_selection_toolbar);
            gpsButton = rootView.findViewById(R.id.external_map_gps);
            selectResult = rootView.findViewById(R.id.gisagri_link_select_result);
            appActionButtonSelectResult = rootView.findViewById(R.id.bs_gisagri_link_action);
            searchBox = rootView.findViewById(R.id.external_map_search_box_text);
            genericInfo = rootView.findViewById(R.id.external_map_generic_text);
            fabNavigation = rootView.findViewById(R.id.external_map_navigation_tool);
            tools = rootView.findViewById(R.id.bs_gisagri_link_tab);
            toolbarInsideTool = rootView.findViewById(R.id.external_map_toolbar_inside_tool);
            progressDialog = new ProgressDialog(getContext());

            // The configuration row is matched by both the application id and the key sent by the
            // caller.
            applicationConfig = Database.TABLE_GISAGRI_LINK_APP.getAppConfig(
                    GISagriApplication.GISagriLinkParameter.getApplication_id(),
                    GISagriApplication.GISagriLinkParameter.getApplication_key()
            );

            // A null configuration means no stored application matched the id and key; the
            // exception ends the call with ERROR.
            if (applicationConfig == null)
                throw new Exception("Erro ao carregar informa\ufffd\ufffdes da aplica\ufffd\ufffdo");

            // Posted to the root view's queue so it runs after onCreateView returns. By then
            // getView() is non-null, which helpers such as forceSearchBoxVisibility need.
            rootView.post(() -> {
                prepareViews();
            });

            // Blocks input while the map is still drawing. A draw status listener added here, in
            // either mode, dismisses this dialog.
            if (mapView.getDrawStatus().equals(DrawStatus.IN_PROGRESS)) {
                mapView.addDrawStatusChangedListener(drawStatusChangedEvent -> progressDialog.dismiss());
                progressDialog.setMessage(getString(R.string.app_loading));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            // Any failure is logged and the activity finishes at once, returning success=false,
            // status ERROR and the exception message. The inflated view is still returned.
            ExceptionManager.writeLog(this.getClass().getName(), "onCreateView", e);
            finishExternalCall(false, "ERROR", e.getMessage());
        }
        return rootView;
    }

    private void prepareViews() {
        // Must run before prepareSelectMode, because prepareSpatialValidateToSelect calls setInfo
        // on this wrapper.
        customLdm = new CustomLocationDisplay(mapActivity.getCurrentLocationDisplayManager());
        // Comparing from the literal makes a null action fall into view mode, like any action
        // other than SELECT.
        if ("SELECT".equals(GISagriApplication.GISagriLinkParameter.getAction()))
            prepareSelectMode();
        else
            prepareViewMode();

        mapActivity.setSupportActionBar(toolbar);
        showTitleInformation(toolbar, GISagriApplication.GISagriLinkParameter.getDisplay().getTitle());
        // Colours the toolbar again 200 ms later on the main thread; the layer loading colours it
        // once more when it finishes.
        new Handler().postDelayed(() -> colorizeToolbar(toolbar), 200);
        gpsButton.setOnClickListener(v -> toggleGPS());
        mapActivity.getCurrentLocationDisplayManager();

        // Runs in the background, and its completion turns GPS on, so the GPS state is only set
        // after the layers are configured.
        loadingLayersSettings();
        // Tints the search box's compound drawables white so they match the toolbar icons.
        ColorUtils.colorizeDrawables(
                searchBox.getCompoundDrawables(),
                ResourcesUtil.getColorFromResources(getActivity(), R.color.white)
        );
    }

    /**
     * Put color into the toolbar.
     *
     * @param toolbarToColorize Toolbar object to put the color.
     */
    private void colorizeToolbar(Toolbar toolbarToColorize) {
        ColorUtils.colorizeToolbar(toolbarToColorize, ResourcesUtil.getColorFromResources(getActivity(), R.color.white));
    }

    /**
     * Show title information on some toolbar on application
     *
     * @param toolbar Toolbar in which to show title
     * @param title   Title text to show
     */
    private void showTitleInformation(Toolbar toolbar, String title) {
        // A null toolbar leaves the action bar as it is.
        if (toolbar == null)
            return;

        // Installing the toolbar first makes getSupportActionBar return the bar that wraps it,
        // which then gets the up button and the title.
        mapActivity.setSupportActionBar(toolbar);
        if (mapActivity.getSupportActionBar() != null) {
            mapActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The home press from this icon is handled in onOptionsItemSelected, which toggles the
            // activity menu.
            toolbar.setNavigationIcon(R.drawable.ic_menu);
            mapActivity.getSupportActionBar().setTitle(title);
        } else
            return;
    }

    private void showApplicationHelp() {
        // Shows the caller's display info text under a help title. The OK button only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View viewDlg = mapActivity.getLayoutInflater().inflate(R.layout.dialog_external_map_help, null);
        builder.setView(viewDlg);

        TextView title = viewDlg.findViewById(R.id.dlg_txt_help_title);
        TextView content = viewDlg.findViewById(R.id.dlg_txt_help_content);

        title.setText(getString(R.string.help));
        content.setText(GISagriApplication.GISagriLinkParameter.getDisplay().getInfo());
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialogInterface, i) -> {});
        builder.show();
    }

    /**
     * Acts on the whole search container layout, which differs from the searchBox field: that
     * field is the text box inside it, and the local variable here hides it.
     */
    private void toggleSearchBox() {
        View view = getView();

        if (view == null)
            return;

        LinearLayout searchBox = view.findViewById(R.id.external_map_search_box);

        if (searchBox.getVisibility() == LinearLayout.VISIBLE) {
            searchBox.setVisibility(LinearLayout.GONE);
        } else {
            searchBox.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Sets the container's visibility outright, unlike toggleSearchBox; it does nothing before the
     * view exists.
     */
    private void forceSearchBoxVisibility(boolean forceVisible) {
        View view = getView();

        if (view == null)
            return;

        LinearLayout searchBox = view.findViewById(R.id.external_map_search_box);

        if (forceVisible) {
            searchBox.setVisibility(LinearLayout.VISIBLE);
        } else {
            searchBox.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Changes only the inner text field, not the container handled by the two methods above.
     */
    private void showHideSearchBox(boolean visible) {
        if (searchBox == null)
            return;

        if (visible)
            searchBox.setVisibility(AutoCompleteTextView.VISIBLE);
        else
            searchBox.setVisibility(AutoCompleteTextView.GONE);
    }

    /**
     * The result code is RESULT_OK in every case. Whether the call succeeded travels only inside
     * the JSON that finishExternalCall puts in dataToReturn.
     */
    private void finishTool() {
        if (mapActivity != null) {
            mapActivity.setResult(Activity.RESULT_OK, dataToReturn);
            mapActivity.finish();
        }
    }

    /**
     * Wraps the three values in a GISagriLinkReturn, serialises it with Gson into
     * Intent.EXTRA_TEXT and finishes. For example, confirming a feature whose return value is 42
     * sends success=true, status OK and the list [42].
     */
    private void finishExternalCall(boolean success, String status, Object value) {
        dataToReturn = new Intent();
        GISagriLinkReturn returnData = new GISagriLinkReturn(success, status, value);
        Type type = new TypeToken<GISagriLinkReturn>() {
        }.getType();
        String json = new Gson().toJson(returnData, type);
        dataToReturn.putExtra(Intent.EXTRA_TEXT, json);
        finishTool();
    }

    /**
     * Turning on shows the location with RECENTER auto-pan and starts the display asynchronously.
     * Turning off stops it. Both branches swap the button icon and update gpsMode and gpsOn.
     */
    private void forceGPS(boolean gpsOn) {
        if (customLdm == null)
            return;
        if (gpsOn) {
            customLdm.getLdm().setShowLocation(true);
            customLdm.getLdm().setAutoPanMode(LocationDisplay.AutoPanMode.RECENTER);
            customLdm.getLdm().startAsync();
            gpsButton.setImageResource(R.drawable.ic_action_gps_on);
            gpsButton.setScaleType(ImageView.ScaleType.CENTER);
            gpsButton.setColorNormal(Color.rgb(255, 255, 255));
            gpsMode = MapActivity.GPSMode.GPS;
            this.gpsOn = true;
        } else {
            gpsMode = MapActivity.GPSMode.INATIVO;
            customLdm.getLdm().stop();
            gpsButton.setImageResource(R.drawable.ic_action_gps);
            gpsButton.setScaleType(ImageView.ScaleType.CENTER);
            this.gpsOn = false;
        }
    }

    /**
     * In SELECT mode with spatial validation, the button only shows a toast, because the confirm
     * button depends on location updates to keep the buffer current.
     */
    private void toggleGPS() {
        if (isSelectWithSpatialValidation()) {
            Toast.makeText(getActivity(), getString(R.string.msg_error_block_disable_gps), Toast.LENGTH_LONG).show();
        } else {
            // Does nothing when the wrapper has no location display.
            if (customLdm.getLdm() == null) {
                return;
            } else if (gpsMode == MapActivity.GPSMode.INATIVO) {
                forceGPS(true);
            } else {
                forceGPS(false);
            }
        }
    }

    /**
     * The confirm button is styled before prepareSpatialValidateToSelect, which may make it
     * visible. The tap listener from setListeners is what feeds preSelectedItem.
     */
    private void prepareSelectMode() {
        currentActionMode = ActionMode.SELECT;
        space.setVisibility(View.VISIBLE);
        prepareActionButtonToSelect();
        setListeners();
        prepareSelectResultTools();
        forceSearchBoxVisibility(false);
        prepareSpatialValidateToSelect();
    }

    /**
     * Tints the check icon emerald green with SRC_ATOP on a white button. A click confirms the
     * current preselected item.
     */
    private void prepareActionButtonToSelect() {
        Drawable d = ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_check);
        int greenColorResource = ResourcesUtil.getColorFromResources(getActivity(), R.color.green_emerald);
        appActionButtonSelectResult.setColorNormal(Color.rgb(255, 255, 255));
        d.setColorFilter(new PorterDuffColorFilter(greenColorResource, PorterDuff.Mode.SRC_ATOP));
        appActionButtonSelectResult.setImageDrawable(d);
        appActionButtonSelectResult.setOnClickListener(v -> checkSelection());
    }

    /**
     * Adds the IDENTIFY tab, a GOTO tab when the caller listed it, and a MINIMIZE tab. Each tab's
     * string tag is what selectTabTool switches on.
     */
    private void prepareSelectResultTools() {
        if (selectResult == null) {
            return;
        }

        TabLayout.Tab tool;
        tool = tools.newTab();
        tool.setTag("IDENTIFY");
        tool.setCustomView(getActivity().getLayoutInflater().inflate(R.layout.custom_tab_identify, null));
        tools.addTab(tool);

        if (GISagriApplication.GISagriLinkParameter.getTools().contains("GOTO")) {
            // When the selection toolbar already has an item whose id is GO_TO's ordinal, this
            // return also skips the MINIMIZE tab and the tab listener below.
            if (selectionToolbar.getMenu().findItem(InTools.GO_TO.ordinal()) != null) {
                return;
            }
            tool = tools.newTab();
            tool.setTag("GOTO");
            tool.setCustomView(getActivity().getLayoutInflater().inflate(R.layout.custom_tab_goto, null));
            tools.addTab(tool);
        }

        tool = tools.newTab();
        tool.setTag("MINIMIZE");
        tool.setCustomView(getActivity().getLayoutInflater().inflate(R.layout.custom_tab_minimize, null));
        tools.addTab(tool);

        tools.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTabTool((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectTabTool((String) tab.getTag());
            }
        });
    }

    /**
     * Tags that match no case are ignored.
     */
    private void selectTabTool(String identifyAction) {
        switch (identifyAction) {
            case "IDENTIFY":
                identifyAction();
                break;
            case "MINIMIZE":
                // Clears the highlight and hides the result panel, and hiding the panel brings the
                // GPS button back.
                primaryLayer.clearSelection();
                showHideSelectResult(false);
                break;
            case "GOTO":
                routeAction();
                break;
        }
    }

    private void changeSelectText(String title, String description) {
        // Needs the fragment view to exist, because both text views are looked up through
        // getView().
        TextView tvTitle = getView().findViewById(R.id.bs_gisagri_link_tit);
        TextView tvDescription = getView().findViewById(R.id.bs_gisagri_link_dsc);
        tvTitle.setText(title);
        tvDescription.setText(description);
    }

    /**
     * The GPS button is always in the opposite state from the panel. Showing the panel also hides
     * the generic info and rechecks spatial validation, so the confirm button matches the new
     * feature.
     */
    private void showHideSelectResult(boolean show) {
        showHideGPSButton(!show);
        selectResult.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            if (genericInfo != null)
                genericInfo.setVisibility(View.GONE);
            checkIntersectSelectionSpatialValidation();
        }
    }

    private void showHideGPSButton(boolean show) {
        if (gpsButton == null) {
            return;
        }
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void checkIntersectSelectionSpatialValidation() {
        // Returns only when validation is off and no location listener was added; setInfo, the
        // only place that adds one, is reached only when validation is on.
        if (!isSelectWithSpatialValidation() && !customLdm.isListenerAdicionado()) {
            return;
        }
        // The button is hidden while no GPS fix has produced a buffer yet, and also when the
        // buffer misses the feature geometry; a non-null buffer needs preSelectedItem to be set.
        if (customLdm.getGeometryWithBuffer() != null && GeometryEngine.intersects(customLdm.getGeometryWithBuffer(), (preSelectedItem.getFeature().getGeometry()))) {
            appActionButtonSelectResult.setVisibility(View.VISIBLE);
        } else {
            appActionButtonSelectResult.setVisibility(View.GONE);
        }
    }

    private void prepareSpatialValidateToSelect() {
        if (isSelectWithSpatialValidation()) {
            // The tolerance becomes the buffer distance in the location listener, and the return
            // field names the attribute collected from intersecting features.
            int tolerance = GISagriApplication.GISagriLinkParameter.getSelect_option().getSpatial_validation_tolerance();
            String field = GISagriApplication.GISagriLinkParameter.getSelect_option().getReturn_field();
            customLdm.setInfo(tolerance, field);
            // setInfo already registers this listener on the wrapped display; it is registered
            // here on the map view's location display too.
            mapView.getLocationDisplay().addLocationChangedListener(customLdm.getLocationChangedListener());
        } else {
            // Without validation the confirm button is always available once a feature is chosen.
            appActionButtonSelectResult.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSelectWithSpatialValidation() {
        // Validation is on only in SELECT mode with the flag S. Any exception, for example a
        // missing select option, counts as off.
        try {
            if (currentActionMode != ActionMode.SELECT) {
                return false;
            } else {
                return ("S".equals(GISagriApplication.GISagriLinkParameter.getSelect_option().getSpatial_validation()));
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void checkSelection() {
        // Appends even when preSelectedItem is null.
        selectedItems.add(preSelectedItem);

        // The call finishes only when the list holds exactly one item, so the first confirmation
        // returns a one-element list of return values.
        if (1 == selectedItems.size()) {
            List<Object> response = new LinkedList<>();
            for (SelectedItem si : selectedItems) {
                response.add(si.getValue());
            }
            finishExternalCall(true, "OK", response);
        }
    }

    private void routeAction() {
        // The dialog is dismissed in finally. So are the result panel on an early return and after
        // an alert for missing route files or a missing standard license.
        ProgressDialog dlgLoading = ProgressDialog.show(getContext(), getString(R.string.title_gisagri_link_dlg_route), getString(R.string.msg_gisagri_link_dlg_route_solve), false);
        try {
            dlgLoading.show();

            // With nothing preselected this returns, but the finally block still runs.
            if (preSelectedItem == null) {
                return;
            } else if (!RouteTool.existsRouteFiles()) {
                throw new Exception(getString(R.string.routes_tools_indps));
            } else if (!EsriLoginActivity.STANDARD_LICENSE.equals(PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"))) {
                throw new Exception(getString(R.string.routes_tools_license_not_found));
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "routeAction", e);
            DialogUtils.showAlertDialog(getContext(), getString(R.string.tool_go_to), e.getMessage());
        } finally {
            dlgLoading.dismiss();
            showHideSelectResult(false);
        }
    }

    private void calculateRoute(Point startPoint, Point endPoint) {
        // Hides the generic info panel and reports through a snackbar the route-not-found message.
        if (genericInfo != null)
            genericInfo.setVisibility(View.GONE);
        Snackbar.make(mapView, getString(R.string.tool_go_to_msg_route_not_found), Snackbar.LENGTH_LONG).show();
    }

    private void showRouteResult(RouteResult routeResult) {
    }

    private View.OnClickListener fabNavigationOnClick(Route route) {
        // The returned listener hides the GPS button and the navigation button only when
        // insideRouteTool is set.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (insideRouteTool != null) {
                    showHideGPSButton(false);
                    fabNavigation.setVisibility(View.GONE);
                }
            }
        };
    }

    private void identifyAction() {
        // Identify needs a feature already picked by a tap or by the preselected parcel.
        if (preSelectedItem == null) {
            Toast.makeText(getContext(), getString(R.string.msg_error_gisagri_map_identify), Toast.LENGTH_LONG).show();
            return;
        }

        (new AsyncTask<Void, Integer, Void>() {
            List<IdentifyAttributeValue> identifyValues;
            // A separate dialog from the fragment's shared progressDialog, so the identify does
            // not close the one used for taps and drawing.
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(getContext(), getString(R.string.title_gisagri_link_identify), getString(R.string.msg_gisagri_link_identify_loading), false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Converts the feature's attribute map into display rows, using the primary
                // layer's table for field information, off the main thread.
                identifyValues = IdentifyTool.convertHashMap2IdentifyArray(preSelectedItem.getFeature().getAttributes(), primaryLayer.getFeatureTable());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();

                // Runs on the main thread after the conversion and lists the rows in a generic
                // list dialog.
                DialogUtils.showDialogGenericList(getActivity(), getString(R.string.title_gisagri_link_identify), new IdentifyToolResultAdapter(identifyValues));
            }
        }).execute(new Void[]{null});
    }

    private void prepareViewMode() {
        // View mode adds no tap listener, so taps only move the map and nothing can be selected or
        // returned.
        currentActionMode = ActionMode.VIEW;
        space.setVisibility(View.GONE);
    }

    private void setListeners() {
        // Replaces the map view's touch listener. Because the new one extends
        // DefaultMapViewOnTouchListener, pan and zoom gestures keep working and only single taps
        // add identify.
        mapView.setOnTouchListener(new IdentifyFeatureLayerTouchListener(getContext(), mapView));
        mapView.addDrawStatusChangedListener(drawStatusListener);
    }

    public void applySymbology(Layer layer, Symbology symbology) {
    }

    private void loadingLayersSettings() {
        // The dialog text changes between the two filters through the handler below. Once done,
        // onPostExecute closes it, colours the toolbar and turns GPS on.
        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.title_gisagri_link_dlg_back_confirm), getString(R.string.msg_gisagri_link_loading_map), false);
        LayerList layers = mapView.getMap().getOperationalLayers();

        // Created on the main thread, so messages sent from doInBackground update the dialog
        // there.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String text = (String) msg.obj;
                progressDialog.setMessage(text);
            }
        };

        (new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    for (Layer layer : layers) {
                        // Stops scanning once both layers have been found; layers that are not
                        // feature layers are skipped.
                        if (primaryLayer != null && additionalLayer != null) {
                            break;
                        }
                        if (!(layer instanceof FeatureLayer)) continue;
                        if (layer.getName().equals(applicationConfig.getNmMainLayer())) {
                            primaryLayer = (FeatureLayer) layer;
                        } else if (layer.getName().equals(applicationConfig.getNmExtraLayer())) {
                            additionalLayer = (FeatureLayer) layer;
                        }
                    }
                    // Both layers are required; the empty-message exception ends the call with
                    // ERROR and an empty message.
                    if (primaryLayer == null || additionalLayer == null)
                        throw new Exception("");

                    // The additional layer is filtered before the primary one.
                    applyAdditionalLayerFilter();
                    Message msg = new Message();
                    msg.obj = getString(R.string.msg_gisagri_link_loading_map_filter);
                    mHandler.sendMessage(msg);
                    applyPrimaryLayerFilter();
                } catch (Exception e) {
                    ExceptionManager.writeLog(this.getClass().getName(), "loadingLayersSettings > doInBackground", e);
                    finishExternalCall(false, "ERROR", e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                colorizeToolbar(toolbar);
                forceGPS(true);
            }
        }).execute(new Void[]{null});
    }

    private void applyAdditionalLayerFilter() throws Exception {
        // Visibility comes from the S flag, and a non-null where clause becomes the layer's
        // definition expression. Errors are logged and rethrown so the background task ends the
        // call.
        try {
            if (additionalLayer == null) {
                return;
            }
            ConfigExtraLayer config = GISagriApplication.GISagriLinkParameter.getAdditional_layer();
            additionalLayer.setVisible("S".equals(config.getVisible()));
            if (config.getWhere_clause() != null) {
                additionalLayer.setDefinitionExpression(config.getWhere_clause());
                if ("S".equals(config.getSpatial_filter())) {
                    prepareSpatialFilter(config.getWhere_clause());
                }
            }
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "applyAdditionalLayerFilter", e);
            throw e;
        }
    }

    private void prepareSpatialFilter(String where_clause) throws Exception {
        // Builds intersect query parameters in the map view's spatial reference, logging and
        // rethrowing any failure.
        try {
            QueryParameters queryParam = new QueryParameters();
            queryParam.setOutSpatialReference(mapView.getSpatialReference());
            queryParam.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
            queryParam.setReturnGeometry(true);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "prepareSpatialFilter", e);
            throw e;
        }
    }

    private void applyPrimaryLayerFilter() throws Exception {
        // Returns before any other step unless the caller marked the primary layer visible with S,
        // leaving the layer's visibility as it was.
        try {
            if (primaryLayer == null) {
                return;
            }
            ConfigLayer config = GISagriApplication.GISagriLinkParameter.getPrimary_layer();
            if (!"S".equals(config.getVisible())) {
                return;
            }
            applySymbology(primaryLayer, config.getSymbology());
            // The overlays go on the map here, so the GPS buffer graphics appear only when the
            // primary layer is configured as visible.
            addBaseAuxGraphicLayer();
            if (spatialGeometryFilter != null) {
                applyPrimaryLayerSpatialFilter(config.getWhere_clause());
                return;
            } else {
                if (config.getWhere_clause() != null) {
                    primaryLayer.setDefinitionExpression(config.getWhere_clause());
                    // The preselected parcel value is used as a where clause that finds the parcel
                    // in the table.
                    if (config.getCdParcelaSelecionada() != null) {

                        QueryParameters query = new QueryParameters();
                        query.setWhereClause(config.getCdParcelaSelecionada());

                        // get() blocks until the extent query ends, which is acceptable because
                        // this runs inside doInBackground.
                        Envelope envelope = primaryLayer.getFeatureTable().queryExtentAsync(query).get();
                        // Centres on the parcel at scale 10000. The armed draw listener then
                        // identifies at the envelope centre once drawing completes, as if the user
                        // had tapped there.
                        mapView.setViewpointCenterAsync(envelope.getCenter(), 10000);
                        drawStatusListener.setParcelaLoationEnvelope(envelope);
                        drawStatusListener.fromSelectedParcel = true;
                    }
                }
            }
            // Reached only in the where-clause branch; the spatial branch makes the layer visible
            // inside applyPrimaryLayerSpatialFilter.
            primaryLayer.setVisible(true);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "applyPrimaryLayerFilter", e);
            throw e;
        }
    }

    /**
     * Adds both overlays to the map view, so the buffer graphics drawn in them are shown.
     */
    private void addBaseAuxGraphicLayer() {
        mapView.getGraphicsOverlays().add(extraGraphicLayerBelowPrimary);
        mapView.getGraphicsOverlays().add(extraGraphicLayerAbovePrimary);
    }

    private void applyPrimaryLayerSpatialFilter(String where_clause) throws Exception {
        // Builds intersect parameters with the filter geometry in the map's spatial reference,
        // then shows the primary layer.
        if (spatialGeometryFilter == null) {
            return;
        }
        try {
            QueryParameters queryParam = new QueryParameters();

            queryParam.setOutSpatialReference(mapView.getSpatialReference());
            queryParam.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
            queryParam.setReturnGeometry(true);
            queryParam.setGeometry(spatialGeometryFilter);
            primaryLayer.setVisible(true);
        } catch (Exception e) {
            ExceptionManager.writeLog(this.getClass().getName(), "applyPrimaryLayerSpatialFilter", e);
            throw e;
        }
    }

    /**
     * Hides the current select result and identifies the feature of the primary layer
     * under the point tapped on the map view.
     */
    private class IdentifyFeatureLayerTouchListener extends DefaultMapViewOnTouchListener {
        private FeatureLayer layer = null;

        public IdentifyFeatureLayerTouchListener(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Hiding the panel and clearing the selection first means that a tap on empty ground
            // leaves nothing highlighted.
            showHideSelectResult(false);
            // screen point of the tap
            android.graphics.Point screenPoint = new android.graphics.Point((int) e.getX(), (int) e.getY());
            primaryLayer.clearSelection();

            identifySelection(screenPoint);
            // Returning true consumes the single tap.
            return true;
        }
    }

    /**
     * Finds the first feature of the primary layer within 10 dp of the screen point, with at most
     * 25 results and no popups only, then selects it, fills the result panel and zooms to it. Only
     * one feature is ever handled, because the loop stops at the first Feature. The get() call
     * blocks the calling thread until the identify finishes. Interruption or failure is logged and
     * told to the user, and the progress dialog is dismissed either way.
     */
    void identifySelection(android.graphics.Point screenPoint) {
        progressDialog.show();
        try {
            IdentifyLayerResult geoResult = mapView.identifyLayerAsync(primaryLayer, screenPoint, 10, false, 25).get();
            FeatureLayer fl = null;
            // When the result's layer content is not a FeatureLayer, fl stays null and no feature
            // is handled.
            if (geoResult.getLayerContent() instanceof FeatureLayer) {
                fl = (FeatureLayer) geoResult.getLayerContent();
            }
            for (GeoElement e : geoResult.getElements()) {
                if (!(e instanceof Feature))
                    continue;
                Feature feature = (Feature) e;
                if (fl != null) {
                    // The value of the return field becomes both the item's value and the fallback
                    // text for the label.
                    String field = GISagriApplication.GISagriLinkParameter.getSelect_option().getReturn_field();
                    Object valueField = feature.getAttributes().get(field);
                    String label = GISagriApplication.GISagriLinkParameter.getSelect_option().getLabel();

                    // With no label template, the label is the return value's text, or an empty
                    // string when it is null.
                    if (TextUtils.isEmpty(label)) {
                        label = Objects.toString(valueField, "");
                    } else {
                        // Replaces each {name} token with that attribute; a null or missing
                        // attribute falls back to the return value. For example, "Lot {CD} {NM}"
                        // with CD=12, NM null and return value 12 becomes "Lot 12 12".
                        Pattern pattern = Pattern.compile("(\\{(\\w+)\\})+");
                        Matcher matcher = pattern.matcher(label);
                        while (matcher.find()) {
                            String coluna = matcher.group(2);
                            if (feature.getAttributes().get(coluna) != null) {
                                Object valorAtributo = feature.getAttributes().get(coluna);
                                label = label.replace("{" + coluna + "}", valorAtributo.toString());
                            } else {
                                label = label.replace("{" + coluna + "}", Objects.toString(valueField, ""));
                            }
                        }
                    }
                    // Highlights the feature on its layer before the panel shows.
                    fl.selectFeature(feature);
                    String finalLabel = label;
                    // runOnUiThread runs the block at once on the main thread and otherwise queues
                    // it. preSelectedItem is set before the panel shows because the validation
                    // check reads it.
                    getActivity().runOnUiThread(() -> {
                        changeSelectText(finalLabel, "");
                        preSelectedItem = new SelectedItem(feature, valueField);
                        showHideSelectResult(true);
                        // Zooms to the identified feature's extent.
                        mapView.setViewpoint(new Viewpoint(e.getGeometry().getExtent()));
                    });
                    break;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            ExceptionManager.writeLog(this.getClass().getName(), "identifySelection", e);
            Toast.makeText(getContext(), getString(R.string.msg_error_gisagri_map_identify), Toast.LENGTH_LONG).show();
        } finally {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A MapActivity host is told about this tool through initTool.
        if (context instanceof MapActivity) {
            MapActivity mapActivity = (MapActivity) context;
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.external_map, menu);

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.findItem(R.id.action_external_map_help);

        if (menuItem == null) return;
        // Hides the help item when the display title is null.
        if (GISagriApplication.GISagriLinkParameter.getDisplay().getTitle() == null)
            menuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_external_map_search:
                toggleSearchBox();
                return true;
            case R.id.action_external_map_help:
                showApplicationHelp();
                return true;
            // Closes with whatever dataToReturn holds, which is null unless an external result was
            // already built.
            case R.id.action_external_map_close:
                finishTool();
                return true;
            case android.R.id.home:
                mapActivity.menuToogle();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finishTool();
    }

    /**
     * Allow some other classes communicate with this fragment
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Wraps the activity's LocationDisplay together with the buffer state. Its listener refreshes
     * the current point, the buffer polygon, the buffer graphic and the confirm button on every
     * location update.
     */
    private class CustomLocationDisplay {
        private LocationDisplay ldm;
        private LocationDisplay.LocationChangedListener locationChangedListener;
        private Point currentLocation;
        private Polygon geometryWithBuffer;
        private int bufferValidation;
        private String fieldToSelect;
        private boolean initialZoom = false;
        /**
         * Set to true by setInfo; checkIntersectSelectionSpatialValidation reads it.
         */
        boolean listenerAdicionado = false;
        /**
         * WKID 102100 is Web Mercator and 4326 is WGS 84; only the WGS 84 reference is used for
         * projecting.
         */
        final SpatialReference SR_WEB_MERCARTOR = SpatialReference.create(102100);
        final SpatialReference SR_EPSG = SpatialReference.create(4326);


        public CustomLocationDisplay(LocationDisplay ldm) {
            this.ldm = ldm;
            this.locationChangedListener = new LocationListener();
        }

        /**
         * Stores the tolerance and the return field, then registers the listener on the wrapped
         * display.
         */
        public void setInfo(int bufferValidation, String fieldToSelect) {
            this.bufferValidation = bufferValidation;
            this.fieldToSelect = fieldToSelect;
            this.ldm.addLocationChangedListener(locationChangedListener);
            this.listenerAdicionado = true;
        }

        public int getBufferValidation() {
            return this.bufferValidation;
        }

        public String getFieldToSelect() {
            return this.fieldToSelect;
        }

        public Point getCurrentLocation() {
            return this.currentLocation;
        }

        public LocationDisplay getLdm() {
            return ldm;
        }

        public boolean isInitialZoom() {
            return initialZoom;
        }

        public boolean isListenerAdicionado() {
            return listenerAdicionado;
        }

        public Polygon getGeometryWithBuffer() {
            return geometryWithBuffer;
        }

        public SpatialReference getSR_WEB_MERCARTOR() {
            return SR_WEB_MERCARTOR;
        }

        public SpatialReference getSR_EPSG() {
            return SR_EPSG;
        }

        public LocationDisplay.LocationChangedListener getLocationChangedListener() {
            return locationChangedListener;
        }

        private class LocationListener implements LocationDisplay.LocationChangedListener {

            @Override
            public void onLocationChanged(LocationDisplay.LocationChangedEvent locationChangedEvent) {
                // Events without a location are ignored, leaving the last buffer in place.
                if (locationChangedEvent.getLocation() == null)
                    return;
                Point point = (Point) GeometryEngine.project(locationChangedEvent.getLocation().getPosition(), SR_EPSG);
                currentLocation = point;
                // GeometryEngine.buffer works in the units of the point's spatial reference, which
                // after projection is WGS 84 degrees.
                geometryWithBuffer = GeometryEngine.buffer(currentLocation, bufferValidation);
                SimpleFillSymbol fillSymbolIn = new SimpleFillSymbol(
                        SimpleFillSymbol.Style.SOLID,
                        Constants.COLOR_SPATIAL_BUFFER_VALIDATE_IN_TRANSP,
                        new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Constants.COLOR_SPATIAL_BUFFER_VALIDATE_IN, 2));
                SimpleFillSymbol fillSymbolOut = new SimpleFillSymbol(
                        SimpleFillSymbol.Style.SOLID,
                        Constants.COLOR_SPATIAL_BUFFER_VALIDATE_OUT_TRANSP,
                        new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Constants.COLOR_SPATIAL_BUFFER_VALIDATE_OUT, 2));

                // On the first fix only, the view moves to the extent of a buffer twice the
                // tolerance, so the validation circle and its surroundings are in view.
                if (!initialZoom) {
                    Polygon newGeometryWithBuffer = GeometryEngine.buffer(currentLocation, bufferValidation * 2);
                    mapView.setViewpointAsync(new Viewpoint(newGeometryWithBuffer.getExtent(), bufferValidation * 2));
                    initialZoom = true;
                }

                // The query runs to completion on each update; any intersecting primary feature
                // draws the buffer with the in symbol, and none draws it with the out symbol.
                intersectedItem = checkIntersectToSelect(geometryWithBuffer);
                // Removes the previous buffer graphic before adding the new one, so only one
                // buffer is shown.
                clearGraphics();
                if (intersectedItem != null && intersectedItem.size() > 0) {
                    extraGraphicLayerBelowPrimary.getGraphics().add(new Graphic(geometryWithBuffer, fillSymbolIn));
                } else {
                    extraGraphicLayerBelowPrimary.getGraphics().add(new Graphic(geometryWithBuffer, fillSymbolOut));
                }
                // Records where the new graphic sits; with only the buffer in the overlay, the
                // index is 0.
                spatialValidateSelectGraphicId = extraGraphicLayerBelowPrimary.getGraphics().size() - 1;
                // The confirm button is reconsidered only while the result panel is open;
                // otherwise it is hidden.
                if ((selectResult.getVisibility() == View.VISIBLE)) {
                    checkIntersectSelectionSpatialValidation();
                } else {
                    appActionButtonSelectResult.setVisibility(View.GONE);
                }
            }

            private List<Object> checkIntersectToSelect(Polygon geometry) {
                // Returns null when the primary layer is not loaded yet or the query throws.
                try {
                    if (primaryLayer == null)
                        return null;
                    List<Object> response = new LinkedList<>();

                    QueryParameters query = new QueryParameters();
                    query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                    query.setGeometry(geometry);
                    query.setReturnGeometry(true);

                    // get() blocks the listener's thread until the table query completes.
                    FeatureQueryResult queryResult = primaryLayer.getFeatureTable().queryFeaturesAsync(query).get();
                    for (Object obj : queryResult) {
                        if (!(obj instanceof Feature))
                            continue;
                        Feature ft = (Feature) obj;
                        // Collects the return-field value of each intersecting feature, null
                        // values included.
                        response.add(ft.getAttributes().get(fieldToSelect));
                    }
                    return response;
                } catch (Exception e) {
                    return null;
                }
            }

            public void clearGraphics() {
                // A -1 index means no buffer graphic exists yet, so nothing is removed.
                if (extraGraphicLayerBelowPrimary != null) {
                    if (spatialValidateSelectGraphicId >= 0) {
                        extraGraphicLayerBelowPrimary.getGraphics().remove(spatialValidateSelectGraphicId);
                    }
                }
            }
        }
    }

    /**
     * Keeps the tolerance and return field given at construction, next to current location and
     * buffer fields exposed by getters.
     */
    private class SelectLocationListener implements LocationDisplay.LocationChangedListener {
        private Point currentLocation;
        private Polygon geometryWithBuffer;
        private int bufferValidation;
        private String fieldToSelect;
        private boolean initialZoom = false;
        final SpatialReference SR_WEB_MERCARTOR = SpatialReference.create(102100);
        final SpatialReference SR_EPSG = SpatialReference.create(4326);


        public SelectLocationListener(int bufferValidation, String fieldToSelect) {
            this.bufferValidation = bufferValidation;
            this.fieldToSelect = fieldToSelect;
        }

        public Point getCurrentLocation() {
            return currentLocation;
        }

        public Polygon getLocationWithBuffer() {
            return geometryWithBuffer;
        }

        public void onLocationChanged(Location location) {

        }

        @Override
        public void onLocationChanged(LocationDisplay.LocationChangedEvent locationChangedEvent) {
        }

        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        public void onProviderEnabled(String s) {

        }

        public void onProviderDisabled(String s) {

        }

        private List<Object> checkIntersectToSelect(Polygon geometry) {
            try {
                if (primaryLayer == null)
                    return null;
                List<Object> response = new LinkedList<>();

                QueryParameters query = new QueryParameters();
                query.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
                query.setGeometry(geometry);
                query.setReturnGeometry(true);
                return response;
            } catch (Exception e) {
                return null;
            }
        }

        public void clearGraphics() {
            if (extraGraphicLayerBelowPrimary != null) {
                int pos = spatialValidateSelectGraphicId;
            }
        }
    }


    /**
     * Used only when a parcel was preselected by the caller. On the first COMPLETED draw after the
     * map was centred on that parcel, it runs the same identify as a tap at the parcel's centre.
     * Any other event dismisses the progress dialog, and removes this listener once that identify
     * has run, so the automatic identify happens at most once.
     */
    private class DrawStatusListener implements DrawStatusChangedListener {
        /**
         * Envelope of the parcel preselected by the caller, stored by applyPrimaryLayerFilter.
         */
        private Envelope parcelaLoationEnvelope;
        private boolean alreadyLoaded = false;
        /**
         * Set to true directly by applyPrimaryLayerFilter; while false, each event only dismisses
         * the dialog.
         */
        private boolean fromSelectedParcel = false;

        @Override
        public void drawStatusChanged(DrawStatusChangedEvent drawStatusChangedEvent) {
            if (
                    drawStatusChangedEvent.getDrawStatus().equals(DrawStatus.COMPLETED)
                    && !alreadyLoaded
                    && fromSelectedParcel) {
                progressDialog.dismiss();
                alreadyLoaded = true;
                // Converts the envelope centre to a screen point, which is valid only after the
                // map has drawn at the new viewpoint.
                android.graphics.Point myPoint = mapView.locationToScreen(parcelaLoationEnvelope.getCenter());
                identifySelection(myPoint);
            } else {
                progressDialog.dismiss();
                if (alreadyLoaded)
                    mapView.removeDrawStatusChangedListener(this);
            }

        }

        public void setParcelaLoationEnvelope(Envelope parcelaLoationEnvelope) {
            this.parcelaLoationEnvelope = parcelaLoationEnvelope;
        }
    }


    /**
     * VIEW only displays the map; SELECT enables tap selection and returning a value.
     */
    enum ActionMode {
        VIEW, SELECT
    }

    enum InTools {
        GO_TO;

        /**
         * Maps 0 to GO_TO and every other value to null; GO_TO's ordinal also serves as a menu
         * item id in prepareSelectResultTools.
         */
        public static InTools getAction(int value) {
            switch (value) {
                case 0:
                    return GO_TO;
            }

            return null;
        }
    }

    /**
     * Pairs an identified feature with its return-field value; only the value goes into the result
     * list sent back to the caller.
     */
    class SelectedItem {
        private Feature feature;
        private Object value;

        SelectedItem(Feature feature, Object value) {
            this.feature = feature;
            this.value = value;
        }

        public Feature getFeature() {
            return feature;
        }

        public void setFeature(Feature feature) {
            this.feature = feature;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
