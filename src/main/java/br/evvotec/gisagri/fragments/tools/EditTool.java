/*
 * Runs the map editing tool as a fragment that lets the user create, change, delete and attach
 * files to features of an editable group. On creation it reads the groups downloaded for the
 * logged user from the local database and opens the chosen group's geodatabase. Each matching
 * spatial table becomes a FeatureLayer that is added to the map and wrapped in an EditFeature. The
 * user either picks a layer and template to draw a new feature or taps an existing one, then
 * sketches its geometry with a shared SketchEditor and fills in attributes through
 * EditAttributeAdapter. Saving writes the result to the geodatabase table. The fields
 * currentFeature, currentGDBFeatureTable, selectedFeature, isFeatureUpdating and
 * editAttributeAdapter are set when an edit starts and cleared by stopEditing.
 */
package br.evvotec.gisagri.fragments.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.EditAttachAdapter;
import br.evvotec.gisagri.adapters.listview.EditAttributeAdapter;
import br.evvotec.gisagri.adapters.listview.LegendAdapter;
import br.evvotec.gisagri.components.CustomNumberPicker;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.utils.EditFeaturesDialogFragment;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.AreaUnitEnum;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.AreaUnitTipoEnum;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.GeometryMetrics;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.LinearUnitEnum;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.LinearUnitTipoEnum;
import br.evvotec.gisagri.fragments.utils.GeometryMetrics.TipoDeMedidaEnum;
import br.evvotec.gisagri.interfaces.TypeChangedListener;
import br.evvotec.gisagri.models.FeatureEdicao;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ArcGISSDKWorkAround;
import br.evvotec.gisagri.utils.AttributeItem;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FeatureLayerUtils;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.SharedPrefsEditaveisUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeature;
import com.esri.arcgisruntime.data.Attachment;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTemplate;
import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.AreaUnitId;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Multipart;
import com.esri.arcgisruntime.geometry.Multipoint;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.LayerList;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.LocationDisplay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.SketchCreationMode;
import com.esri.arcgisruntime.mapping.view.SketchEditor;
import com.esri.arcgisruntime.mapping.view.SketchGeometryChangedListener;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Fragment tool that the activity registers in onAttach, configures from its arguments in onCreate
 * and wires to the map in onCreateView. finishEditTool undoes that wiring. The map view, its
 * location display and its touch listener are borrowed from MapActivity and must be handed back
 * when the tool closes.
 */
public class EditTool extends FragmentTool {

    private MapActivity activity;
    private Chip chipEditCoordinates;
    private Chip chipZ, chipP;

    private LocationDisplay ldm;
    private MapView mapView;
    private Toolbar mainToolbar;
    /**
     * The map's touch listener from before this tool replaced it. finishEditTool puts it back so
     * the map regains its normal tap behaviour.
     */
    private View.OnTouchListener defaultOnSingleTapListener;
    private AlertDialog dialog;
    private GISagriMap map;
    private EditAttributeAdapter editAttributeAdapter;
    private EditAttachAdapter editAttachAdapter;
    /**
     * Layer of the edit in progress, or null when nothing is being edited. The tap listener only
     * searches for features while it is null, and the sketch listener, attribute dialog and save
     * all read its table.
     */
    private FeatureLayer currentFeature;
    private FeatureTemplate currentFeatureTemplate;
    /**
     * Geodatabase table of the edited layer. Its attachment support decides whether the attach
     * menu item appears, and updates and deletes go through it.
     */
    private GeodatabaseFeatureTable currentGDBFeatureTable;
    private GraphicsOverlay toolGraphicsLayer, intersectionsLayer;
    /**
     * Feature being edited: a new one created from the chosen template, or the existing one the
     * user tapped. It is non-null exactly while an edit is open, which makes back ask for
     * confirmation.
     */
    private ArcGISFeature selectedFeature;
    private List<FeatureLayer> editLayers;
    /**
     * One entry per map layer of the current group, filled by addFeatureLayersToEdit. It stays
     * null until a geodatabase has loaded with a feature list, so readers check for null before
     * use.
     */
    private List<EditFeature> featuresToEdit;
    private List<GrupoEdicao> grupos;
    private GrupoEdicao grupoEdicao;
    /**
     * Group code requested when the tool opened. It is replaced by the chosen group's code when
     * the user switches groups.
     */
    private Long cdGrupoParam;
    private Toolbar editToolbar;
    /**
     * True when the edit works on an existing tapped feature and false when it creates a new one.
     * It decides update versus add in save, whether delete touches the geodatabase, and whether
     * the delete menu item is shown.
     */
    private boolean isFeatureUpdating = false;
    /**
     * URI of the image to attach. For the camera it is set before the capture intent starts so
     * onActivityResult can find the file; for the gallery it is replaced by the returned URI.
     */
    private Uri fotoUri;
    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell a camera
     * capture from a gallery pick.
     */
    private final int CAMERA = 0;
    private final int FROM_FOLDER = 1;
    private FloatingActionButton fabNewFeature, fabCloseFeature, fabSaveFeature;
    /**
     * The single sketch editor installed on the map view. Every drawing, undo, clear, GPS point
     * and validity check goes through it.
     */
    private final SketchEditor sketchLayer = new SketchEditor();
    /**
     * Attribute name that save fills with the logged user, but only when the feature already has
     * that attribute.
     */
    private final String gisagriUserKey = "GISAGRI_USER";
    private LinearLayout linearLayoutChipsCoordinates;

    /**
     * Shows the latest fix on the coordinate chips. Z and P are only rewritten when positive, so a
     * fix without them keeps the previous text. Any failure is only logged, so a bad fix never
     * breaks editing.
     */
    private final LocationDisplay.LocationChangedListener locationListener = new LocationDisplay.LocationChangedListener() {
        @Override
        public void onLocationChanged(LocationDisplay.LocationChangedEvent locationChangedEvent) {

            try {
                double accuracy = locationChangedEvent.getLocation().getVerticalAccuracy();

                double coordX = locationChangedEvent.getLocation().getPosition().getX();
                double coordY = locationChangedEvent.getLocation().getPosition().getY();
                double coordZ = locationChangedEvent.getLocation().getPosition().getZ();
                double coordP = locationChangedEvent.getLocation().getVerticalAccuracy();

                // X and Y are printed at full double precision. Z and P go through String.format
                // with the default locale, so 12.3456 becomes "Z: 12.35m", or uses a comma where
                // the locale does.
                String editCoordinates = "X: " + String.valueOf(coordX) + " | Y: " + String.valueOf(coordY);
                chipEditCoordinates.setText(editCoordinates);

                if(coordZ > 0){
                    String coord = "Z: " + String.format("%.2f", coordZ) + "m";
                    chipZ.setText(coord);
                }

                if(coordP > 0){
                    String coord = "P: " + String.format("%.2f", coordP) + "m";
                    chipP.setText(coord);
                }

                // Called on every fix. The helper only touches the views when the container's
                // visibility actually changes.
                setChipEditCoordinatesVisibility(true);

            }catch (Exception e){
                Log.d("ERRO", "EditTool - onLocationChanged e:"+e.toString()+" - "+e.getMessage());
            }
        }
    };

    /**
     * Runs on every sketch change. For lines and polygons it recomputes the measurement text, then
     * shows toolbar actions according to the sketch state. Attributes and check need a valid
     * sketch, undo and clear need undo history, delete needs an existing feature, and attach also
     * needs a table with attachments.
     */
    private final SketchGeometryChangedListener sketchGeometryChangedListener = event -> {
        if (currentFeature.getFeatureTable().getGeometryType() == GeometryType.POLYLINE ||
                currentFeature.getFeatureTable().getGeometryType() == GeometryType.POLYGON) {
            Geometry geometry = event.getGeometry();
            try {
                // Measurement errors are ignored, so the text keeps its last value instead of
                // failing the edit.
                this.textViewMedida.setText(this.geometryMetrics.getMetrics(geometry));
            } catch (Exception e) {

            }
        }

        if (editToolbar != null) {
            // Items are looked up by EditActions ordinal because createMenuOptions used the
            // ordinal as each item's id.
            editToolbar.getMenu().findItem(EditActions.MENU_ATTR.ordinal()).setVisible(sketchLayer.isSketchValid());
            editToolbar.getMenu().findItem(EditActions.MENU_DELETE.ordinal()).setVisible(isFeatureUpdating);
            editToolbar.getMenu().findItem(EditActions.MENU_UNDO.ordinal()).setVisible(sketchLayer.canUndo());
            editToolbar.getMenu().findItem(EditActions.MENU_CLEAR.ordinal()).setVisible(sketchLayer.canUndo());
            editToolbar.getMenu().findItem(EditActions.MENU_CHECK.ordinal()).setVisible(sketchLayer.isSketchValid());
            editToolbar.getMenu().findItem(EditActions.MENU_ATTACH.ordinal()).setVisible(sketchLayer.isSketchValid() && currentGDBFeatureTable.hasAttachments());
        }
    };


    /**
     * Bundle key for the serialized map. The map's extent bounds where features may be drawn and
     * saved.
     */
    private static final String PARAM_MAP = "PARAM_MAP";

    /**
     * Builds the fragment with its arguments. The group code is stored only when given, so a null
     * code leaves the key absent.
     */
    public static EditTool newInstance(GISagriMap gisagriMap, Long cdGrupo) {
        EditTool tool = new EditTool();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MAP, gisagriMap);

