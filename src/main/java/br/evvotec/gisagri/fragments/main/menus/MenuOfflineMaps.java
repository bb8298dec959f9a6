/*
 * Shows the downloaded offline maps in a list and lets the user open, delete or sync them. The
 * list is loaded on a background task after a GPS check and then bound to an OfflineMapAdapter.
 * Swiping a row left asks before deleting the map, swiping right opens a sync dialog, and an item
 * decoration paints the gap left while rows animate. When a shared location parameter is waiting
 * in GISagriApplication, the fragment instead picks a map and opens MapActivity with that
 * parameter as JSON, clearing it on the way. A local broadcast named updateSync reloads the list,
 * and a static helper builds a dialog for choosing which kinds of content to sync.
 */
package br.evvotec.gisagri.fragments.main.menus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.DialogListMapAdapter;
import br.evvotec.gisagri.adapters.listview.OfflineMapAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.main.tabs.IReloadableFragment;
import br.evvotec.gisagri.fragments.tools.SyncMapDialogFragment;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.sync.MapSync;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.SyncOption;

import com.esri.arcgisruntime.geometry.GeographicTransformation;
import com.esri.arcgisruntime.geometry.GeographicTransformationStep;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Lifecycle order matters: onCreate registers the broadcast receiver, onActivityCreated finds the
 * RecyclerView and loads the list, and onDestroy unregisters the receiver and stops the GPS
 * helper. Methods that touch mRecyclerView directly assume onActivityCreated has already run.
 */
public class MenuOfflineMaps extends Fragment implements IReloadableFragment {

    /**
     * Request code handed to GPSUtils.isActive and matched again in onRequestPermissionsResult
     * before location updates are wired up.
     */
    private static int REQUEST_ACCESS_LOCATION_PERMISSION = 100;
    /**
     * Request code for the system location settings screen; onActivityResult re-runs the GPS check
     * only when a result carries this code.
     */
    private static int REQUEST_ENABLE_GPS = 101;
    /**
     * Replaced with a new instance on every setUpOfflineMapList call; the location listeners, the
     * permission callback and onDestroy all use whichever instance is current at that moment.
     */
    private GPSUtils gpsUtils;

    /**
     * Assigned in onActivityCreated, so it is null before that; the broadcast receiver checks for
     * null because it can fire earlier.
     */
    RecyclerView mRecyclerView;

    /**
     * Shared list of downloaded runtime maps, written by the background load and by
     * openInSelectMode and read by the adapters, removeMap and findMapByID. It stays null until
     * the first load completes.
     */
    List<Map> offlineMaps;
    /**
     * Used only to serialise the shared location parameter before it is handed to MapActivity.
     */
    private Gson gson = new Gson();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver field is set when the fragment is constructed, so it already exists here;
        // the matching unregister call is in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("updateSync"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is the layout returned by onCreateView, so it is non-null at this point in the
        // lifecycle.
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        registerForContextMenu(mRecyclerView);

        // The list is built first, so any select-mode dialog opened below appears over the
        // populated screen.
        setUpOfflineMapList();

