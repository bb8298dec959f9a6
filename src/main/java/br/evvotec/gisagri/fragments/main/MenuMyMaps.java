/*
 * Lists the maps the user has downloaded, marks which ones contain the device's current location,
 * and opens a chosen map in MapActivity. On start the fragment checks GPS and offers the location
 * settings screen, then loads the maps off the main thread and fills the RecyclerView. When the
 * static GISagriApplication.GISagriShareParameter is set, it also picks a map to receive that
 * shared value: directly if there is one map, or from a dialog if there are several. Swiping a map
 * row left asks for confirmation, then removes the user's link to the map, or deletes the file and
 * its rows. Item-touch and decoration helpers draw the swipe and removal backgrounds.
 */
package br.evvotec.gisagri.fragments.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.DialogListMapAdapter;
import br.evvotec.gisagri.adapters.listview.MapAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.fragments.main.tabs.IReloadableFragment;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.GPSUtils;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.google.gson.Gson;

import java.util.List;

public class MenuMyMaps  extends Fragment implements IReloadableFragment {
    /**
     * Bound in onActivityCreated; the location listener, swipe callback and decoration all read
     * the adapter through this view.
     */
    RecyclerView recyclerView;
    /**
     * Replaced by each loadDownloadedMapas call and shrunk by removeMap; the same list object is
     * handed to MapAdapter and DialogListMapAdapter.
     */
    List<GISagriMap> myMaps;
    private final Gson gson = new Gson();
    /**
     * Recreated on every setUpOfflineMapList call; onActivityResult and the location listener use
     * the latest instance.
     */
    private GPSUtils gpsUtils;
    /**
     * Request code handed to GPSUtils.isActive when it checks location access.
     */
    private static final int REQUEST_ACCESS_LOCATION_PERMISSION = 100;
    /**
     * Request code for the settings screen; onActivityResult matches it to know the user is back
     * from enabling GPS.
     */
    private static final int REQUEST_ENABLE_GPS = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_main_my_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        registerForContextMenu(recyclerView);

