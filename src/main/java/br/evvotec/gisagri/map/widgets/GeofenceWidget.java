/*
 * Draws geofence features, and optionally their buffers, as feature layers on the MapActivity's
 * map, lets the user hide geofences through a dialog, and reports the geofence under a screen tap.
 * The constructor loads every geofence row, and startTool and endTool draw or remove the layers.
 * drawGeofences first clears previously added layers. It then loads a mobile map package from the
 * work folder's geofences directory, or the geofence geodatabase when none exists, and adds
 * matching layers asynchronously with hidden geofences filtered out. currentLayers records what
 * was added and is used both for removal and for identify.
 */
package br.evvotec.gisagri.map.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.GeofenceMenuAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.geofence.GeofenceDAO;
import br.evvotec.gisagri.models.Geofence;
import br.evvotec.gisagri.models.GeofenceGeometry;
import br.evvotec.gisagri.models.IGeofenceSelectResult;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.ResourcesUtil;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.GeoElement;
import com.esri.arcgisruntime.mapping.MobileMapPackage;
import com.esri.arcgisruntime.mapping.view.IdentifyLayerResult;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeofenceWidget {
    private MapActivity activity;
    private MapView mapView;
    /**
     * Set by startTool and cleared by endTool; only endTool's removal depends on it.
     */
    private boolean isOpen = false;
    /**
     * Stored for callers only; nothing in this class reads it.
     */
    private boolean isShowingFragment;
    /**
     * Compared against layer or table names without regard to case to pick which layers to draw.
     */
    private static String GEOFENCES_TABLE = "GEOFENCES";
    private static String BUFFERS_TABLE = "GEOFENCES_BUFFERS";
    /**
     * Layers this widget added to the map; null when none. It is filled from asynchronous load
     * callbacks, so it can still grow after drawGeofences returns.
     */
    private List<FeatureLayer> currentLayers = null;

    //Seleção dos Geofences
    private List<Geofence> allGeofences;
    /**
     * Buffer choice last applied in the dialog; it presets the dialog's switch, while startTool
     * always draws without buffers.
     */
    boolean showBuffers = false;

    public GeofenceWidget(MapActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
        // Loaded once here; applying the dialog replaces it with the adapter's items.
        allGeofences = Database.TABLE_GEOFENCE.listAll();
    }

    public boolean isOpen(){
        return isOpen;
    }

    public boolean isShowing() {
        return isShowingFragment;
    }

    public void setShowing(boolean isShowingFragment) {
        this.isShowingFragment = isShowingFragment;
    }

    public List<Geofence> getGeofences(){
        return allGeofences;
    }

    /**
     * On first open with no map view it marks the tool open and returns; otherwise, including when
     * already open, it redraws the geofences without buffers.
     */
    public void startTool() {
        if(!isOpen){
            isOpen = true;
            if(mapView == null)
                return;
        }
        drawGeofences(false);
    }

    /**
     * Removes layers only when the tool was open; isOpen is cleared even when mapView is null, and
     * in that case layers stay.
     */
    public void endTool() {
        if(isOpen){
            isOpen = false;
            if(mapView == null)
                return;

            clearLayers();
        }
    }

    /**
     * Removes exactly the recorded layers and resets the list to null; a layer whose asynchronous
     * load finishes later is still added after this.
     */
    private void clearLayers() {
        if(currentLayers != null){
            for (FeatureLayer featureLayer : currentLayers) {
                mapView.getMap().getOperationalLayers().remove(featureLayer);
            }
            currentLayers = null;
        }
    }

    /**
     * Opens a dialog that the back key and outside taps can't close, listing a copy of the
     * geofences plus a buffer switch preset from showBuffers. Apply adopts the adapter's items,
     * drops their first entry, saves the switch and redraws; the other button only dismisses.
     */
    public void showGeofencesMenu(){
        final GeofenceMenuAdapter geofenceMenuAdapter; //Referencia para recarregar o adapter

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final View mView = activity.getLayoutInflater().inflate(R.layout.dialog_geofences_menu, null);
        alertDialogBuilder.setView(mView);
        final Switch swShowBuffers = mView.findViewById(R.id.geofences_sw_show_buffers);
        swShowBuffers.setChecked(showBuffers);

        final RecyclerView listView = mView.findViewById(R.id.geofences_menu_itens);
        // The cast requires allGeofences to be an ArrayList, else ClassCastException; clone() is
        // shallow, so the lists are separate but Geofence objects are shared.
        geofenceMenuAdapter = new GeofenceMenuAdapter(activity, (ArrayList<Geofence>) ((ArrayList<Geofence>)allGeofences).clone());
        listView.setAdapter(geofenceMenuAdapter);
        listView.setLayoutManager(new LinearLayoutManager(activity));

        alertDialogBuilder.setCancelable(false);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        allGeofences = geofenceMenuAdapter.getItems();
                        // Assumes the adapter list has a leading extra entry; on an empty list
                        // remove(0) throws.
                        allGeofences.remove(0);//remove todos
                        showBuffers = swShowBuffers.isChecked();

                        drawGeofences(showBuffers);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        alertDialogBuilder.setPositiveButton(activity.getString(R.string.dlg_btn_yes_apply), dialogListener);
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.dlg_btn_no_apply), dialogListener);
        alertDialogBuilder.show();
    }

    /**
     * Draws with buffers without updating the showBuffers field, so the dialog switch keeps its
     * old state.
     */
    public void showBuffers() {
        drawGeofences(true);
    }


    private void drawGeofences(boolean buffers){
        clearLayers();
        try {
            // Looks for a .mmpk file under the work folder's geofences directory; when none is
            // found the geodatabase branch is used.
            File newMap = new File(FileManager.getCurrentWorkFolderOnlyToRead()+"/geofences");
            File mapFile = FileManager.findFileByType(newMap, ".mmpk", true, true);
            if(mapFile != null){
                final MobileMapPackage mmpk = new MobileMapPackage(mapFile.getPath());
                // Runs once the package finishes loading; if the load fails, nothing is drawn and
                // no error is reported.
                mmpk.addDoneLoadingListener(() -> {
                    if (mmpk.getLoadStatus() == LoadStatus.LOADED) {
                        final ArrayList<FeatureLayer> layers = new ArrayList<>();
                        // The cast assumes every operational layer of the first map is a
                        // FeatureLayer; any other layer type throws ClassCastException inside this
                        // listener.
                        for (Layer l : mmpk.getMaps().get(0).getOperationalLayers()) {
                            layers.add((FeatureLayer) l);
                        }

                        // The layers are taken off the package's own map before being added to the
                        // map view's map.
                        mmpk.getMaps().get(0).getOperationalLayers().clear();
                        for (final FeatureLayer layer : layers) {
                            layer.addDoneLoadingListener(() -> {
                                // Keeps GEOFENCES always and GEOFENCES_BUFFERS only when buffers
                                // is true, ignoring case; for example, with buffers false a layer
                                // named geofences_buffers returns here.
                                if (!(buffers && BUFFERS_TABLE.equalsIgnoreCase(layer.getName()))  && !(GEOFENCES_TABLE.equalsIgnoreCase(layer.getName()))) {
                                    return;
                                }

                                //FIXME: Criar um mapa que contem as regras
                                if (allGeofences.size() > 0) {
                                    // Builds a quoted, comma-separated list of hidden ids; with
                                    // ids 3 and 7 hidden the string is "3","7", and cutting the
                                    // trailing comma gives GEOFENCE_ID not in ("3","7").
                                    String definitionExpression = "";
                                    for (Geofence geofence : allGeofences) {
                                        definitionExpression += (!geofence.isVisible() ? "\"" + geofence.getId() + "\"," : "");
                                    }

                                    // When every geofence is visible, no expression is set and all
                                    // features show.
                                    if(!"".equals(definitionExpression))
                                        layer.setDefinitionExpression("GEOFENCE_ID not in (" + definitionExpression.substring(0, definitionExpression.length() - 1) + ")");
                                }

                                // Created lazily because clearLayers resets it to null.
                                if(currentLayers == null)
                                    currentLayers = new ArrayList<>();

                                currentLayers.add(layer);
                                mapView.getMap().getOperationalLayers().add(layer);
                            });
                            // Each layer loads on its own, so layers reach the map in
                            // load-completion order rather than package order.
                            layer.loadAsync();
                        }
                    }
                });
                mmpk.loadAsync();
            }else{
                // Fallback: opens the geodatabase named by GeofenceDAO.GEODB_NAME at the geofence
                // table's path.
                final Geodatabase geodatabase = new Geodatabase(Database.TABLE_GEOFENCE.getPath() + GeofenceDAO.GEODB_NAME);
                geodatabase.addDoneLoadingListener(() -> {
                    for (GeodatabaseFeatureTable table : geodatabase.getGeodatabaseFeatureTables()) {
                        // Same selection as the package branch, done by upper-casing the table
                        // name.
                        if (!(buffers && BUFFERS_TABLE.equals(table.getTableName().toUpperCase())) && !(GEOFENCES_TABLE.equals(table.getTableName().toUpperCase()))) {
                            continue;
                        }
                        table.addDoneLoadingListener(() -> {
                            // The layer is built only after its table has loaded, then filtered by
                            // hidden ids exactly as in the package branch.
                            final FeatureLayer layer = new FeatureLayer(table);

                            //FIXME: Criar um mapa que contem as regras
                            if (allGeofences.size() > 0) {
                                String definitionExpression = "";
                                for (Geofence geofence : allGeofences) {
                                    definitionExpression += (!geofence.isVisible() ? "\"" + geofence.getId() + "\"," : "");
                                }

                                if(!"".equals(definitionExpression))
                                    layer.setDefinitionExpression("GEOFENCE_ID not in (" + definitionExpression.substring(0, definitionExpression.length() - 1) + ")");
                            }

                            if(currentLayers == null)
                                currentLayers = new ArrayList<>();

                            currentLayers.add(layer);
                            mapView.getMap().getOperationalLayers().add(layer);
                        });
                        table.loadAsync();
                    }
                });
                geodatabase.loadAsync();
            }
        }catch (Exception ex){
            // Catches only failures while starting the loads; exceptions inside the asynchronous
            // listeners are not caught here.
            ex.printStackTrace();
        }
    }


    /**
     * Runs an asynchronous identify with tolerance 10 on each drawn layer. For every Feature whose
     * GEOFENCE_ID matches a geofence row, it reports a GeofenceGeometry holding that geofence and
     * its DESCRIPTION, or an empty description when the attribute is absent.
     */
    public void getSelectedGeofence(float x, float y, IGeofenceSelectResult onGeofenceSelect){
        // Rounds the float tap coordinates to an Android screen point, as identifyLayerAsync
        // expects.
        Point screenPoint = new Point(Math.round(x ), Math.round(y));
        //Percorre todas as camadas
        if(currentLayers != null)
        for (FeatureLayer layer : currentLayers) {
            //Select feature from layer
            final ListenableFuture<IdentifyLayerResult> selectedFeatureFutures = mapView.identifyLayerAsync(layer, screenPoint, 10d, false);
            selectedFeatureFutures.addDoneListener(() -> {
                try {
                    //Recupera o feature selecionado
                    final IdentifyLayerResult result = selectedFeatureFutures.get();
                    if(result != null){
                        for (GeoElement element : result.getElements()) {
                            if(element instanceof Feature){
                                final Feature feature = (Feature) element;
                                //get selected feature attributes
                                final Geofence geofence = Database.TABLE_GEOFENCE.getFirst(Database.TABLE_GEOFENCE.COLUMN_ID + "=?", new String[]{String.valueOf(feature.getAttributes().get("GEOFENCE_ID"))});
                                if(geofence != null){
                                    final GeofenceGeometry geofenceGeometry = new GeofenceGeometry();
                                    geofenceGeometry.setGeofence(geofence);
                                    final Object des = feature.getAttributes().get("DESCRIPTION");
                                    geofenceGeometry.setDescription(des == null ? "" : String.valueOf(des));
                                    onGeofenceSelect.onSelect(geofenceGeometry);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged for that layer only; other layers still report.
                    ExceptionManager.writeLog(getClass().getName(), "getSelectedGeofence", e);
                }
            });
        }
        // Runs synchronously before any identify result arrives, so the listener first gets null
        // and then zero or more geofences.
        onGeofenceSelect.onSelect(null);
    }

    /**
     * Builds a drawable name from geofence_ plus the icon with hyphens turned into underscores;
     * for example, icon a-b gives geofence_a_b. A null or empty icon uses geofence_default, and so
     * do a name with no matching resource (getIdentifier returns 0) and any exception.
     */
    public Drawable getGeofenceDrawableIcon(Geofence geofence){
        try{
            String icon = "geofence_" + (geofence.getIcon() == null || "".equals(geofence.getIcon()) ? "default" : geofence.getIcon().replace("-","_"));
            final int resourceId = activity.getResources().getIdentifier(icon, "drawable", activity.getPackageName());

            if(resourceId == 0)
                return ResourcesUtil.getDrawableFromResources(activity, R.drawable.geofence_default);
            else
                return ResourcesUtil.getDrawableFromResources(activity, resourceId);
        }catch (Exception ex){
            return ResourcesUtil.getDrawableFromResources(activity, R.drawable.geofence_default);
        }
    }
}