        if (GISagriApplication.GISagriShareParameter != null)
            openInSelectMode();
    }

    @Override
    public void reloadFragment() {
        setUpOfflineMapList();
    }

    /**
     * Chooses the map for a pending share parameter by count: no maps shows an error and drops the
     * parameter, exactly one opens immediately, and more than one asks the user through a dialog.
     */
    private void openInSelectMode() {
        offlineMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();

        // Clearing the parameter here ends the share flow, so the next time the fragment is
        // created it does not retry select mode.
        if (offlineMaps == null || offlineMaps.isEmpty()) {
            DialogUtils.showAlertDialog(getContext(),
                                        getString(R.string.gisagri_share_select_map_error_map_not_found_title),
                                        getString(R.string.gisagri_share_select_map_error_map_not_found_message));
            GISagriApplication.GISagriShareParameter = null;
            return;
        }

        // With a single map there is nothing to choose, so its runtime code is used to load the
        // full GISagriMap and open it straight away.
        if (offlineMaps.size() == 1) {
            Map runtimeMap = offlineMaps.get(0);
            GISagriMap gisAgriMap = Database.TABLE_GIS_MAPA_RUNTIME.getGISagriRuntimeMap(runtimeMap.getCdMapaRuntime());
            openMapForGISagriShare(gisAgriMap);
            return;
        }

        showMapsToOpen();
    }

    /**
     * Builds a dialog whose custom view lists downloaded maps; tapping one opens it for the share,
     * and the single dialog button abandons the share.
     */
    private void showMapsToOpen() {
        AlertDialog.Builder builderOpenWith = new AlertDialog.Builder(getContext());
        // Although this is the positive button, its label is the cancel text, and it only clears
        // the share parameter so no map is opened.
        builderOpenWith.setPositiveButton(getString(R.string.gisagri_share_select_map_open_with_cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GISagriApplication.GISagriShareParameter = null;
            }
        });

        final AlertDialog dialog = builderOpenWith.create();
        // The cast requires the fragment to be hosted directly by an Activity context.
        View selectMapView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_open_in_map, null);
        dialog.setView(selectMapView);

        RecyclerView rvMapList = selectMapView.findViewById(R.id.dlg_open_with_map_list);
        ((TextView) selectMapView.findViewById(R.id.dlg_open_with_title)).setText(getString(R.string.gisagri_share_select_map_open_with_title));
        ((TextView) selectMapView.findViewById(R.id.dlg_open_with_description)).setText(getString(R.string.gisagri_share_select_map_open_with_message));


        // Opening the map consumes the share parameter, so the dialog is dismissed right after to
        // prevent a second selection.
        DialogListMapAdapter.OnItemListMapClickListener onItemListMapClickListener = new DialogListMapAdapter.OnItemListMapClickListener() {
            @Override
            public void onItemClick(GISagriMap gisAgriMap) {
                openMapForGISagriShare(gisAgriMap);
                dialog.dismiss();
            }
        };

        // The dialog lists maps from getDownloadedMaps of type MAPA, not the offlineMaps list that
        // openInSelectMode used for its count.
        List<GISagriMap> listOfMap = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps(GISagriMap.MapType.MAPA);

        rvMapList.setAdapter(new DialogListMapAdapter(listOfMap, onItemListMapClickListener));
        rvMapList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMapList.setHasFixedSize(true);

        dialog.show();
    }

    /**
     * Packs the chosen map, the shared parameter as JSON and a fixed map mode into the extras and
     * starts MapActivity.
     */
    private void openMapForGISagriShare(GISagriMap gisAgriMap) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        Bundle bundle = new Bundle();
        // The parameter is serialised before the static field is cleared on the next line;
        // swapping those two steps would serialise the cleared value instead of the shared one.
        String parameterJson = gson.toJson(GISagriApplication.GISagriShareParameter);
        GISagriApplication.GISagriShareParameter = null;
        bundle.putSerializable(MapActivity.PARAM_MAP, gisAgriMap);
        bundle.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, parameterJson);
        bundle.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Creates a fresh GPS helper and, when location is available, loads the list with distance
     * support; otherwise it offers the location settings screen and falls back to a plain list if
     * the user declines.
     */
    public void setUpOfflineMapList() {
        gpsUtils = new GPSUtils(getContext());

        if (gpsUtils.isActive(getActivity(), REQUEST_ACCESS_LOCATION_PERMISSION))
            setUpRecyclerView(true);
        else {
            // Opening this settings screen with REQUEST_ENABLE_GPS makes onActivityResult run this
            // whole method again when the user returns.
            final Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(settingsIntent, REQUEST_ENABLE_GPS);
                }
            };
            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing cancel still loads the maps, just without location-based ordering
                    // or updates.
                    setUpRecyclerView(false);
                }
            };
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.enable_gps_title), getString(R.string.enable_gps_message),
                    getString(R.string.label_ok), yesListener, getString(R.string.label_cancel), noListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: whatever the user did in settings, the GPS check repeats, so
        // the prompt appears again if location is still off.
        if (requestCode == REQUEST_ENABLE_GPS)
            setUpOfflineMapList();

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a blocking spinner, reads the downloaded maps on a background thread, then binds the
     * adapter on the UI thread and removes the spinner.
     */
    private void setUpRecyclerView(boolean gpsActive) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.gisagri_share_loading));
        // Not cancelable, so the user cannot dismiss it and interact with the list before the
        // adapter is bound.
        dialog.setCancelable(false);
        dialog.show();

        // Copied into a final local so the anonymous task below can capture it.
        final boolean finalGpsActive = gpsActive;

        AsyncTask<ProgressDialog, Void, ProgressDialog> task = new AsyncTask<ProgressDialog, Void, ProgressDialog>() {
            // Runs off the UI thread, so the database read does not block drawing; it only assigns
            // the shared offlineMaps field.
            @Override
            protected ProgressDialog doInBackground(ProgressDialog... progressDialogs) {
                //************Função: carrega a lista de mapas

                offlineMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps();
                // The dialog goes in as the task parameter and comes back as the result, so
                // onPostExecute dismisses that same instance without needing a field.
                return progressDialogs[0];
            }

            @Override
            protected void onPostExecute(ProgressDialog progressDialog) {
                if (finalGpsActive) {
                    // The first pass uses whatever location the helper already has; each later
                    // update re-runs defineNearMaps and binds a new adapter.
                    defineNearMaps(gpsUtils.getAnyLocation());
                    gpsUtils.setOnLocationChangedListener(new GPSUtils.ILocationChanged() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Location callbacks can arrive after the fragment has detached, when
                            // getActivity() is null and no adapter can be built.
                            if (getActivity() != null) {
                                defineNearMaps(location);
                                mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));
                            }
                        }
                    });
                }

                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // The adapter is bound whether or not the list is empty; only the swipe and
                // animation helpers below depend on there being rows.
                mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, finalGpsActive, onOfflineMapClick(), getActivity()));
                mRecyclerView.setHasFixedSize(true);

                // Swipe handling and the gap decoration are attached only when at least one map
                // exists.
                if (offlineMaps != null && offlineMaps.size() > 0) {
                    setUpItemTouchHelper();
                    setUpAnimationDecoratorHelper();
                }

                // Dismissed last, so the spinner covers the screen until the adapter and helpers
                // are in place.
                progressDialog.dismiss();
            }
        };

        task.execute(dialog);
    }

    /**
     * Returns a listener that opens MapActivity for a tapped map, wrapped as a GISagriMap of type
     * MAPA; unlike the share path it passes no JSON parameter and no map mode.
     */
    private OfflineMapAdapter.OnItemClickListener onOfflineMapClick() {
        return new OfflineMapAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Map map) {
                Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                GISagriMap gisagriMap = new GISagriMap(map, GISagriMap.MapType.MAPA);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MapActivity.PARAM_MAP, gisagriMap);
                mapIntent.putExtras(bundle);
                startActivity(mapIntent);
            }
        };
    }

    private void defineNearMaps(Location location) {
        // A null location skips the projection step.
        if (location != null) {
            try {
                // ArcGIS points take x as longitude and y as latitude, which is why longitude
                // comes first.
                Point pointGeographic = new Point(location.getLongitude(), location.getLatitude());

                int wkidGeographic = 4326;
                SpatialReference geographicSpatialReference = SpatialReference.create(wkidGeographic);
                int wkidWebMercator = 102100;
                GeographicTransformation geographicTransformation = GeographicTransformation.create(GeographicTransformationStep.create(wkidWebMercator));
                Point point = (Point) GeometryEngine.project(pointGeographic, geographicSpatialReference, geographicTransformation);
            } catch (Exception e) {
                // Any failure while creating the references or projecting is written to the log
                // under this class and method name and swallowed, so a location update never
                // throws out of the listener.
                ExceptionManager.writeLog("MenuOfflineMaps", "defineNearMaps", e);
            }
        }

        if (offlineMaps != null) {
            for (Map map : offlineMaps) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only when the GPS helper exists, the code is the location permission request and
        // the first permission was granted; grantResults can be empty when the request is
        // interrupted.
        if (gpsUtils != null && requestCode == REQUEST_ACCESS_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Mirrors the GPS branch of onPostExecute: compute with the current location, rebind
            // with distance support on, then follow later updates.
            defineNearMaps(gpsUtils.getAnyLocation());
            mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));
            gpsUtils.setOnLocationChangedListener(new GPSUtils.ILocationChanged() {
                @Override
                public void onLocationChanged(Location location) {
                    if (getActivity() != null) {
                        defineNearMaps(location);
                        mRecyclerView.setAdapter(new OfflineMapAdapter(offlineMaps, true, onOfflineMapClick(), getActivity()));
                    }
                }
            });

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Attaches swipe handling to the list: left swipe asks to delete a map, right swipe opens the
     * sync dialog, and onChildDraw paints the colored background and icon behind the moving row.
     */
    private void setUpItemTouchHelper() {
        // Zero drag directions disables reordering; only left and right swipes are recognised.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable xMark, yMark;
            Drawable xBackground, yBackground;
            int markMargin;
            boolean initiated;

            // Resolves colors, icons and the margin on the first draw and caches them, so
            // onChildDraw allocates nothing per frame; icons are tinted white to stand out on the
            // colored backgrounds.
            private void init() {
                xBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.grapefruit_medium));
                yBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.blue_jeans_medium));
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_delete);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                yMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_sync);
                yMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                markMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // Swipe não disponível para os cabeçalhos
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Header and empty-state rows return no swipe directions, so they cannot be swiped
                // away.
                if (viewHolder instanceof OfflineMapAdapter.OfflineMapEmptyViewHolder || viewHolder instanceof OfflineMapAdapter.OfflineMapHeaderViewHolder)
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move, which matches the zero drag flags above.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // We need to cache the adapter and position in the event that the user taps delete; 
                // we don't want to perform actions on a row that may have already changed positions 
                final int swipedPosition = viewHolder.getAdapterPosition();
                // The cast relies on setUpRecyclerView always binding an OfflineMapAdapter to this
                // list.
                final OfflineMapAdapter adapter = (OfflineMapAdapter) mRecyclerView.getAdapter();
                final Map map = adapter.getItemByPosition(swipedPosition);

                // A left swipe is a delete request and waits for confirmation; every other
                // direction is treated as sync.
                if (swipeDir == ItemTouchHelper.LEFT) {
                    DialogInterface.OnClickListener dialogClickListener;
                    dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes deletes the map from storage and then from the adapter; No calls
                            // notifyDataSetChanged so the swiped-away row is drawn back in place.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    removeMap(map);
                                    adapter.remove(swipedPosition);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    };

                    // One listener serves both buttons, and the switch above tells them apart by
                    // the button constant.
                    DialogUtils.showConfirmDialog(getActivity(),
                            GISagriApplication.getAppContext().getResources().getString(R.string.label_title_deletar_mapa),
                            GISagriApplication.getAppContext().getResources().getString(R.string.label_deseja_realmente_deletar),
                            GISagriApplication.getAppContext().getResources().getString(R.string.label_sim), dialogClickListener,
                            GISagriApplication.getAppContext().getResources().getString(R.string.label_nao), dialogClickListener);
                } else {
                    // Se está tentando sincronizar
                    adapter.notifyDataSetChanged();
                    // The row was already restored by notifyDataSetChanged, so the map stays
                    // listed while the sync dialog works on it.
                    SyncMapDialogFragment syncMapDialogFragment = SyncMapDialogFragment.newInstance("Sync", map);
                    syncMapDialogFragment.show(getActivity().getSupportFragmentManager(), "SyncFragment");
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // this method can be called for view holders that are already swiped away
                if (viewHolder.getAdapterPosition() == -1) {
                    // not interested in those
                    return;
                }

                // Resources are loaded lazily here because the first draw is the earliest point
                // where they are needed.
                if (!initiated) {
                    init();
                }

                if (dX > 0) {
                    // Draw sync
                    yBackground.setBounds(itemView.getLeft() + (int) dY, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    yBackground.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = yMark.getIntrinsicWidth();
                    int intrinsicHeight = yMark.getIntrinsicWidth();

                    // The icon sits markMargin in from the left edge and is centred vertically;
                    // with left 0, margin 16, intrinsicWidth and intrinsicHeight 48, top 200 and
                    // height 120, the bounds are 16 to 64 across and 236 to 284 down.
                    int xMarkRight = itemView.getLeft() + markMargin + intrinsicWidth;
                    int xMarkLeft = itemView.getLeft() + markMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    yMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    yMark.draw(c);
                } else {

                    // Draw delete
                    xBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    xBackground.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = xMark.getIntrinsicWidth();
                    int intrinsicHeight = xMark.getIntrinsicWidth();

                    // Mirror of the sync case against the right edge: with right 1080, margin 16
                    // and width 48 the icon spans 1016 to 1064.
                    int xMarkLeft = itemView.getRight() - markMargin - intrinsicWidth;
                    int xMarkRight = itemView.getRight() - markMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    xMark.draw(c);
                }

                // The super call applies the swipe translation to the row itself, after the
                // background and icon have been drawn.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * Adds a decoration that, while the item animator runs, fills the empty band that rows slide
     * across after a removal with a solid color.
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                // Created on the first draw and reused, so onDraw does not allocate on every
                // frame.
                background = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.flatAlizarin));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    // Children are scanned in layout order: the last one with negative translation
                    // is the bottom of the block moving down, and the first with positive
                    // translation is the top of the block moving up.
                    for (int i = 0; i < childCount; i++) {

                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {

                            // view is coming down
                            lastViewComingDown = child;

                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // When no child is translating, top and bottom both stay 0 and the bounds are
                    // empty, so nothing visible is drawn.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Removes the map from the in-memory list, then deletes its stored data in one of two ways
     * depending on whether other downloads still refer to it, with a toast when deletion fails.
     */
    private void removeMap(Map map) {
        offlineMaps.remove(map);

        // When other user downloads still reference this map, only the logged-in user's download
        // record is removed and the files remain on disk.
        if (Database.TABLE_GIS_MAPA_RUNTIME.hasMoreUserDownload(map.getCdMapaRuntime()))
            Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.removeDownRuntimeUsuarioByLoggedUserForMap(map.getCdMapaRuntime());
        else if (FileManager.removeFile(map.getUnZipPath())) {
            Database.TABLE_FILE.delete(map);
            if (!Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(map)) {
                Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(getActivity(), GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
    }

    /**
     * Static, so it can be shown from any Activity: builds a checklist of mapa, basemap and cubo
     * options and, on confirm, starts MapSync over all downloaded runtime maps restricted to the
     * checked kinds, passing finishSyncAction through to it.
     */
    public static void showSyncOptions(final Activity activity, final ParameterRunnable finishSyncAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_sync_all, null);
        builder.setView(dialogView);

        ListView lv_options = dialogView.findViewById(R.id.sync_options);
        // The abbreviations here must match both the checks in the confirm handler and the keys of
        // the lists handed to MapSync.
        SyncOption[] syncOptions = {
                new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_mapas), "mapa"),
                new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_basemaps), "basemap"),
                new SyncOption(activity.getApplicationContext().getString(R.string.sync_all_op_cubos), "cubo")
        };

        ArrayList<SyncOption> syncList = new ArrayList<>();
        syncList.addAll(Arrays.asList(syncOptions));
        final OptionsSyncArrayAdapter listOptionAdapter = new OptionsSyncArrayAdapter(dialogView.getContext(), syncList);

        lv_options.setAdapter(listOptionAdapter);

        lv_options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping anywhere on the row flips the model and then copies the new state into
                // the row's checkbox through the holder stored in the view tag.
                SyncOption un = listOptionAdapter.getItem(position);
                un.toggleChecked();
                SyncOptionsViewHolder viewHolder = (SyncOptionsViewHolder) view.getTag();
                viewHolder.getCheckBox().setChecked(un.isChecked());
            }
        });

        lv_options.setDivider(null);
        lv_options.setDividerHeight(0);

        TextView title = dialogView.findViewById(R.id.dlg_txt_tit_sync);
        title.setText(activity.getApplicationContext().getString(R.string.sync_all_btn_sync));
        TextView message = dialogView.findViewById(R.id.dlg_txt_sync);
        message.setText(activity.getApplicationContext().getString(R.string.custom_sync_msg_sync));

        // Not cancelable, so the dialog closes only through its two buttons.
        builder.setCancelable(false);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();

                        // Collects the abbreviation of each checked option in list order; each
                        // option can add at most one entry because only one of the three checks
                        // can match its abbreviation.
                        List<String> validFilters = new LinkedList<>();
                        for (int i = 0; i < listOptionAdapter.getCount(); i++) {

                            SyncOption syncOption = listOptionAdapter.getItem(i);
                            if (syncOption.getAbrev().equals("mapa") && syncOption.isChecked())
                                validFilters.add("mapa");
                            if (syncOption.getAbrev().equals("cubo") && syncOption.isChecked())
                                validFilters.add("cubo");
                            if (syncOption.getAbrev().equals("basemap") && syncOption.isChecked())
                                validFilters.add("basemap");
                        }

                        // With nothing checked the dialog closes and no sync is started.
                        if (validFilters.size() > 0) {
                            // Three empty lists keyed by content kind are handed to MapSync
                            // alongside the filters.
                            HashMap maps = new HashMap<>();

                            LinkedList offlineMaps = new LinkedList<>();
                            LinkedList offlineCube = new LinkedList<>();
                            LinkedList offlineBasemaps = new LinkedList<>();

                            maps.put("mapa", offlineMaps);
                            maps.put("basemap", offlineBasemaps);
                            maps.put("cubo", offlineCube);

                            new MapSync(activity, maps).doSync(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps(), validFilters, finishSyncAction);
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(activity.getApplicationContext().getString(R.string.custom_sync_btn_yes), dialogClickListener);
        builder.setNegativeButton(activity.getApplicationContext().getString(R.string.custom_sync_btn_no), dialogClickListener);
        builder.show();

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        if (gpsUtils != null)
            gpsUtils.stopUsingGPS();

        super.onDestroy();
    }

    /**
     * Initialised when the fragment is constructed, so it is ready for registration in onCreate.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes the rows already bound before the full reload, so a sync status change
            // shows at once.
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
                mRecyclerView.getAdapter().notifyDataSetChanged();

            setUpOfflineMapList();

            // The ID is looked up in offlineMaps as it is now; the reload started above finishes
            // later in its own task. When no map has that ID, findMapByID returns null and no
            // dialog is shown.
            if (null != intent.getStringExtra("ID")) {
                // Buscar o mapa na lista para sincronizar
                Map runtimeMap = findMapByID(intent.getStringExtra("ID"));
                if (runtimeMap != null) {
                    SyncMapDialogFragment syncMapDialogFragment = SyncMapDialogFragment.newInstance("Sync",
                            runtimeMap);
                    syncMapDialogFragment.show(getActivity().getSupportFragmentManager(), "SyncFragment");
                }
            }
        }
    };

    /**
     * Linear search over the current offlineMaps for the first map whose runtime code equals the
     * given ID; returns null when the list is unset or nothing matches.
     */
    private Map findMapByID(String mapID) {
        if (offlineMaps == null)
            return null;
        for (Map runtimeMap : offlineMaps) {
            if (runtimeMap.getCdMapaRuntime().equals(mapID))
                return runtimeMap;
        }
        return null;
    }

    /**
     * Stored as the row view's tag so a recycled row can reach its checkbox and label without
     * repeated findViewById calls.
     */
    private static class SyncOptionsViewHolder {
        private CheckBox checkBox;
        private TextView textView;

        public SyncOptionsViewHolder(TextView textView, CheckBox checkbox) {
            this.checkBox = checkbox;
            this.textView = textView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getTextView() {
            return textView;
        }
    }

    /**
     * Binds SyncOption items to rows holding a label and a checkbox, keeping each checkbox in step
     * with its option whether the row or the checkbox is tapped.
     */
    private static class OptionsSyncArrayAdapter extends ArrayAdapter<SyncOption> {
        private LayoutInflater inflater;

        public OptionsSyncArrayAdapter(Context context, List<SyncOption> users) {
            // The row layout and text id satisfy ArrayAdapter's constructor, but getView below
            // inflates and fills the rows itself.
            super(context, R.layout.listview_row_sync_options, R.id.sync_options_text, users);

            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            SyncOptionsViewHolder viewHolder;
            CheckBox checkBox;
            TextView textView;
            SyncOption user = getItem(position);

            // A new row gets its holder and one click listener; a recycled row reuses both from
            // its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_row_sync_options, null);

                textView = convertView.findViewById(R.id.sync_options_text);
                checkBox = convertView.findViewById(R.id.sync_options_check);

                viewHolder = new SyncOptionsViewHolder(textView, checkBox);
                convertView.setTag(viewHolder);

                // The listener is created once per inflated row and reads the checkbox tag on each
                // click, so it updates whichever option the recycled row currently shows.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        SyncOption un = (SyncOption) cb.getTag();
                        un.setChecked(cb.isChecked());
                    }
                });
            } else {
                viewHolder = (SyncOptionsViewHolder) convertView.getTag();
                checkBox = viewHolder.getCheckBox();
                textView = viewHolder.getTextView();
            }

            // The tag is reset on every bind so the click listener above always targets this
            // position's option.
            checkBox.setTag(user);
            checkBox.setChecked(user.isChecked());
            textView.setText(user.getName());
            return convertView;
        }
    }
}