        // The list setup starts before the share check; both paths assign myMaps through
        // loadDownloadedMapas.
        setUpOfflineMapList();
        // A pending shared value from another screen switches the fragment into picking a map to
        // open it with.
        if (GISagriApplication.GISagriShareParameter != null) {
            openInSelectMode();
        }
    }

    private void openInSelectMode() {
        // The callback runs synchronously on the main thread, right after myMaps is reloaded from
        // the database.
        loadDownloadedMapas(() -> {
            if (myMaps.isEmpty()) {
                DialogUtils.showAlertDialog(getContext(),
                        getString(R.string.gisagri_share_select_map_error_map_not_found_title),
                        getString(R.string.gisagri_share_select_map_error_map_not_found_message));
                // Clearing the shared value on every exit path stops a later onActivityCreated
                // from starting select mode again.
                GISagriApplication.GISagriShareParameter = null;
                return;
            }
            // With exactly one map there is nothing to choose, so it opens without a dialog.
            if (myMaps.size() == 1) {
                openMapForGISagriShare(myMaps.get(0));
            } else {
                showMapsToOpen();
            }
        });
    }

    private void showMapsToOpen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The only button cancels, and dropping the shared value ends select mode.
        builder.setPositiveButton(getString(R.string.gisagri_share_select_map_open_with_cancel_text),
                (dialog, which) -> GISagriApplication.GISagriShareParameter = null);

        AlertDialog dialogBox = builder.create();
        View dialogView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_open_in_map, null);
        dialogBox.setView(dialogView);

        RecyclerView recyclerView = dialogView.findViewById(R.id.dlg_open_with_map_list);
        TextView txtTitle = dialogView.findViewById(R.id.dlg_open_with_title);
        txtTitle.setText(getString(R.string.gisagri_share_select_map_open_with_title));
        TextView txtDescription = dialogView.findViewById(R.id.dlg_open_with_description);
        txtDescription.setText(getString(R.string.gisagri_share_select_map_open_with_message));
        // Choosing a row opens that map with the shared value and closes the picker.
        DialogListMapAdapter.OnItemListMapClickListener itemListener = map -> {
            openMapForGISagriShare(map);
            dialogBox.dismiss();
        };
        DialogListMapAdapter dialogAdapter = new DialogListMapAdapter(myMaps, itemListener);
        recyclerView.setAdapter(dialogAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        dialogBox.show();
    }

    private void openMapForGISagriShare(GISagriMap gisAgriMap) {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        Bundle bundle = new Bundle();
        // The shared value is turned into JSON before the static field is cleared; in the reverse
        // order the JSON would encode null.
        String json = gson.toJson(GISagriApplication.GISagriShareParameter);
        GISagriApplication.GISagriShareParameter = null;
        bundle.putSerializable(MapActivity.PARAM_MAP, gisAgriMap);
        bundle.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, json);
        // Unlike a plain tap from onMapClick, this intent also carries the JSON and a mode string
        // telling MapActivity how to use it.
        bundle.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void setUpOfflineMapList() {
        // If GPS is not enabled ask user permission to enable it
        gpsUtils = new GPSUtils(getContext());
        // If GPS is off, the user picks: OK opens system settings and the result arrives in
        // onActivityResult, while Cancel builds the list without proximity ordering.
        if (!gpsUtils.isActive(getActivity(), REQUEST_ACCESS_LOCATION_PERMISSION)) {
            Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            DialogInterface.OnClickListener positiveButtonClick = (dialog, which) ->
                    startActivityForResult(gpsSettingsIntent, REQUEST_ENABLE_GPS);

            DialogInterface.OnClickListener negativeButtonClick = (dialog, which) ->
                    setUpRecyclerView(false);

            DialogUtils.showConfirmDialog(getContext(),
                    getString(R.string.enable_gps_title),
                    getString(R.string.enable_gps_message),
                    getString(R.string.label_ok),
                    positiveButtonClick,
                    getString(R.string.label_cancel),
                    negativeButtonClick);
        } else {
            setUpRecyclerView(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If GPS is still off after returning from settings, the list is rebuilt after 5000 ms.
        // That rebuild shows the enable prompt again if GPS is still off. A fragment that has left
        // its activity by then (the screen was turned) rebuilds nothing; its dialog went with that
        // activity.
        if (requestCode == REQUEST_ENABLE_GPS) {
            // A check that succeeds restarts the whole setup, which then takes the GPS-enabled
            // path.
            if (gpsUtils.isActive(getActivity(), REQUEST_ACCESS_LOCATION_PERMISSION)) {
                // setUpOfflineMapList again
                setUpOfflineMapList();
            } else {
                // Wait 5 seconds and get locations again
                Dialog dialog = DialogUtils.showProgressDialog(getContext(), getString(R.string.getting_gps_data), true);
                // The progress dialog stays up for the full delay and is dismissed only after the
                // rebuild is started.
                new Handler().postDelayed(() -> {
                            if (getActivity() == null)
                                return;

                            setUpOfflineMapList();
                            dialog.dismiss();
                        },
                        5000);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setUpRecyclerView(boolean gpsActive) {
        // Cancelable is false so the user cannot interact with the list while it is loading; the
        // dialog goes through the task so onPostExecute can close it.
        ProgressDialog progressDialog = new ProgressDialog(getView().getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.gisagri_share_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AsyncTask<ProgressDialog, Void, ProgressDialog> task = new AsyncTask<ProgressDialog, Void, ProgressDialog>() {
            @Override
            protected ProgressDialog doInBackground(ProgressDialog... pd) {
                // The database read runs on the AsyncTask worker thread; no callback is passed, so
                // only myMaps changes here.
                loadDownloadedMapas(null);
                return pd[0];
            }

            @Override
            protected void onPostExecute(ProgressDialog ml) {
                try {
                    // Maps get ordered depending on the map user proximity
                    if (gpsActive) {
                        // The first marking uses whatever location GPSUtils already has; it may be
                        // null, and then every map is marked not near.
                        defineNearMaps(gpsUtils.getAnyLocation());
                        // Each location update marks the maps again and replaces the adapter so
                        // the near flags are redrawn. The listener returns early once the fragment
                        // has no activity.
                        gpsUtils.setOnLocationChangedListener(location -> {
                            if (getActivity() == null)
                                return;

                            defineNearMaps(location);
                            recyclerView.setAdapter(new MapAdapter(myMaps, true, onMapClick(), getActivity()));
                        });
                    }

                    // Update view map list
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    // The gpsActive flag is passed on to MapAdapter, so a list built after the
                    // user declined GPS is built without proximity.
                    recyclerView.setAdapter(new MapAdapter(myMaps, gpsActive, onMapClick(), getActivity()));
                    recyclerView.setHasFixedSize(true);

                    // Swipe and removal-background helpers are attached only when at least one map
                    // loaded; an empty list gets neither.
                    if (myMaps != null && myMaps.size() > 0) {
                        setUpItemTouchHelper();
                        setUpAnimationDecoratorHelper();
                    }

                    ml.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The dialog is dismissed on failure too; otherwise the non-cancelable spinner
                    // would stay on screen.
                    ml.dismiss();
                }
            }
        };
        task.execute(progressDialog);
    }

    private void loadDownloadedMapas(Runnable args) {
        // Fetches from the database the maps downloaded by the user.
        myMaps = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser();

        if (args != null) {
            args.run();
        }
    }

    /**
     *
     * @param location Anylocation of the user
     */
    private void defineNearMaps(Location location) {
        // The point starts as null and valid starts as false, so a null location or a failed
        // projection leaves every map with an extent marked not near.
        Point point = null;
        boolean valid = false;
        try {
            if(location!=null) {
                // The point uses longitude as x and latitude as y, in WGS84 (WKID 4326).
                point = new Point(location.getLongitude(), location.getLatitude(), SpatialReference.create(4326));
                // The point is projected to Web Mercator (WKID 102100) before it is tested against
                // each map's extent envelope.
                point = (Point) GeometryEngine.project(point, SpatialReference.create(102100));
                valid = point!=null;
            }
        }catch(Exception e){ExceptionManager.writeLog("MenuMyMaps", "defineNearMaps", e);}


        for (GISagriMap map : myMaps) {
            // A map with no extent cannot be tested, so it is always marked not near.
            if (map.getExtent() == null) {
                map.setNear(false);
            } else {
                // A valid point inside the envelope sets near to true. For example, a user
                // standing inside a farm's extent gets true for that map and false for maps
                // elsewhere.
                map.setNear(valid && GeometryEngine.intersects(point, map.getExtent().getEnvelope()));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setUpItemTouchHelper() {
        // No drag directions (0) and left swipes only; getSwipeDirs further narrows which rows can
        // be swiped at all.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable xMark;
            Drawable yMark;
            Drawable xBackground;
            Drawable yBackground;
            int markMargin;

            // Set once init has run, so the drawables are created on the first onChildDraw call
            // and not in the constructor.
            boolean initiated;

            private void init() {
                xBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.grapefruit_medium));
                yBackground = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.blue_jeans_medium));
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_delete);
                // The -1 colour int is opaque white, so SRC_ATOP tints the icon white over the
                // coloured background.
                xMark.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
                yMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_sync);
                yMark.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
                markMargin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is disabled, so reordering never happens.
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                MapAdapter adapter = (MapAdapter) recyclerView.getAdapter();

                // Returns whether the view is of the GISagriMap Object
                if (viewHolder instanceof MapAdapter.MapEmptyViewHolder || viewHolder instanceof MapAdapter.MapViewHeaderViewHolder)
                    return 0;

                // Returns if it is of type DOWNLOADMAP - those maps can only be removed if they are downloaded
                if (viewHolder.getAdapterPosition() > -1)
                    if (adapter.getItemByPosition(viewHolder.getAdapterPosition()).getType() != GISagriMap.MapType.MAPA)
                        return 0;

                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is read now, before the confirm dialog, and the listener later
                // removes the adapter row at that same index.
                int position = viewHolder.getAdapterPosition();
                MapAdapter adapter = (MapAdapter) recyclerView.getAdapter();
                GISagriMap map = adapter.getItemByPosition(position);

                // Repeats the swipe filter so only MAPA rows ever reach the delete prompt.
                if (direction != ItemTouchHelper.LEFT || map.getType() != GISagriMap.MapType.MAPA)
                    return;

                // If there is more than one real user for the same map, destroy the DownRuntimeUsuario association
                // If it is the only, deletes the assosiation and the map file
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // The row is removed from the adapter only if removeMap reports
                            // success.
                            if (removeMap(map)) adapter.remove(position);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Answering No rebinds all rows, which brings the swiped row back into
                            // view.
                            adapter.notifyDataSetChanged();
                            break;
                    }
                };

                // The same listener handles both buttons and tells them apart by which.
                DialogUtils.showConfirmDialog(getActivity(),
                        GISagriApplication.getAppContext().getResources().getString(R.string.label_title_deletar_mapa),
                        GISagriApplication.getAppContext().getResources().getString(R.string.label_deseja_realmente_deletar),
                        GISagriApplication.getAppContext().getResources().getString(R.string.label_sim),
                        listener,
                        GISagriApplication.getAppContext().getResources().getString(R.string.label_nao), listener);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // skip holders that have no adapter position
                if (viewHolder.getAdapterPosition()==-1) {
                    return;
                }

                if(!initiated)
                    init();


                // draw red/blue background
                if (dX > 0) {
                    // dX above zero is a rightward swipe, which paints the blue background and the
                    // sync icon.
                    yBackground.setBounds(itemView.getLeft() + (int) dY, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    yBackground.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicMarkWidth = yMark.getIntrinsicWidth();
                    int intrinsicMarkHeight = yMark.getIntrinsicWidth();

                    // calculate yMark bounds

                    int yMarkLeft = itemView.getLeft() + markMargin;
                    int yMarkRight = itemView.getLeft() + markMargin + intrinsicMarkWidth;
                    // Centers the icon vertically. For example, top 100, bottom 180 and a 48px
                    // icon give a height of 80, so the icon spans 116 to 164.
                    int yMarkTop = itemView.getTop() + (itemHeight - intrinsicMarkHeight) / 2;
                    int yMarkBottom = yMarkTop + intrinsicMarkHeight;
                    yMark.setBounds(yMarkLeft, yMarkTop, yMarkRight, yMarkBottom);

                    yMark.draw(c);

                } else {
                    // dX is negative for a left swipe, so the red strip runs from right+dX to the
                    // right edge. For example, right 1080 and dX -200 give a strip from 880 to
                    // 1080.
                    xBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    xBackground.draw(c);

                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicMarkWidth = xMark.getIntrinsicWidth();
                    int intrinsicMarkHeight = xMark.getIntrinsicWidth();

                    // calculate xMark bounds

                    int xMarkLeft = itemView.getRight() - markMargin - intrinsicMarkWidth;
                    int xMarkRight = itemView.getRight() - markMargin;
                    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicMarkHeight) / 2;
                    int xMarkBottom = xMarkTop + intrinsicMarkHeight;
                    xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                    xMark.draw(c);
                }
                // super translates the row itself; the background is painted first so the moving
                // row is drawn over it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleCallback);
        mItemTouchHelper.attachToRecyclerView(this.recyclerView);
    }

    private boolean removeMap(GISagriMap map){
        //Remove only DownRuntime from the User, but let the file and database as it is
        if (map.getType() == GISagriMap.MapType.MAPA){
            // If other users also downloaded this map, only the logged-in user's link to it is
            // removed; the file and map rows are kept.
            if (Database.TABLE_GIS_MAPA_RUNTIME.hasMoreUserDownload(map.getId())){
                Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.removeDownRuntimeUsuarioByLoggedUserForMap(map.getId());
                myMaps.remove(map);
                return true;
            //Deletes the file and all its association with the database
            } else {
                // The database rows are touched only after the file is deleted; if deletion fails,
                // a toast is shown and the method returns false with nothing changed.
                if (FileManager.removeFile(map.getPath())){
                    Database.TABLE_FILE.delete(map.getId());

                    // If the runtime map row cannot be removed, the map stays in myMaps and false
                    // tells onSwiped to keep the row.
                    if (!Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(map.getId())){
                        Toast.makeText(getActivity(),
                                GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa),
                                Toast.LENGTH_LONG).show();
                        return false;
                    }

                    myMaps.remove(map);
                    return true;
                } else {
                    Toast.makeText(getActivity(),
                            GISagriApplication.getAppContext().getResources().getString(R.string.erro_remover_mapa),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Any other map type is only dropped from the in-memory list, and the method still
            // returns false.
            myMaps.remove(map);
        }
        return false;
    }

    private void setUpAnimationDecoratorHelper() {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            // Runs lazily on the first onDraw, like init in the swipe callback.
            private void init() {
                background = new ColorDrawable(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.grapefruit_medium));
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only swipe-deleting
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down, some might be animating up to close the gap left by the removed item
                    // note this is not exclusive, both movement can happen at the same time
                    // to reproduce this leave just enough items so the first one and the last one would be just billowed
                    // when removing one of them, they both need to be animated to their final position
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
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // Negative translation means the view is drawn above its final place and
                        // is moving down. The loop keeps the last such view and the first view
                        // moving up.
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
                        // Only downward movement: the band runs from where the view is now drawn
                        // down to its final bottom.
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        // Only upward movement: the band runs from the view's final top down to
                        // where it is drawn now.
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If nothing is translating, top and bottom stay 0 and the band has no height.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }

        });
    }

    private MapAdapter.OnItemClickListener onMapClick() {
        // A plain tap passes only the map, with no shared JSON or mode, and any failure starting
        // the activity is logged instead of thrown.
        return map -> {
            try {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(MapActivity.PARAM_MAP, map);
                intent.putExtras(bundle);
                startActivity(intent);
            } catch (Exception e) {
                ExceptionManager.writeLog(getClass().getName(), "onCreate", e);
            }
        };
    }

    /**
     * Required by IReloadableFragment; the body is empty, so a reload request leaves the list
     * unchanged.
     */
    @Override
    public void reloadFragment() {

    }
}