        if (cdGrupo != null)
            args.putLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE, cdGrupo);

        tool.setArguments(args);

        return tool;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLong returns 0 when the key is absent, so cdGrupoParam is 0 rather than null here.
        // loadingEditFeatures treats 0 as "no group requested" and falls back to the first group.
        if (getArguments() != null) {
            map = (GISagriMap) getArguments().getSerializable(PARAM_MAP);
            cdGrupoParam = getArguments().getLong(MapActivity.PARAM_CD_EDITAVEL_EDIT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Setup order matters here. The touch listener is swapped before any feature can be
        // tapped, overlays exist before the extent is drawn, and the floating buttons are found
        // before loadingEditFeatures shows one of them.
        View rootView = inflater.inflate(R.layout.fragment_edit_tool, container, false);
        setHasOptionsMenu(true);
        activity = (MapActivity) getActivity();
        editToolbar = (Toolbar) rootView.findViewById(R.id.edit_actions);
        mainToolbar = rootView.findViewById(R.id.edit_toolbar);
        toolbarGPSAutoMode = (RelativeLayout) rootView.findViewById(R.id.edit_toolbar_gps_auto);
        mapView = activity.getCurrentMapView();
        ldm=mapView.getLocationDisplay();
        ldm.addLocationChangedListener(locationListener);
        editLayers = new ArrayList<>();
        // Salvar o listener para acrescentar/remover ao entrar/sair da ferramenta de edição
        defaultOnSingleTapListener = mapView.getOnTouchListener();
        mapView.setOnTouchListener(new EditCustomMapTouchListener(getContext(), mapView));

        // Metric panel views read by the sketch listener and the units dialog. Tapping the panel
        // opens the dialog that changes units and measurement type.
        linearLayoutMetricas = rootView.findViewById(R.id.linear_layout_metricas);
        textViewMedida = rootView.findViewById(R.id.text_view_medida);
        textViewTipoMedida = rootView.findViewById(R.id.text_view_tipo_medida);
        linearLayoutMetricas.setOnClickListener(linearLayoutMetricasOnClickListener);

        // The tool's own toolbar becomes the action bar, so home and the group menu in
        // onOptionsItemSelected come from it.
        activity.setSupportActionBar(mainToolbar);
        this.chipEditCoordinates = rootView.findViewById(R.id.edit_chip_coordinates);
        this.chipZ = rootView.findViewById(R.id.edit_chip_z);
        this.chipP = rootView.findViewById(R.id.edit_chip_p);
        this.linearLayoutChipsCoordinates = rootView.findViewById(R.id.edit_layout_chips_coordinates);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getString(R.string.tool_edit_title));
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The edit actions are added once, here, with their ids. The sketch listener later depends
        // on every one of them existing.
        if (editToolbar != null)
            createMenuOptions(editToolbar);
        // initLayers must run before showExtentToEdit, which draws into toolGraphicsLayer.
        // loadingEditFeatures must run before it too, because it sets grupoEdicao, which
        // showExtentToEdit requires.
        initLayers();
        initFloatingActionButton(rootView);
        loadingEditFeatures();
        showExtentToEdit();
        createGPSAutoMenuOptions();
        // The listener is attached after the editor is set on the map, so geometry changes from
        // any drawing source update the menu and metrics.
        mapView.setSketchEditor(sketchLayer);
        sketchLayer.addGeometryChangedListener(sketchGeometryChangedListener);

        return rootView;
    }

    /**
     * Shows or hides the coordinate container and its three chips together. Comparing against the
     * container avoids resetting the views on every location fix.
     */
    private void setChipEditCoordinatesVisibility(boolean visible){
        int visibility = visible ? View.VISIBLE : View.GONE;

        if(this.linearLayoutChipsCoordinates.getVisibility() != visibility) {
            this.chipEditCoordinates.setVisibility(visibility);
            this.chipZ.setVisibility(visibility);
            this.chipP.setVisibility(visibility);
            this.linearLayoutChipsCoordinates.setVisibility(visibility);
        }
    }

    /**
     * The group chooser only appears when more than one group is downloaded. With none or one
     * there is nothing to switch to.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_tool, menu);
        super.onCreateOptionsMenu(menu, inflater);

        if (grupos == null || grupos.size() <= 1) {
            menu.findItem(R.id.action_choice_layer).setVisible(false);
        } else {
            menu.findItem(R.id.action_choice_layer).setVisible(true);
        }
    }

    /**
     * Home closes the whole tool and unchecks the edit entry in the activity's navigation menu.
     * The group item opens the group chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finishEditTool();
                activity.navigationView.getMenu().findItem(R.id.nav_edit).setChecked(false);
                return true;

            case R.id.action_choice_layer:
                getEditFeatures();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the downloaded group names in a single-choice dialog. The current group is preselected
     * by instance identity, falling back to index 0. Picking an entry switches the group and
     * closes the dialog.
     */
    private void getEditFeatures() {
        if (grupos != null && grupos.size() > 0) {
            String[] items = new String[grupos.size()];
            int j = 0;
            int selectedLayerIndex = 0;
            for (GrupoEdicao grupo : grupos) {
                items[j] = grupo.getNmGrpEdit();
                // Reference comparison works because grupoEdicao holds one of the objects from
                // this same list.
                if (grupoEdicao == grupo) {
                    selectedLayerIndex = j;
                }
                j++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.txt_sel_edit_feature))
                    .setSingleChoiceItems(items, selectedLayerIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    grupoEdicao = grupos.get(which);
                                    changeServiceToEdit();
                                    dialog.dismiss();
                                }
                            }).setCancelable(true);
            builder.create().show();
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.tool_edit_title), getString(R.string.tool_edit_no_services));
        }
    }

    /**
     * Switches editing to the selected group. It resets renderers of the old layers and removes
     * the operational layers whose labels are disabled. It then clears featuresToEdit and rebuilds
     * layers from the new group's geodatabase.
     */
    private void changeServiceToEdit() {
        if (grupoEdicao != null) {
            mainToolbar.setTitle(grupoEdicao.getNmGrpEdit());
            cdGrupoParam = grupoEdicao.getCdGrpEdit();
            for (EditTool.EditFeature editFeature : featuresToEdit) {
                editFeature.featureLayer.resetRenderer();
            }

            LayerList operationalLayers = mapView.getMap().getOperationalLayers();
            List<Layer> alternativeOperationalLayers = new ArrayList<>();
            for (Layer layer : operationalLayers) {
                // Every operational layer is treated as a FeatureLayer. Only those with labels
                // disabled are scheduled for removal; labelled ones stay on the map.
                FeatureLayer featureLayer = (FeatureLayer) layer;
                if (!featureLayer.isLabelsEnabled()) {
                    alternativeOperationalLayers.add(layer);
                }
            }
            // Removal happens after the loop, so the layer list is not changed while it is being
            // iterated.
            operationalLayers.removeAll(alternativeOperationalLayers);
            featuresToEdit.clear();
            addFeatureLayersToEdit();
        }
    }

    /**
     * Registers this tool with the hosting MapActivity as soon as the fragment attaches, before
     * any view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MapActivity) {
            ((MapActivity) context).initTool(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * With an edit open, back asks before discarding the sketch. Otherwise it closes the whole
     * tool.
     */
    @Override
    public void onBackPressed() {
        if (selectedFeature != null)
            finishEditionWithConfirmation();
        else
            finishEditTool();
    }

    /**
     * Confirming only stops the current edit with stopEditing, leaving the tool open. Declining
     * changes nothing.
     */
    private void finishEditionWithConfirmation() {
        DialogInterface.OnClickListener okAction = (dialog, which) -> stopEditing();

        DialogInterface.OnClickListener noAction = (dialog, which) -> {
            // Nada a acontecer neste caso.
            // Apesar de não realizar nenhuma ação o
            // seguimento do aplicativo ira prosseguir
        };

        DialogUtils.showConfirmDialog(getContext(),
                getString(R.string.edit_msg_confirm_tit_cancel),
                getString(R.string.edit_msg_confirm_cancel),
                getString(R.string.edit_msg_confirm_cancel_yes),
                okAction,
                getString(R.string.edit_msg_confirm_cancel_no),
                noAction);
    }

    /**
     * Cria o menu de opções esquerda do toolbar.
     *
     * @param toolbar Componente da UI
     */
    private void createMenuOptions(Toolbar toolbar) {
        // Adds the action items with ids equal to EditActions ordinals, so the click listener can
        // map ids back with getAction. GPS and GPS auto start visible; the others stay hidden
        // until the sketch listener shows them.
        if (toolbar != null && toolbar.getMenu() != null) {
            Menu menu = toolbar.getMenu();
            MenuItem item = menu.add(0, EditActions.MENU_GPS_AUTO.ordinal(), 0, R.string.evt_ttip_btn_gps_auto);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_time, R.color.white));
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, EditActions.MENU_CHECK.ordinal(), 1, R.string.edit_btn_txt_attr);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_check, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_ATTR.ordinal(), 2, R.string.edit_btn_txt_attr);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_menu_edit_attributes, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_GPS.ordinal(), 3, R.string.edit_btn_txt_gps);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_actual_gps, R.color.white));
            item.setVisible(true);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_UNDO.ordinal(), 4, R.string.edit_btn_txt_undo);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_undo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_CLEAR.ordinal(), 5, R.string.edit_btn_txt_clear);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_edit_broom, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_DELETE.ordinal(), 6, R.string.edit_btn_txt_remove);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_delete, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, EditActions.MENU_ATTACH.ordinal(), 7, R.string.anexar);
            item.setIcon(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_anexo, R.color.white));
            item.setVisible(false);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            toolbar.setOnMenuItemClickListener(item1 -> {
                // getAction maps only ids 0 to 7 back to an action, and every item added above
                // uses one of those ids.
                switch (EditActions.getAction(item1.getItemId())) {
                    case MENU_CHECK:
                        // The extent test and the intersection test run before the dialog is
                        // built. checkIntersects also paints any overlaps red on the map.
                        boolean okInsideValidExtent = checkReplicaExtent();
                        boolean okNoIntersect = checkIntersects();
                        showCheckDialog(sketchLayer.isSketchValid(), okInsideValidExtent, okNoIntersect);
                        break;
                    case MENU_ATTR:
                        editAttributes();
                        break;
                    case MENU_GPS:
                        addGPSPoint();
                        break;
                    case MENU_UNDO:
                        sketchLayer.undo();
                        break;
                    case MENU_CLEAR:
                        sketchLayer.clearGeometry();
                        break;
                    case MENU_DELETE:
                        delete();
                        break;
                    case MENU_GPS_AUTO:
                        showDialogGPSAuto();
                        //Inicia dialog de coleta automática
                        break;
                    case MENU_ATTACH:
                        chooseAttach();
                        break;
                }
                // Returning false tells the toolbar the click was not consumed.
                return false;
            });
        }
    }

    /**
     * Finds features of the edited layer that overlap the sketch, leaving out the edited feature
     * by its OBJECTID. It selects them in NEW mode, replacing the layer's previous selection, and
     * waits on the query. Each overlap is drawn as a red cross-hatched graphic in
     * intersectionsLayer. Any error is logged and reported as false, so the dialog shows an
     * intersection error.
     */
    private boolean checkIntersects() {
        try {
            Geometry geometry = sketchLayer.getGeometry();
            QueryParameters queryParameters = new QueryParameters();
            queryParameters.setSpatialRelationship(QueryParameters.SpatialRelationship.INTERSECTS);
            queryParameters.setGeometry(geometry);
            queryParameters.setReturnGeometry(true);
            // With OBJECTID 42 the clause reads "OBJECTID != 42", so a feature never counts as
            // overlapping itself.
            queryParameters.setWhereClause("OBJECTID != " + selectedFeature.getAttributes().get("OBJECTID"));
            ListenableFuture<FeatureQueryResult> resultListenableFuture = currentFeature.selectFeaturesAsync(queryParameters, FeatureLayer.SelectionMode.NEW);
            intersectionsLayer.getGraphics().clear();
            intersectionsLayer.setSelectionColor(Color.RED);
            // get() blocks the calling UI thread until the local query finishes.
            for (Object object : resultListenableFuture.get()) {
                if (object instanceof Feature) {
                    ArcGISFeature arcGISFeature = (ArcGISFeature) object;
                    Geometry resultGeometry = arcGISFeature.getGeometry();
                    // Only the shared part of both geometries is drawn, not the whole neighbouring
                    // feature.
                    Geometry intersectGeometry = GeometryEngine.intersection(geometry, resultGeometry);
                    SimpleFillSymbol simpleFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.CROSS, Color.RED, new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 2));
                    Graphic graphic = new Graphic(intersectGeometry, simpleFillSymbol);
                    intersectionsLayer.getGraphics().add(graphic);
                }
            }
            intersectionsLayer.selectGraphics(intersectionsLayer.getGraphics());
            // No graphic means no overlap, so the test passes.
            return intersectionsLayer.getGraphics().size() <= 0;
        } catch (Exception e) {
            ExceptionManager.writeLog("EditAction", "TemplatePicker", e);
        }
        return false;
    }

    /**
     * Both envelopes are projected to the map's spatial reference before comparing. The result is
     * true only when the map extent fully contains the sketch's envelope, which is stricter than
     * save, where any intersection is accepted.
     */
    private boolean checkReplicaExtent() {
        Geometry replicaEnvelope = map.getExtent().getEnvelope();
        Geometry featureGeometry = sketchLayer.getGeometry();
        Geometry projReplicaEnvelope = GeometryEngine.project(replicaEnvelope.getExtent(), mapView.getSpatialReference());
        Geometry projFeatureEnvelope = GeometryEngine.project(featureGeometry.getExtent(), mapView.getSpatialReference());

        return GeometryEngine.contains(projReplicaEnvelope, projFeatureEnvelope);
    }

    /**
     * Fills one row each for geometry, extent and intersection, showing exactly one of the
     * undefined, error or success icons. okSketchValid collects the AND of the results, and a null
     * in it stays null and yields the undefined summary. For example, valid true, extent true and
     * intersect false gives the error summary.
     */
    private void showCheckDialog(Boolean okSketchValid, Boolean okInsideValidExtent, Boolean okNoIntersect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_check, null);
        builder.setView(view);

        ImageView imgUndefinedGeometry = view.findViewById(R.id.edit_geometry_check_img_undefined);
        ImageView imgErrorGeometry = view.findViewById(R.id.edit_geometry_check_img_error);
        ImageView imgSuccessGeometry = view.findViewById(R.id.edit_geometry_check_img_success);
        TextView textViewGeometry = view.findViewById(R.id.edit_geometry_check_text);

        if (okSketchValid == null) {
            imgUndefinedGeometry.setVisibility(View.VISIBLE);
            imgErrorGeometry.setVisibility(View.GONE);
            imgSuccessGeometry.setVisibility(View.GONE);
            textViewGeometry.setText(
                    getString(R.string.tool_edit_geometry_item_undf));
            okSketchValid = null;
        } else if (okSketchValid) {
            imgUndefinedGeometry.setVisibility(View.GONE);
            imgErrorGeometry.setVisibility(View.GONE);
            imgSuccessGeometry.setVisibility(View.VISIBLE);
            textViewGeometry.setText(
                    getString(R.string.tool_edit_geometry_item_ok));
        } else {
            imgUndefinedGeometry.setVisibility(View.GONE);
            imgErrorGeometry.setVisibility(View.VISIBLE);
            imgSuccessGeometry.setVisibility(View.GONE);
            textViewGeometry.setText(
                    getString(R.string.tool_edit_geometry_item_error));
        }

        ImageView imgUndefinedExtent = view.findViewById(R.id.edit_extent_check_img_undefined);
        ImageView imgErrorExtent = view.findViewById(R.id.edit_extent_check_img_error);
        ImageView imgSuccessExtent = view.findViewById(R.id.edit_extent_check_img_success);
        TextView textViewExtent = view.findViewById(R.id.edit_extent_check_text);

        if (okInsideValidExtent == null) {
            imgUndefinedExtent.setVisibility(View.VISIBLE);
            imgErrorExtent.setVisibility(View.GONE);
            imgSuccessExtent.setVisibility(View.GONE);
            textViewExtent.setText(
                    getString(R.string.tool_edit_extent_item_undf));
        } else if (okInsideValidExtent) {
            imgUndefinedExtent.setVisibility(View.GONE);
            imgErrorExtent.setVisibility(View.GONE);
            imgSuccessExtent.setVisibility(View.VISIBLE);
            textViewExtent.setText(
                    getString(R.string.tool_edit_extent_item_ok));

            // Folds the extent result into the overall verdict, unless the verdict is already
            // undefined.
            if (okSketchValid != null) {
                okSketchValid = okSketchValid && okInsideValidExtent;
            }
        } else {
            imgUndefinedExtent.setVisibility(View.GONE);
            imgErrorExtent.setVisibility(View.VISIBLE);
            imgSuccessExtent.setVisibility(View.GONE);
            textViewExtent.setText(
                    getString(R.string.tool_edit_extent_item_error));

            if (okSketchValid != null) {
                okSketchValid = okSketchValid && okInsideValidExtent;
            }
        }

        ImageView imgUndefinedIntersect = view.findViewById(R.id.edit_intersect_check_img_undefined);
        ImageView imgErrorIntersect = view.findViewById(R.id.edit_intersect_check_img_error);
        ImageView imgSuccessIntersect = view.findViewById(R.id.edit_intersect_check_img_success);
        TextView textViewIntersect = view.findViewById(R.id.edit_intersect_check_text);

        if (okNoIntersect == null) {
            imgUndefinedIntersect.setVisibility(View.VISIBLE);
            imgErrorIntersect.setVisibility(View.GONE);
            imgSuccessIntersect.setVisibility(View.GONE);
            textViewIntersect.setText(
                    getString(R.string.tool_edit_intersect_item_undf));
        } else if (okNoIntersect) {
            imgUndefinedIntersect.setVisibility(View.GONE);
            imgErrorIntersect.setVisibility(View.GONE);
            imgSuccessIntersect.setVisibility(View.VISIBLE);
            textViewIntersect.setText(
                    getString(R.string.tool_edit_intersect_item_ok));

            // Folds the intersection result in the same way, so any false row turns the summary
            // into an error.
            if (okSketchValid != null) {
                okSketchValid = okSketchValid && okNoIntersect;
            }
        } else {
            imgUndefinedIntersect.setVisibility(View.GONE);
            imgErrorIntersect.setVisibility(View.VISIBLE);
            imgSuccessIntersect.setVisibility(View.GONE);
            textViewIntersect.setText(
                    getString(R.string.tool_edit_intersect_item_error));


            if (okSketchValid != null) {
                okSketchValid = okSketchValid && okNoIntersect;
            }
        }

        TextView textCheckResult = view.findViewById(R.id.edit_check_text);
        // Null gives the undefined message, true the success message and false the error message.
        String checkMessageResult = okSketchValid == null ?
                getString(R.string.tool_edit_check_msg_und) :
                okSketchValid ? getString(R.string.tool_edit_check_msg_ok) :
                        getString(R.string.tool_edit_check_msg_error);

        textCheckResult.setText(checkMessageResult);
        builder.setCancelable(true);

        // The empty handler still closes the dialog, because AlertDialog dismisses itself after a
        // button handler returns.
        builder.setPositiveButton("OK", (dialog1, which) -> {

        });
        builder.show();
    }

    /**
     * Exibe o dialog de edição dos atributos da feature selecionada.
     */
    private void editAttributes() {
        try {
            AlertDialog dialog = createAttributeDialog().show();
            this.dialog = dialog;
            // AlertDialog windows start with these flags, which keep the soft keyboard from
            // appearing. Clearing them lets the attribute fields be typed into.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Replaces the default button handling after show(), the only point where the button
            // exists.
            btnOk.setOnClickListener(v -> dialog.dismiss());
        } catch (Exception e) {
            // Exibir o erro encontrado
            DialogUtils.showErrorDialog(getContext(),
                    GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                    e.getMessage());
        }
    }


    /**
     * Retorna um AlertDialog.Builder contendo informações necessárias
     * para a impressão de um AlertDialog
     *
     * @return Um builder
     */
    protected AlertDialog.Builder createAttributeDialog() {
        // Builds the dialog around the shared editAttributeAdapter and shows the edited layer's
        // name. Cancel restores the adapter from selectedFeature's stored attributes, throwing
        // away unsaved edits. The positive action does nothing, because editAttributes overrides
        // that button after showing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_attr_feature, null);
        builder.setView(view);
        // Preparar a tabela de atributos da feature para que o usuario possa editar
        RecyclerView attrs = view.findViewById(R.id.dlg_list_edt_attrs);
        TextView featureName = view.findViewById(R.id.dlg_txt_edt_attr_nm_feature);
        featureName.setText(currentFeature.getName());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        attrs.setLayoutManager(llm);
        attrs.setAdapter(editAttributeAdapter);
        attrs.setHasFixedSize(true);

        DialogInterface.OnClickListener noAction = (dialog, which) -> {
            // selectedFeature keeps the last committed values, so reloading from it undoes
            // whatever was typed in this dialog.
            editAttributeAdapter.setAttributes(selectedFeature.getAttributes());//restaurar os atributos salvos da feature
            dialog.dismiss();
        };

        @SuppressLint("HandlerLeak") Handler handlerValidate = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String errMsg = (String) msg.obj;
                Toast.makeText(getContext(), GISagriApplication.getAppContext().getString(R.string.edit_ftr_attr_edit_error_msg), Toast.LENGTH_LONG).show();
            }
        };


        DialogInterface.OnClickListener yesAction = (dialog, which) -> {
        };

        builder.setNegativeButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_no), noAction);
        builder.setPositiveButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_yes), yesAction);

        return builder;
    }

    /**
     * Asks for confirmation, using one listener for both buttons and acting only on the positive
     * one. For an existing feature it asks the table to delete it; a new feature is simply
     * discarded. Either way the sketch is stopped and the edit state cleared.
     */
    public void delete() {
        DialogInterface.OnClickListener action = (dialog, which) -> {
            // Verificar se a ação solicitada foi 'SIM'
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Parar de desenhar feature
                sketchLayer.stop();
                // Ao acontecer a atualização aplicar alteração a geodatabase
                if (isFeatureUpdating) {
                    try {
                        // Requisitar para que a feature em edicao
                        // seja removida
                        currentGDBFeatureTable.deleteFeatureAsync(selectedFeature);
                    } catch (Exception e) {
                        // Exibir o erro encontrado
                        DialogUtils.showErrorDialog(getContext(),
                                GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                                String.format(
                                        GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_error),
                                        e.getMessage()
                                ));
                    }
                }
                // Remover o campo desenhado no mapa
                stopEditing();
            }
        };

        DialogUtils.showConfirmDialog(getContext(),
                GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_tit_conf_del),
                GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_msg_conf_del),
                GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_btn_yes_conf_del), action,
                GISagriApplication.getAppContext().getString(R.string.edit_ftr_dlg_btn_no_conf_del), action);
    }

    /**
     * Shows the feature's attachments and lets the user add one from the camera or the gallery;
     * the result comes back in onActivityResult. With a selected feature it fetches the
     * attachments, waiting for them, into a new adapter. Without one it keeps an existing adapter
     * or creates an empty one. Fetch failures are only logged.
     */
    private void chooseAttach() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        View view = ((Activity) getContext())
                .getLayoutInflater()
                .inflate(R.layout.dialog_choose_attach, null);

        builder.setPositiveButton(
                GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_yes),
                (dialog, which) -> {
                });

        builder.setView(view);

        try {
            if (selectedFeature != null) {
                ListenableFuture<List<Attachment>> listListenableFuture = selectedFeature.fetchAttachmentsAsync();
                // get() blocks until the attachments are read from the geodatabase.
                ArrayList<Attachment> attachments = new ArrayList<>(listListenableFuture.get());
                editAttachAdapter = new EditAttachAdapter(getContext(), selectedFeature, attachments);
            } else if (editAttachAdapter == null) {
                editAttachAdapter = new EditAttachAdapter(getContext(), selectedFeature, new ArrayList<>());
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("chooseAttach", "gdbFeatureSelectedEdit", e);
        }
        RecyclerView recyclerView = view.findViewById(R.id.rcvwContainer);
        recyclerView.setAdapter(editAttachAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        Button cameraButton = view.findViewById(R.id.attachment_dialog_camera_button);
        Button galleryButton = view.findViewById(R.id.attachment_dialog_gallery_button);

        cameraButton.setOnClickListener(view1 -> {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Kept in a field because the camera result carries no URI; onActivityResult reads the
            // file back from this value.
            fotoUri = FileManager.Camera.getOutputMediaFileUri();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
            else {
                File file = new File(fotoUri.getPath());
                Uri photoURI = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".provider",
                        file);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }

            // Grants the receiving app access to the URI for this request.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(cameraIntent, CAMERA);
        });

        galleryButton.setOnClickListener(view2 -> {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(intent, FROM_FOLDER);
        });

        builder.show();
    }

    /**
     * Handles successful camera and gallery results only. A gallery result replaces fotoUri with
     * the chosen content URI, while a camera result uses the URI stored before capture. The file's
     * bytes are added to selectedFeature as an attachment, and the adapter list is updated when
     * that finishes. Any failure is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (requestCode == CAMERA || requestCode == FROM_FOLDER)) {
            try {
                if (requestCode == FROM_FOLDER) {
                    if (data != null)
                        this.fotoUri = data.getData();
                }

                if (fotoUri != null) {
                    // FileManager.getPath turns the URI into a file system path, so a content URI
                    // from the gallery can be read as a file.
                    File file = new File(FileManager.getPath(getContext(), fotoUri));
                    // The MIME type comes from the file name's extension, for example image/jpeg
                    // for a .jpg file, and is null when the extension is unknown.
                    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
                    byte[] bytes = FileManager.getbytes(file);
                    ListenableFuture<Attachment> attachmentListenableFuture = selectedFeature.addAttachmentAsync(bytes, mimeType, file.getName());
                    // The adapter is only updated once the attachment has been stored. get()
                    // inside the listener returns at once, or rethrows the storage failure.
                    attachmentListenableFuture.addDoneListener(() -> {
                        try {
                            Attachment attachment = attachmentListenableFuture.get();
                            editAttachAdapter.addAttachment(attachment);

                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                ExceptionManager.writeLog("QuestionBuilderAdapter", "onActivityResult", e);
            }
        }
    }

    /**
     * Hooks the finish button of the GPS auto toolbar. This is the only control shown while
     * automatic collection runs.
     */
    private void createGPSAutoMenuOptions() {
        if (toolbarGPSAutoMode != null) {
            final ImageView btnFinishGPSModeAuto = (ImageView) toolbarGPSAutoMode.findViewById(R.id.btn_gps_action_mode_finish);
            btnFinishGPSModeAuto.setOnClickListener(v -> finishGPSAutoCollectorMode());
        }
    }

    /**
     * Asks for the auto-collection interval in seconds. The picker's arrows step the value, never
     * below 0, and unreadable text counts as 0. Confirming with a positive value stores it in
     * intervalo and starts collection; 0 clears intervalo and starts nothing.
     */
    private void showDialogGPSAuto() {
        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_gps_auto_collect, null);
        CustomNumberPicker customNumberPicker = view.findViewById(R.id.dlg_gps_auto_time_value);
        customNumberPicker.setDrawableClickListener(target -> {
            int value = 0;
            try {
                value = Integer.parseInt(customNumberPicker.getText().toString());
            } catch(Exception e) { }
            switch (target) {
                case LEFT:
                    // Decrement stops at zero: 3 becomes 2, while 0 stays 0.
                    if ((value - 1) >= 0)
                        customNumberPicker.setText("" + (value - 1));
                    break;
                case RIGHT:
                    customNumberPicker.setText("" + (value + 1));
                    break;
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setPositiveButton(getString(R.string.dlg_gps_auto_btn_yes), (dialog, which) -> {
            int valor = 0;
            try {
                valor = Integer.parseInt(customNumberPicker.getText().toString());
            } catch (Exception e) { }
            if (valor > 0) {
                // Whole seconds. The collector thread later sleeps intervalo times 1000 ms, so 5
                // means one point every 5000 ms.
                intervalo = valor;

                startGPSAutoCollectorMode();
                dialog.dismiss();
            } else {
                intervalo = null;
            }
        });

        builder.setNegativeButton(getString(R.string.dlg_gps_auto_btn_no), (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        // Configurar o layout e permitir que dismiss da caixa de dialogo ocorrer
        // na clicagem fora da regiao da caixa de dialogo
        alertDialog.setView(view);
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Does nothing unless an interval was chosen. Otherwise it swaps the edit toolbar for the GPS
     * auto toolbar and hides the metrics and save so the collection cannot be saved midway. Only
     * the cancel button stays.
     */
    private void startGPSAutoCollectorMode() {
        if (intervalo != null) {
            isGPSAutoCollectorMode = true;
            this.toolbarGPSAutoMode.setVisibility(View.VISIBLE);
            this.editToolbar.setVisibility(View.GONE);
            linearLayoutMetricas.setVisibility(View.GONE);
            fabCloseFeature.show();
            fabSaveFeature.hide();
            startGPSAutoControlls();
        }
    }

    /**
     * Pan mode to restore when automatic collection ends, saved before it is switched to compass
     * navigation.
     */
    private LocationDisplay.AutoPanMode prevAutoPanMode;

    /**
     * Starts the location display and a background thread that sleeps for the interval, then adds
     * a GPS point on the UI thread. The loop ends when the thread is interrupted, either by the
     * flag check or by InterruptedException thrown from sleep. Other errors are logged and the
     * loop continues.
     */
    private void startGPSAutoControlls() {
        try {
            prevAutoPanMode = ldm.getAutoPanMode();
            ldm.setAutoPanMode(LocationDisplay.AutoPanMode.COMPASS_NAVIGATION);

            if (!ldm.isStarted()) {
                ldm.startAsync();
            }
            actionGPSAutoCollector = new Thread(() -> {
                while (!Thread.interrupted()) {
                    try {
                        // The field is re-read on every pass, so a new interval from the dialog
                        // takes effect at the next sleep.
                        Integer intervalo = this.intervalo;
                        if (intervalo != null) {
                            Thread.sleep(intervalo * 1000);
                            // Sketch and map calls must run on the UI thread, so the point is
                            // added there.
                            getActivity().runOnUiThread(this::addGPSPoint);
                        }
                    } catch (InterruptedException e) {
                        // Coleta automatica finalizada
                        break;
                    } catch (Exception e) {
                        ExceptionManager.writeLog("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
                    }
                }
            });
            actionGPSAutoCollector.start();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            ExceptionManager.writeLog("DrawAndMeasureTool", "startGPSAutoControlls -> actionGPSAutoCollector", e);
        }
    }

    private LinearLayout linearLayoutMetricas;
    private TextView textViewMedida;
    private TextView textViewTipoMedida;
    /**
     * Measurement settings and formatter for the sketch. showFeaturesToEdit replaces it for the
     * chosen layer's geometry type, and the units dialog changes it in place.
     */
    private GeometryMetrics geometryMetrics;

    /**
     * Representa o componente de Toolbar para o modo GPS Auto.
     * Esse componente contem o controle para finalizar o modo.
     */
    private RelativeLayout toolbarGPSAutoMode;

    /**
     * finishGPSAutoControlls runs first because it only interrupts the thread while
     * isGPSAutoCollectorMode is still true. The UI returns to normal edit mode with save visible.
     */
    private void finishGPSAutoCollectorMode() {
        finishGPSAutoControlls();
        intervalo = null;
        isGPSAutoCollectorMode = false;
        this.toolbarGPSAutoMode.setVisibility(View.GONE);
        this.editToolbar.setVisibility(View.VISIBLE);
        linearLayoutMetricas.setVisibility(View.VISIBLE);
        fabCloseFeature.show();
        fabSaveFeature.show();
    }

    /**
     * Stops the collector thread and restores the pan mode saved when collection started. It does
     * nothing when auto mode is off, so it is harmless to call from finishEditTool.
     */
    private void finishGPSAutoControlls() {
        if (isGPSAutoCollectorMode && actionGPSAutoCollector != null) {
            actionGPSAutoCollector.interrupt();
            ldm.setAutoPanMode(prevAutoPanMode);
        }
    }

    /**
     * Auto-collection interval in seconds, or null when auto mode is off or no valid value was
     * entered.
     */
    private Integer intervalo;
    private Thread actionGPSAutoCollector;
    private boolean isGPSAutoCollectorMode = false;

    /**
     * Appends the current GPS map location to the sketch and rebuilds a geometry of the sketch's
     * own type. A point sketch is replaced by the location. If the device cannot give a location,
     * it opens the settings alert; if the location display has no fix yet, it shows a toast and
     * changes nothing. replaceGeometry fires the sketch listener, which refreshes metrics and menu
     * items.
     */
    private void addGPSPoint() {
        if (!ldm.isStarted()) {
            ldm.startAsync();
        }

        final GPSUtils gpsUtils = new GPSUtils(getContext());
        if (gpsUtils.canGetLocation()) {
            Point gpsPointLocation = ldm.getMapLocation();
            if (gpsPointLocation == null) {
                //Caso o ldm reporte uma localizacao indisponivel mostrar um alerta
                Toast.makeText(getContext(), GISagriApplication.getAppContext().getString(R.string.evt_msg_gps_ndis), Toast.LENGTH_LONG).show();
                return;
            }
            // The existing vertices come back flattened into one list. A two-part line A,B | C,D
            // plus new point G is rebuilt as the single part A,B,C,D,G.
            ArrayList<Point> gpsPointsCollection = sketchPointList();
            gpsPointsCollection.add(gpsPointLocation);
            PointCollection pointCollection = new PointCollection(gpsPointsCollection);
            Geometry gpsGeometryMounted = null;
            switch (sketchLayer.getGeometry().getGeometryType()) {
                case POINT:
                    gpsGeometryMounted = gpsPointLocation;
                    break;
                case POLYLINE:
                    gpsGeometryMounted = new Polyline(pointCollection);
                    break;
                case POLYGON:
                    gpsGeometryMounted = new Polygon(pointCollection);
                    break;
                case MULTIPOINT:
                    gpsGeometryMounted = new Multipoint(pointCollection);
                    break;
            }

            // Geometry types other than the four handled leave the sketch unchanged.
            if (gpsGeometryMounted == null)
                return;

            sketchLayer.replaceGeometry(gpsGeometryMounted);

            //Center the point in the map visibility
            Envelope visibleArea = mapView.getVisibleArea().getExtent();

            // When the new point is off screen, the view moves to the union of the current area
            // and the point over 0.4 seconds. Both the previous view and the point stay visible.
            if (!GeometryEngine.contains(visibleArea, gpsPointLocation)) {
                // Direcionar o mapa a coordenada informada
                final Geometry geometry = GeometryEngine.union(visibleArea, gpsPointLocation);
                final Viewpoint viewpoint1 = new Viewpoint(geometry.getExtent());
                mapView.setViewpointAsync(viewpoint1, 0.4F);
            }
        } else {
            gpsUtils.showSettingsAlert();
        }
    }

    /**
     * Returns the sketch vertices as one list. An empty point sketch gives an empty list, and a
     * non-empty point sketch gives one element. Other sketches are read part by part through
     * Multipart, with the points of all parts concatenated in order.
     */
    private ArrayList<Point> sketchPointList() {
        ArrayList<Point> collection = new ArrayList<>();
        Iterable<Point> finalCollection;
        if (sketchLayer.getGeometry().getGeometryType() == GeometryType.POINT) {
            try {
                ArrayList<Point> pointArray = new ArrayList<>();
                if (((Point) sketchLayer.getGeometry()).isEmpty()) {
                    //Sketch vazio: retorna uma lista vazia
                    return collection;
                }
                pointArray.add((Point) sketchLayer.getGeometry());
                // Wrapping the single point in a Multipoint gives it the same iterable point form
                // as the multipart case below.
                Multipoint m = new Multipoint(new PointCollection(pointArray));
                finalCollection = m.getPoints();
            } catch (Exception e) {
                //Caso ocorra algum erro na captura da lista de pontos, retorna uma lista vazia
                return collection;
            }
        } else {
            finalCollection = ((Multipart) sketchLayer.getGeometry()).getParts().getPartsAsPoints();
        }

        for (Point point : finalCollection) {
            collection.add(point);
        }

        return collection;
    }

    /**
     * Creates the overlay for the extent outline and the one for overlap graphics. The
     * intersections overlay is added second, so it draws above the outline.
     */
    private void initLayers() {
        if (mapView != null) {
            toolGraphicsLayer = new GraphicsOverlay();
            intersectionsLayer = new GraphicsOverlay();
            // Registrar a camada grafica com grafico de medicao e desenho
            mapView.getGraphicsOverlays().add(toolGraphicsLayer);
            mapView.getGraphicsOverlays().add(intersectionsLayer);
        }
    }

    /**
     * New opens the layer and template chooser, cancel asks before discarding the edit, and save
     * validates and writes the feature.
     */
    private void initFloatingActionButton(View rootView) {
        fabNewFeature = rootView.findViewById(R.id.map_edit_new_feature);
        fabCloseFeature = rootView.findViewById(R.id.map_edit_cancel_edit);
        fabSaveFeature = rootView.findViewById(R.id.map_edit_save_edit);

        fabNewFeature.setOnClickListener(view -> {
            showFeaturesToEdit();
        });

        fabCloseFeature.setOnClickListener(view -> finishEditionWithConfirmation());

        fabSaveFeature.setOnClickListener(view -> save());
    }

    /**
     * Validates and writes the sketch and attributes, then stops editing in the finally block. The
     * sketch must intersect the map extent. An attribute adapter must exist, otherwise a
     * minimum-geometry alert appears. Every non-nullable text or numeric field must be filled. A
     * missing required field is the only case that keeps the edit open; errors, including an
     * out-of-extent sketch, are shown and editing still stops.
     */
    private void save() {
        // Com campos obrigatorios nao preenchidos a edicao permanece aberta
        boolean finishEditing = true;
        try {
            //Verificar se a geometria desenhada intersecta a extensao da replica
            Geometry mapExtent = map.getExtent().getEnvelope().getExtent();
            Geometry featureExtent = sketchLayer.getGeometry();

            Geometry projExtent = GeometryEngine.project(mapExtent, mapView.getSpatialReference());
            Geometry projFeatureExtent = GeometryEngine.project(featureExtent.getExtent(), mapView.getSpatialReference());

            // Partial overlap with the extent is accepted here, unlike the check action, which
            // needs full containment.
            if (GeometryEngine.intersects(projExtent, projFeatureExtent)) {
                if (editAttributeAdapter == null) {
                    String messageResolve;
                    switch (currentFeature.getFeatureTable().getGeometryType()) {
                        case POINT:
                            messageResolve = GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_point_min);
                            break;
                        case POLYLINE:
                            messageResolve = GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_lin_min);
                            break;
                        case POLYGON:
                            messageResolve = GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_pol_min);
                            break;
                        case MULTIPOINT:
                            messageResolve = GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_point_min);
                            break;
                        default:
                            messageResolve = GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_alert_point_min);
                            break;
                    }
                    DialogUtils.showAlertDialog(getContext(),
                            GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_alert),
                            messageResolve);
                    // This return still runs the finally block with finishEditing true, so the
                    // edit is stopped after the alert.
                    return;
                } else {
                    for (int i = 0; i < editAttributeAdapter.getItemCount(); i++) {
                        AttributeItem attributeItem = (AttributeItem) editAttributeAdapter.getItem(i);
                        if (!attributeItem.getField().isNullable()) {
                            // A required text field counts as empty when null, "" or a single
                            // space; two spaces pass. Required numeric and decimal fields count as
                            // empty when null or empty text.
                            if ((FeatureLayerUtils.FieldType.determineFieldType(attributeItem.getField()) == FeatureLayerUtils.FieldType.STRING &&
                                    (attributeItem.getValue() == null || attributeItem.getValue().toString().equals(" ") || attributeItem.getValue().toString().equals(""))) ||
                                    (FeatureLayerUtils.FieldType.determineFieldType(attributeItem.getField()) == FeatureLayerUtils.FieldType.NUMBER &&
                                            (attributeItem.getValue() == null || attributeItem.getValue().toString().isEmpty())) ||
                                    (FeatureLayerUtils.FieldType.determineFieldType(attributeItem.getField()) == FeatureLayerUtils.FieldType.DECIMAL &&
                                            (attributeItem.getValue() == null || attributeItem.getValue().toString().isEmpty()))
                            ) {
                                Toast.makeText(getContext(), "Campos obrigatorios na tabela de atributos nao preenchidos", Toast.LENGTH_LONG).show();
                                // Cleared before returning so the finally block leaves the sketch
                                // and attributes in place for the user to complete.
                                finishEditing = false;
                                return;
                            }
                        }
                    }
                }
            } else {
                throw new Exception("The geometry cannot fall outside the replica extent");
            }

            if (isFeatureUpdating) {
                // Atualizar a geometria da feature em edicao com o valor atual
                selectedFeature.setGeometry(sketchLayer.getGeometry());
                // The adapter's values overwrite the feature's attributes key by key; keys missing
                // from the adapter keep their stored values.
                selectedFeature.getAttributes().putAll(editAttributeAdapter.getAttributes());
                // Registra o nome do usuario
                // Implementado a logica para verificar se o
                // campo existe
                if (selectedFeature.getAttributes().containsKey(gisagriUserKey)) {
                    try {
                        String loggedUserKey = SharedPrefsEditaveisUtil.getLoggedUser();
                        // Definir o valor do atributo
                        selectedFeature.getAttributes().put(gisagriUserKey,
                                loggedUserKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Atualizar a geometria e formato na geodatabase
                ListenableFuture<Void> updateFeatureFuture = currentGDBFeatureTable.updateFeatureAsync(selectedFeature);
                // get() waits for the write and rethrows its failure, which reaches the error
                // dialog below.
                updateFeatureFuture.get();
            } else {
                // Criar uma nova feature para adicionar os dados na tabela alvo
                Feature feature = currentFeature.getFeatureTable().createFeature(editAttributeAdapter.getAttributes(), sketchLayer.getGeometry());
                // Atribuir a geometria e os atributos a feature
                // Salvar as modificacoes geradas
                feature.getAttributes().putAll(editAttributeAdapter.getAttributes());
                // Registra o nome do usuario
                // Implementado a logica para verificar se o
                // campo existe
                if (feature.getAttributes().containsKey(gisagriUserKey)) {
                    try {
                        String loggedUserKey = SharedPrefsEditaveisUtil.getLoggedUser();
                        // Definir o valor do atributo
                        feature.getAttributes().put(gisagriUserKey,
                                loggedUserKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ListenableFuture<Void> addFeatureFuture = currentFeature.getFeatureTable().addFeatureAsync(feature);
                // Waiting here means the success dialog only appears after the feature is stored.
                addFeatureFuture.get();
            }

            // Clears overlap graphics from earlier checks once the save succeeds.
            intersectionsLayer.getGraphics().clear();

            // Caso todos os atributos sejam salvos, notificar
            // para o usuario que as modificacoes realizadas naquela
            // feature foram salvas.

            DialogUtils.showSuccessDialog(getContext(),
                    GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_success),
                    GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_success));
        } catch (Exception e) {
            // Exibir o erro encontrado
            DialogUtils.showErrorDialog(getContext(),
                    GISagriApplication.getAppContext().getString(R.string.edit_ftr_tit_msg_error),
                    String.format(
                            GISagriApplication.getAppContext().getString(R.string.edit_ftr_txt_msg_error),
                            e.getMessage()
                    ));
        } finally {
            if (finishEditing) {
                stopEditing();
            }
        }
    }

    /**
     * Loads the groups downloaded for the logged user. It picks the one whose code matches
     * cdGrupoParam, or the first group when no positive code was given. If a requested code
     * matches nothing, it returns before the title, the new-feature button and the layers are set
     * up.
     */
    private void loadingEditFeatures() {
        grupos = Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEditDownloaded(GISagriApplication.getLoggedUser().getCdUsuario());

        if (grupos != null && grupos.size() > 0) {
            if (cdGrupoParam != null && cdGrupoParam > 0) {
                for (GrupoEdicao grupoEdicao : grupos) {
                    if (grupoEdicao.getCdGrpEdit() == cdGrupoParam) {
                        this.grupoEdicao = grupoEdicao;
                        break;
                    }
                }

            } else {
                //Caso exista mais de um servico baixado utilizar o primeiro que exista
                this.grupoEdicao = grupos.get(0);
            }
            if (grupoEdicao == null) {
                return;
            }
            mainToolbar.setTitle(grupoEdicao.getNmGrpEdit());

            fabNewFeature.show();

            addFeatureLayersToEdit();
        }
    }

    /**
     * Opens the group's geodatabase, whose path is kept in preferences under the group name, and
     * gives up when no path is stored. It waits in 100 ms steps until the database and each table
     * finish loading. Spatial tables whose resolved name ends, ignoring case, with a feature class
     * name registered for the group become map layers and EditFeatures.
     */
    private void addFeatureLayersToEdit() {
        String gdbSelected = PreferenceManager.getInstance().getEditableGeodatabasePath(grupoEdicao.getNmGrpEdit());
        List<FeatureEdicao> featureEdicaoList = Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeatureByGrupo(grupoEdicao.getCdGrpEdit());
        if (gdbSelected == null || gdbSelected.equals("")) {
            return;
        }

        Geodatabase geodatabase = new Geodatabase(gdbSelected);
        // Map from service layer id, as text, to display name. It replaces the table's default
        // layer name when an entry exists.
        HashMap<String, String> layerResolved = ArcGISSDKWorkAround.GetLayerNames(mapView.getContext(), gdbSelected);
        if (featureEdicaoList != null) {
            geodatabase.loadAsync();

            // Polls on the calling thread, which is the UI thread when called from onCreateView. A
            // failed load ends the loop and the method returns.
            while (geodatabase.getLoadStatus() != LoadStatus.LOADED && geodatabase.getLoadStatus() != LoadStatus.FAILED_TO_LOAD) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (geodatabase.getLoadStatus() != LoadStatus.LOADED) {
                return;
            }

            // A fresh list, so featuresToEdit keeps its old contents only when the method returns
            // before this point.
            featuresToEdit = new LinkedList<>();

            // Tables are visited from last to first. Since later operational layers draw on top,
            // the geodatabase's first table ends up drawn above the others.
            for (int i = geodatabase.getGeodatabaseFeatureTables().size(); i > 0; i--) {
                GeodatabaseFeatureTable gdbFeatureTable = geodatabase.getGeodatabaseFeatureTables().get(i - 1);
                long serviceLayerID = gdbFeatureTable.getServiceLayerId();
                gdbFeatureTable.loadAsync();

                while (gdbFeatureTable.getLoadStatus() != LoadStatus.LOADED && gdbFeatureTable.getLoadStatus() != LoadStatus.FAILED_TO_LOAD) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Tables that failed to load or have no geometry, such as plain attribute tables,
                // cannot be drawn or sketched and are skipped.
                if (gdbFeatureTable.getLoadStatus() != LoadStatus.LOADED || !gdbFeatureTable.hasGeometry()) {
                    continue;
                }

                // Criar uma instancia de FeatureLayer
                FeatureLayer featureLayer = new FeatureLayer(gdbFeatureTable);
                // Definir o ID com o mesmo codigo de id da camada original online FeatureServer
                featureLayer.setId(serviceLayerID + "");
                //Resolver o nome da camada a partir da geodatabase
                if (layerResolved != null && layerResolved.get(featureLayer.getId() + "") != null) {
                    featureLayer.setName(layerResolved.get(featureLayer.getId() + ""));
                }
                String nomeOriginal = featureLayer.getName();
                for (FeatureEdicao featureEdicao : featureEdicaoList) {
                    String nomeOnDB = featureEdicao.getNmFClass();
                    // Suffix match ignoring case: a registered name "DB.LAYER_A" matches a layer
                    // named "layer_a".
                    if (nomeOnDB.toUpperCase().endsWith(nomeOriginal.toUpperCase())) {

                        EditTool.EditFeature editFeature = new EditTool.EditFeature(featureEdicao, featureLayer, gdbFeatureTable);

                        // Only feature classes of the current group are added. The break keeps
                        // each layer from being added twice when several names match.
                        if (editFeature.getEdicao().getCdGrpEdit() == grupoEdicao.getCdGrpEdit()) {
                            //Camada pertence ao grupo atual: adicionar ao mapa para edicao
                            editLayers.add(featureLayer);

                            geometryMetrics = new GeometryMetrics(GeometryType.POLYGON);

                            mapView.getMap().getOperationalLayers().add(featureLayer);

                            featuresToEdit.add(editFeature);

                            break;


                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the listener the attribute adapter calls when the user changes the feature type. It
     * closes the open attribute dialog and looks up the first template of the FeatureType whose
     * name equals the new type. It builds a fresh adapter for that type and reopens the dialog. A
     * new feature is recreated from the template; an existing one keeps its table and object.
     */
    private TypeChangedListener getTypeChangedListener(Graphic selectedGraphic) {
        final Graphic graphic = selectedGraphic;
        return new TypeChangedListener() {
            @Override
            public void change(String codigo, String typeTtl, Object valorSobrescrever, Short novoId) {
                // Nothing happens when no code is given or the chosen type equals the current one.
                if (codigo != null && !typeTtl.equals(codigo)) {
                    if (dialog != null)
                        dialog.dismiss();
                    GeodatabaseFeatureTable databaseFeatureTable = (GeodatabaseFeatureTable) currentFeature.getFeatureTable();
                    FeatureType[] featureTypes = databaseFeatureTable.getFeatureTypes().toArray(new FeatureType[0]);

                    FeatureTemplate featureTemplate = null;
                    for (FeatureType featureType : featureTypes) {
                        if (featureType.getName().equals(typeTtl)) {
                            featureTemplate = featureType.getTemplates().get(0);
                            break;
                        }
                    }
                    if (featureTemplate != null) {
                        currentFeatureTemplate = featureTemplate;
                        GeodatabaseFeatureTable selectedFeatureTable = currentGDBFeatureTable;

                        if (!isFeatureUpdating) {
                            selectedFeatureTable = (GeodatabaseFeatureTable) currentFeature.getFeatureTable();
                            selectedFeature = (ArcGISFeature) selectedFeatureTable.createFeature(featureTemplate);
                        }

                        Field[] fields = selectedFeatureTable.getFields() != null ? selectedFeatureTable.getFields().toArray(new Field[0]) : null;

                        FeatureType[] featureTypesSelectedFeature = selectedFeatureTable.getFeatureTypes() != null ? selectedFeatureTable.getFeatureTypes().toArray(new FeatureType[0]) : null;
                        editAttributeAdapter = new EditAttributeAdapter(EditTool.this.getContext(), fields,
                                featureTypesSelectedFeature,
                                selectedFeatureTable.getTypeIdField());

                        if (graphic != null) {
                            Set<String> graphicAttributes = graphic.getAttributes().keySet();

                            for (String attr : graphicAttributes) {
                                Object o = graphic.getAttributes().get(attr);
                                // Every graphic attribute whose text equals the old value is
                                // replaced, not only the type field. With valorSobrescrever 3 and
                                // novoId 5, each attribute reading "3" becomes 5.
                                if (o != null && o.toString().equals(valorSobrescrever.toString())) {
                                    graphic.getAttributes().put(attr, novoId);
                                }
                            }

                            if (graphic.getAttributes().containsKey("LOCAL_INCENDIO")) {
                                // This attribute is emptied on every type change, when present.
                                graphic.getAttributes().put("LOCAL_INCENDIO", "");
                            }

                            editAttributeAdapter.setGraphic(graphic);
                        } else {
                            editAttributeAdapter.setAttributes(selectedFeature.getAttributes());
                        }

                        // The new adapter reports to this same listener, so further type changes
                        // are handled the same way.
                        editAttributeAdapter.setTypeChangedListener(this);

                        editAttributes();
                    }
                }
            }
        };
    }

    /**
     * Opens a dialog listing the group's layers and templates; it shows an alert when there is
     * none. Picking one sets the current layer, template and metrics, creates a new feature from
     * the template, and builds an attribute adapter for its table. The sketch then starts in the
     * layer's geometry mode.
     */
    private void showFeaturesToEdit() {
        EditFeaturesDialogFragment dialogFragment = EditFeaturesDialogFragment.newInstance(
                getString(R.string.tool_edit_features));
        LegendAdapter.OnLegendItemClickListener onLegendItemClickListener = (layer, template) -> {
            dialogFragment.dismiss();
            currentFeatureTemplate = template;
            currentFeature = (FeatureLayer) layer;
            geometryMetrics = new GeometryMetrics(currentFeature.getFeatureTable().getGeometryType());
            textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
            // The measurement panel is only shown for lines and polygons; points have nothing to
            // measure.
            if(currentFeature.getFeatureTable().getGeometryType() == GeometryType.POLYGON ||
                    currentFeature.getFeatureTable().getGeometryType() == GeometryType.POLYLINE){
                linearLayoutMetricas.setVisibility(View.VISIBLE);
            }

            // preparar para carregar os componentes da feature vindo do banco de dados
            for (EditFeature editFeature : featuresToEdit) {
                // Only the EditFeature wrapping the chosen layer is used to set up the table and
                // feature.
                if (!currentFeature.equals(editFeature.getFeatureLayer())) {
                    continue;
                }

                currentGDBFeatureTable =
                        (GeodatabaseFeatureTable) currentFeature.getFeatureTable();

                Field[] fields = currentGDBFeatureTable.getFields() != null ? currentGDBFeatureTable.getFields().toArray(new Field[0]) : null;

                FeatureType[] featureTypes = currentGDBFeatureTable.getFeatureTypes() != null ? currentGDBFeatureTable.getFeatureTypes().toArray(new FeatureType[0]) : null;

                GeodatabaseFeatureTable selectedFeatureTable =
                        (GeodatabaseFeatureTable) currentFeature.getFeatureTable();
                selectedFeature = (ArcGISFeature) selectedFeatureTable.createFeature(currentFeatureTemplate);

                editAttributeAdapter = new EditAttributeAdapter(getContext(), fields,
                        featureTypes,
                        currentGDBFeatureTable.getTypeIdField());

                editAttributeAdapter.setAttributes(selectedFeature.getAttributes());
                editAttributeAdapter.setTypeChangedListener(getTypeChangedListener(null));

                break;
            }

            // Runs even when no EditFeature matched, in which case the table and adapter from any
            // previous edit are left as they were.
            startEditing(getSketchMode(currentFeature.getFeatureTable().getGeometryType()));
        };

        if (featuresToEdit != null && featuresToEdit.size() != 0) {
            dialogFragment.setInitialDialogFragmentParameters(featuresToEdit,
                    onLegendItemClickListener);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "MyDialogFragment");
        } else {
            DialogUtils.showAlertDialog(getContext(), getString(R.string.editaveis_alerta),
                    getString(R.string.editaveis_nenhuma_feature));
        }
    }

    /**
     * Maps the table's geometry type to the matching sketch mode. Any other type falls back to
     * multipoint.
     */
    private SketchCreationMode getSketchMode(GeometryType geometryType) {
        switch (geometryType) {
            case POINT:
                return SketchCreationMode.POINT;
            case POLYLINE:
                return SketchCreationMode.POLYLINE;
            case POLYGON:
                return SketchCreationMode.POLYGON;
            case MULTIPOINT:
                return SketchCreationMode.MULTIPOINT;
        }

        return SketchCreationMode.MULTIPOINT;
    }

    /**
     * Builds the units dialog. Tab 0 holds the unit choices and tab 1 the measurement type. Radio
     * buttons start on the current GeometryMetrics settings, and each change updates the settings
     * and recomputes both metric texts. Each group is toggled before its listener is attached, so
     * setting the initial state triggers no recomputation.
     */
    private AlertDialog.Builder createGeometryMetricsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_polygon_unit_metric, null);
        builder.setView(view);

        TabLayout tabLayout = view.findViewById(R.id.tablayout_metricas_geometria);

        //Propriedades linhas
        RadioGroup radioGroupUndMedidaLinear = view.findViewById(R.id.radio_group_unidade_medida_linear);
        RadioButton mediaButtonLinear = radioGroupUndMedidaLinear.findViewById(R.id.milhas);
        RadioButton metrosButtonLinear = radioGroupUndMedidaLinear.findViewById(R.id.metros);
        RadioButton quilometrosButtonLinear = radioGroupUndMedidaLinear.findViewById(R.id.quilometros);

        switch (geometryMetrics.getLinearUnitEnum()) {
            case MILHA:
                mediaButtonLinear.toggle();
                break;
            case METROS:
                metrosButtonLinear.toggle();
                break;
            case QUILOMETROS:
                quilometrosButtonLinear.toggle();
                break;
        }

        radioGroupUndMedidaLinear.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch (checkedId) {
                    case R.id.metros:
                        // The unit object and the enum are set together because GeometryMetrics
                        // keeps both, and the preselect above reads the enum.
                        geometryMetrics.setLinearUnit(new LinearUnit(LinearUnitId.METERS));
                        geometryMetrics.setLinearUnitEnum(LinearUnitEnum.METROS);
                        break;
                    case R.id.milhas:
                        geometryMetrics.setLinearUnit(new LinearUnit(LinearUnitId.MILES));
                        geometryMetrics.setLinearUnitEnum(LinearUnitEnum.MILHA);
                        break;
                    case R.id.quilometros:
                        geometryMetrics.setLinearUnit(new LinearUnit(LinearUnitId.KILOMETERS));
                        geometryMetrics.setLinearUnitEnum(LinearUnitEnum.QUILOMETROS);
                        break;
                }
                textViewMedida.setText(geometryMetrics.getMetrics(sketchLayer.getGeometry()));
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
            }
        });

        //// FIM PROPRIEDADES LINHAS

        // INICIO TIPO DE MEDIDA LINEAR
        RadioGroup radioGroupTipoMedidaLinear = view.findViewById(R.id.radio_group_tipo_medida_linha);
        RadioButton incrementalLinear = radioGroupTipoMedidaLinear.findViewById(R.id.tipo_medida_distancia_incremental);
        RadioButton ultimoPontoLinear = radioGroupTipoMedidaLinear.findViewById(R.id.tipo_medida_linear_distancia_primeiro_ultimo);

        switch (geometryMetrics.getLinearUnitTipoEnum()) {
            case INCREMENTAL:
                incrementalLinear.toggle();
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
                break;
            case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                ultimoPontoLinear.toggle();
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
                break;
        }

        radioGroupTipoMedidaLinear.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch (checkedId) {
                    case R.id.tipo_medida_distancia_incremental:
                        geometryMetrics.setLinearUnitTipoEnum(LinearUnitTipoEnum.INCREMENTAL);
                        break;
                    case R.id.tipo_medida_linear_distancia_primeiro_ultimo:
                        geometryMetrics.setLinearUnitTipoEnum(LinearUnitTipoEnum.DISTANCIA_PRIMEIRO_ULTIMO_PONTO);
                        break;
                }

                textViewMedida.setText(geometryMetrics.getMetrics(sketchLayer.getGeometry()));
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
            }
        });

        // FIM TIPO DE MEDIDA LINEAR


        //// INICIO PROPRIEDADES AREA

        RadioGroup radioGroupUndMedidaArea = view.findViewById(R.id.radio_group_unidade_medida_area);
        RadioButton accresPoligono = radioGroupUndMedidaArea.findViewById(R.id.acres);
        RadioButton hectaresPoligono = radioGroupUndMedidaArea.findViewById(R.id.hectares);
        RadioButton metrosQuadradosPoligono = radioGroupUndMedidaArea.findViewById(R.id.metros_quadrados);
        RadioButton quilometrosQuadradosPoligono = radioGroupUndMedidaArea.findViewById(R.id.quilometros_quadrados);

        switch (geometryMetrics.getAreaUnitEnum()) {
            case ACRES:
                accresPoligono.toggle();
                break;
            case HECTARES:
                hectaresPoligono.toggle();
                break;
            case METROS_QUADRADOS:
                metrosQuadradosPoligono.toggle();
                break;
            case QUILOMETROS_QUADRADOS:
                quilometrosQuadradosPoligono.toggle();
                break;
        }

        radioGroupUndMedidaArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch (checkedId) {
                    case R.id.metros_quadrados:
                        geometryMetrics.setAreaUnit(new AreaUnit(AreaUnitId.SQUARE_METERS));
                        geometryMetrics.setAreaUnitEnum(AreaUnitEnum.METROS_QUADRADOS);
                        break;
                    case R.id.acres:
                        geometryMetrics.setAreaUnit(new AreaUnit(AreaUnitId.ACRES));
                        geometryMetrics.setAreaUnitEnum(AreaUnitEnum.ACRES);
                        break;
                    case R.id.hectares:
                        geometryMetrics.setAreaUnit(new AreaUnit(AreaUnitId.HECTARES));
                        geometryMetrics.setAreaUnitEnum(AreaUnitEnum.HECTARES);
                        break;
                    case R.id.quilometros_quadrados:
                        geometryMetrics.setAreaUnit(new AreaUnit(AreaUnitId.SQUARE_KILOMETERS));
                        geometryMetrics.setAreaUnitEnum(AreaUnitEnum.QUILOMETROS_QUADRADOS);
                        break;
                }

                textViewMedida.setText(geometryMetrics.getMetrics(sketchLayer.getGeometry()));
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
            }
        });

        //// FIM PROPRIEDADES AREA


        // INICIO TIPO DE MEDIDA AREA
        RadioGroup radioGroupTipoMedidaArea = view.findViewById(R.id.radio_group_tipo_medida_poligono);
        RadioButton incremental = radioGroupTipoMedidaArea.findViewById(R.id.tipo_medida_area_incremental);
        RadioButton perimetro = radioGroupTipoMedidaArea.findViewById(R.id.tipo_medida_perimetro);
        RadioButton ultimoPonto = radioGroupTipoMedidaArea.findViewById(R.id.tipo_medida_area_distancia_primeiro_ultimo);

        switch (geometryMetrics.getAreaUnitTipoEnum()) {
            case INCREMENTAL:
                incremental.toggle();
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
                break;
            case PERIMETRO:
                perimetro.toggle();
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
                break;
            case DISTANCIA_PRIMEIRO_ULTIMO_PONTO:
                ultimoPonto.toggle();
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
                break;
        }

        radioGroupTipoMedidaArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected

                switch (checkedId) {
                    case R.id.tipo_medida_area_incremental:
                        geometryMetrics.setAreaUnitTipoEnum(AreaUnitTipoEnum.INCREMENTAL);
                        geometryMetrics.setTipoDeMedidaEnum(TipoDeMedidaEnum.AREA);
                        break;
                    case R.id.tipo_medida_perimetro:
                        // Perimeter and first-to-last distance switch a polygon to linear
                        // measurement. The unit tab then offers linear units instead of area
                        // units.
                        geometryMetrics.setAreaUnitTipoEnum(AreaUnitTipoEnum.PERIMETRO);
                        geometryMetrics.setTipoDeMedidaEnum(TipoDeMedidaEnum.LINEAR);
                        break;
                    case R.id.tipo_medida_area_distancia_primeiro_ultimo:
                        geometryMetrics.setAreaUnitTipoEnum(AreaUnitTipoEnum.DISTANCIA_PRIMEIRO_ULTIMO_PONTO);
                        geometryMetrics.setTipoDeMedidaEnum(TipoDeMedidaEnum.LINEAR);
                        break;
                }

                textViewMedida.setText(geometryMetrics.getMetrics(sketchLayer.getGeometry()));
                textViewTipoMedida.setText(geometryMetrics.getDescTipoDeMedida(getContext(), currentFeature.getFeatureTable().getGeometryType()));
            }
        });
        // FIM TIPO DE MEDIDA AREA


        switch (currentFeature.getFeatureTable().getGeometryType()) {
            case POLYLINE:

                radioGroupUndMedidaLinear.setVisibility(View.VISIBLE);

                break;
            case POLYGON:

                switch (geometryMetrics.getTipoDeMedidaEnum()) {
                    case LINEAR:
                        radioGroupUndMedidaLinear.setVisibility(View.VISIBLE);
                        break;
                    case AREA:
                        radioGroupUndMedidaArea.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the unit group matching the current measurement type and hides the
                // type groups. Tab 1 shows the type group matching the layer's geometry and hides
                // the unit groups.
                switch (tab.getPosition()) {
                    case 0:
                        radioGroupTipoMedidaArea.setVisibility(View.GONE);
                        radioGroupTipoMedidaLinear.setVisibility(View.GONE);

                        switch (geometryMetrics.getTipoDeMedidaEnum()) {
                            case LINEAR:
                                radioGroupUndMedidaLinear.setVisibility(View.VISIBLE);
                                radioGroupUndMedidaArea.setVisibility(View.GONE);
                                break;
                            case AREA:
                                switch (geometryMetrics.getTipoDeMedidaEnum()) {
                                    case AREA:
                                        radioGroupUndMedidaArea.setVisibility(View.VISIBLE);
                                        radioGroupUndMedidaLinear.setVisibility(View.GONE);
                                        break;
                                    case LINEAR:
                                        radioGroupUndMedidaLinear.setVisibility(View.VISIBLE);
                                        radioGroupUndMedidaArea.setVisibility(View.GONE);
                                        break;
                                }
                                break;
                        }
                        break;
                    case 1:
                        radioGroupUndMedidaLinear.setVisibility(View.GONE);
                        radioGroupUndMedidaArea.setVisibility(View.GONE);

                        switch (currentFeature.getFeatureTable().getGeometryType()){
                            case POLYLINE:
                                radioGroupTipoMedidaLinear.setVisibility(View.VISIBLE);
                                radioGroupTipoMedidaArea.setVisibility(View.GONE);
                                break;
                            case POLYGON:
                                radioGroupTipoMedidaArea.setVisibility(View.VISIBLE);
                                radioGroupTipoMedidaLinear.setVisibility(View.GONE);
                                break;
                        }

                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        // The empty handler is replaced after showing by the click listener below, which dismisses
        // the dialog. The settings are already applied by the radio listeners.
        DialogInterface.OnClickListener buttomAction = (dialog, which) -> { };

        builder.setPositiveButton(GISagriApplication.getAppContext().getResources().getString(R.string.edit_attr_btn_yes), buttomAction);
        return builder;
    }

    /**
     * Opens the units dialog from the metrics panel. It clears the same focus flags as the
     * attribute dialog and makes OK just close it.
     */
    private final LinearLayout.OnClickListener linearLayoutMetricasOnClickListener = view -> {
        AlertDialog alertDialog = createGeometryMetricsDialog().show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnOk.setOnClickListener(v -> alertDialog.dismiss());
    };

    /**
     * Outlines the map's extent in red, 3 pixels wide, as the area where edits are accepted. It
     * needs both the overlay and a loaded group.
     */
    private void showExtentToEdit() {
        if (toolGraphicsLayer != null && grupoEdicao != null) {
            // Exibir retângulo sobre mapa (extensão abrangida pela solicitação)
            Envelope extent = map.getExtent().getEnvelope().getExtent();
            SimpleLineSymbol extentSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                    ResourcesUtil.getColorFromResources(getActivity(), R.color.red_error), 3);

            Graphic graphic = new Graphic(extent, extentSymbol);
            this.toolGraphicsLayer.getGraphics().add(graphic);
        }
    }

    /**
     * Starts the sketch from an existing geometry, used when editing a tapped feature.
     */
    private void startEditing(Geometry geometry) {
        sketchLayer.start(geometry);
        startEditing();

    }

    /**
     * Starts an empty sketch in the given mode, used for a new feature.
     */
    private void startEditing(SketchCreationMode sketchCreationMode) {
        sketchLayer.start(sketchCreationMode);
        startEditing();
    }

    /**
     * Shows the edit toolbar, the metrics, save and cancel, and hides the new-feature button, so
     * only one edit runs at a time.
     */
    private void startEditing() {
        this.editToolbar.setVisibility(View.VISIBLE);
        linearLayoutMetricas.setVisibility(View.VISIBLE);
        fabSaveFeature.show();
        fabCloseFeature.show();
        this.fabNewFeature.hide();
    }

    /**
     * Ends the current edit. It restores the idle buttons, stops the sketch, and clears the layer
     * selection and every per-edit field. With currentFeature null again, the next map tap can
     * pick a feature.
     */
    private void stopEditing() {
        this.editToolbar.setVisibility(View.GONE);
        linearLayoutMetricas.setVisibility(View.GONE);
        fabSaveFeature.hide();
        fabCloseFeature.hide();
        this.fabNewFeature.show();
        sketchLayer.stop();

        if (currentFeature != null) {
            currentFeature.clearSelection();
        }
        currentFeature = null;
        currentGDBFeatureTable = null;
        currentFeatureTemplate = null;
        selectedFeature = null;
        isFeatureUpdating = false;

        setChipEditCoordinatesVisibility(false);
    }

    /**
     * Closes the tool, undoing what onCreateView set up. It stops GPS auto mode, removes the
     * extent overlay and the added edit layers, restores the map's touch listener, ends any edit,
     * and removes the fragment.
     */
    public void finishEditTool() {
        finishGPSAutoControlls();
        mapView.getGraphicsOverlays().remove(toolGraphicsLayer);
        // Remover as feicoes adicionadas no mapa
        for (FeatureLayer layerToRemove : editLayers) {
            mapView.getMap().getOperationalLayers().remove(layerToRemove);
        }
        // Restaurar o listener padrao da ferramenta
        mapView.setOnTouchListener(defaultOnSingleTapListener);
        stopEditing();

        finishCurrentFragment();

        setChipEditCoordinatesVisibility(false);
    }

    /**
     * Removes this fragment, tells the activity the tool finished, and stops receiving location
     * fixes. A failure while removing the location listener is ignored.
     */
    private void finishCurrentFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commit();
        ((MapActivity) getActivity()).finishTool();

        setChipEditCoordinatesVisibility(false);

        try {
            ldm.removeLocationChangedListener(locationListener);
        }catch (Exception e){
        }
    }

    /**
     * Each constant's ordinal is the id of its toolbar item. getAction must follow the same order,
     * so a new constant needs a matching case there.
     */
    public enum EditActions {
        MENU_CHECK,
        MENU_ATTR,
        MENU_UNDO,
        MENU_GPS,
        MENU_CLEAR,
        MENU_DELETE,
        MENU_GPS_AUTO,
        MENU_ATTACH;

        public static EditActions getAction(int i) {
            switch (i) {
                case 0:
                    return MENU_CHECK;
                case 1:
                    return MENU_ATTR;
                case 2:
                    return MENU_UNDO;
                case 3:
                    return MENU_GPS;
                case 4:
                    return MENU_CLEAR;
                case 5:
                    return MENU_DELETE;
                case 6:
                    return MENU_GPS_AUTO;
                case 7:
                    return MENU_ATTACH;
                default:
                    return null;
            }
        }

    }

    /**
     * Tap handler used while the tool is open. A single tap looks for a feature to edit only when
     * no edit is in progress. The default handling still runs afterwards.
     */
    public class EditCustomMapTouchListener extends DefaultMapViewOnTouchListener {

        public EditCustomMapTouchListener(Context context, MapView mapView) {
            super(context, mapView);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Verificar se ja existe uma camada selecionada
            if (currentFeature == null) {
                // Procurar pela layer clicada
                searchForFeatureToEdit(e.getX(), e.getY());
            }

            return super.onSingleTapConfirmed(e);
        }

        /**
         * Procura pela feature vindo do mapa que foi clicada
         * Procura pela(s) feature(s) na posicao que ocorreu o clique
         */
        private void searchForFeatureToEdit(float touchPointX, float touchPointY) {
            // Tries each edit layer in list order and stops at the first with a hit. Identify uses
            // a 25 pixel tolerance and returns at most one element. A hit starts an update edit of
            // that feature with its own geometry and table. Identify failures for a layer are
            // printed and the next layer is tried.
            android.graphics.Point point = new android.graphics.Point(Math.round(touchPointX), Math.round(touchPointY));
            if (featuresToEdit == null) {
                return;
            }
            for (EditFeature editFeature : featuresToEdit) {
                try {
                    // Identificar a camada clicada
                    ListenableFuture<IdentifyLayerResult> identifyFuture =
                            mapView.identifyLayerAsync(editFeature.getFeatureLayer(),
                                    point,
                                    25D,
                                    false,
                                    1);
                    // get() blocks the UI thread until the identify on this layer finishes.
                    List<GeoElement> elements = identifyFuture.get().getElements();
                    // Verificar se embaixo da camada clicada existe uma feature
                    if (!elements.isEmpty()) {
                        isFeatureUpdating = true;
                        // Selecionar o primeiro elemento
                        selectedFeature = (ArcGISFeature) elements.get(0);
                        currentGDBFeatureTable = editFeature.getGdbFeatureTable();
                        currentFeature = editFeature.getFeatureLayer();
                        currentFeature.selectFeature(selectedFeature);

                        startEditing(selectedFeature.getGeometry());

                        //Recuperar as FeatureType
                        GeodatabaseFeatureTable databaseFeatureTable = (GeodatabaseFeatureTable) currentFeature.getFeatureTable();
                        FeatureType[] featureTypes = databaseFeatureTable.getFeatureTypes().toArray(new FeatureType[0]);

                        FeatureTemplate featureTemplate = null;
                        for (FeatureType featureType : featureTypes) {
                            // The template is the first one of the feature type named like the
                            // layer; it stays null when no type has that name.
                            if (featureType.getName().equals(currentFeature.getName())) {
                                featureTemplate = featureType.getTemplates().get(0);
                                break;
                            }
                        }
                        currentFeatureTemplate = featureTemplate;

                        // Executar os dados apos o carregamento da feature
                        selectedFeature.addDoneLoadingListener(() -> {
                            Field[] fields = currentGDBFeatureTable.getFields() != null ? currentGDBFeatureTable.getFields().toArray(new Field[0]) : null;

                            FeatureType[] featureTypesSelectedFeature = currentGDBFeatureTable.getFeatureTypes() != null ? currentGDBFeatureTable.getFeatureTypes().toArray(new FeatureType[0]) : null;

                            editAttributeAdapter = new EditAttributeAdapter(getContext(), fields,
                                    featureTypesSelectedFeature,
                                    currentGDBFeatureTable.getTypeIdField());

                            Graphic graphic = new Graphic(selectedFeature.getGeometry(), selectedFeature.getAttributes());

                            editAttributeAdapter.setGraphic(graphic);

                        });
                        selectedFeature.loadAsync();

                        break;
                    }
                } catch (ExecutionException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Ties a group's feature class record to the map layer and geodatabase table built for it. The
     * tap handler and the layer chooser use it to find the table of a chosen layer.
     */
    public class EditFeature {
        private FeatureEdicao edicao;
        private FeatureLayer featureLayer;
        private GeodatabaseFeatureTable gdbFeatureTable;

        public EditFeature(FeatureEdicao edicao, FeatureLayer featureLayer, GeodatabaseFeatureTable gdbFeatureTable) {
            this.edicao = edicao;
            this.featureLayer = featureLayer;
            this.gdbFeatureTable = gdbFeatureTable;
        }

        public FeatureEdicao getEdicao() {
            return edicao;
        }

        public void setEdicao(FeatureEdicao edicao) {
            this.edicao = edicao;
        }

        public FeatureLayer getFeatureLayer() {
            return featureLayer;
        }

        public void setFeatureLayer(FeatureLayer featureLayer) {
            this.featureLayer = featureLayer;
        }

        public GeodatabaseFeatureTable getGdbFeatureTable() {
            return gdbFeatureTable;
        }

        public void setGdbFeatureTable(GeodatabaseFeatureTable gdbFeatureTable) {
            this.gdbFeatureTable = gdbFeatureTable;
        }
    }

}
