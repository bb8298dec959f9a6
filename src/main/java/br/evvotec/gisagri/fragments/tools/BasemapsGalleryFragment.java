/*
 * Fills one basemap list page, offline or online, chosen by the type argument. Offline pages join
 * the basemaps stored for the current map with the local basemaps from the database and show them
 * at once on the UI thread. Online pages run an AsyncTask that queries the ArcGIS Online portal
 * for six fixed item ids, downloads each thumbnail, and caches the list in an application-wide map
 * that later pages reuse. Both paths flag the entries matching the current selection before
 * popBasemapsGallery hands the list to the adapter and switches the loading, refresh and list
 * panels.
 */
package br.evvotec.gisagri.fragments.tools;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.OfflineBasemapAdapter;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.portal.PortalItem;
import com.esri.arcgisruntime.portal.PortalQueryParameters;
import com.esri.arcgisruntime.portal.PortalQueryResultSet;

import java.util.LinkedList;
import java.util.List;

public class BasemapsGalleryFragment extends Fragment {
    RecyclerView basemapsGallery;
    LinearLayout layoutSyncOnlineGallery,layoutSyncLoading,layoutSyncLoadingLocal;
    Button refreshOnlineGallery,cancelLoadingGallery;
    /**
     * The running online load, kept so the cancel button can stop it; null until the first online
     * search.
     */
    AsyncTask<Void, Integer, Void> basemapTask;
    /**
     * Basemap already chosen for the map, or null; it decides which gallery entries get flagged as
     * selected.
     */
    Basemap selectedBasemap;
    GISagriMap currentMap;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_basemaps_gallery, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView, so everything below relies on the
        // view that onCreateView returned.
        currentMap = (GISagriMap) getArguments().getSerializable("map");
        selectedBasemap = (getArguments().getSerializable("basemap") == null) ? null : (Basemap) (getArguments().getSerializable("basemap"));
        String type = getArguments().getString("type");

        basemapsGallery = (RecyclerView) getView().findViewById(R.id.basemaps_list);
        layoutSyncOnlineGallery = (LinearLayout) getView().findViewById(R.id.gallery_refresh_content);
        // The refresh panel starts hidden and is shown only after a cancelled online load.
        layoutSyncOnlineGallery.setVisibility(View.GONE);

        refreshOnlineGallery = (Button) getView().findViewById(R.id.btn_refresh_gallery);
        refreshOnlineGallery.setOnClickListener((View v) -> searchOnlineBasemapsThumbnails());

        layoutSyncLoading = (LinearLayout) getView().findViewById(R.id.basemap_gallery_loading);
        layoutSyncLoadingLocal = (LinearLayout) getView().findViewById(R.id.basemap_local_loading);

        cancelLoadingGallery = (Button) getView().findViewById(R.id.basemap_gallery_cancel);
        // cancel(true) keeps onPostExecute from running, so the panels are switched here by hand:
        // refresh shown, list and spinner hidden. Before any online search, a tap does nothing.
        cancelLoadingGallery.setOnClickListener((View btn) -> {
            if(basemapTask != null){
                basemapTask.cancel(true);
                layoutSyncOnlineGallery.setVisibility(View.VISIBLE);
                basemapsGallery.setVisibility(View.GONE);
                layoutSyncLoading.setVisibility(View.GONE);
            }
        });


        // A null type, or any value other than ONLINE, takes the offline branch.
        if(type != null && type.equals("ONLINE")) {
            searchOnlineBasemapsThumbnails();
        } else {
            boolean searchSelectedBasemap = false;
            layoutSyncLoading.setVisibility(View.GONE);
            // Offline basemaps stored for this map; set and addAll below change this same list.
            List<Basemap> localsOffline = Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap(currentMap);


            // Matching uses indexOf and so rests on Basemap.equals. An offline selection not found
            // among this map's basemaps is searched again once the local basemaps are appended.
            if(selectedBasemap != null && !selectedBasemap.isOnline() ) {
                int indexOfBasemap = localsOffline.indexOf(selectedBasemap);
                if(indexOfBasemap >= 0){
                    Basemap selected = localsOffline.get(indexOfBasemap);
                    selected.setGallerySelected(true);
                    localsOffline.set(indexOfBasemap,selected);
                } else {
                    searchSelectedBasemap = true;
                }
            }
            // LOCAL BASEMAPS
            loadLocalBasemaps(localsOffline, searchSelectedBasemap);
            popBasemapsGallery(localsOffline);
        }
    }

    /**
     * Appends the local basemaps to the given list, flags the selection in the merged list when
     * asked, and shows the result. The local spinner is shown and hidden within this one UI-thread
     * call.
     */
    private void loadLocalBasemaps(List<Basemap> basemapGalleryList, boolean searchSelected) {
        layoutSyncLoadingLocal.setVisibility(View.VISIBLE);
        List<Basemap> localBasemaps = Database.TABLE_GIS_BASEMAP_OFFLINE.getLocalsBasemaps();
        basemapGalleryList.addAll(localBasemaps);
        if(searchSelected){
            int indexOfBasemap = basemapGalleryList.indexOf(selectedBasemap);
            if(indexOfBasemap >= 0){
                Basemap selected = basemapGalleryList.get(indexOfBasemap);
                selected.setGallerySelected(true);
                basemapGalleryList.set(indexOfBasemap,selected);
            }
        }
        popBasemapsGallery(basemapGalleryList);
        layoutSyncLoadingLocal.setVisibility(View.GONE);
    }

    /**
     * Hides every other panel and shows the spinner, then loads in the background. onPostExecute
     * shows whatever list was built, even an empty one after a failure.
     */
    private void searchOnlineBasemapsThumbnails() {
        try {
            layoutSyncOnlineGallery.setVisibility(View.GONE);
            basemapsGallery.setVisibility(View.GONE);
            layoutSyncLoading.setVisibility(View.VISIBLE);
            layoutSyncLoadingLocal.setVisibility(View.GONE);
            basemapTask = new AsyncTask<Void,Integer,Void>(){
                List<Basemap> basemapGalleryList;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... unused) {
                    // A new list on each run, so after a failure onPostExecute gets an empty or
                    // partly filled list rather than null.
                    basemapGalleryList = new LinkedList<>();
                    try {
                        // The portal is queried only while no list is stored under online_basemaps
                        // in the application-wide map.
                        Object obj = GISagriApplication.utilsAppObjects.get("online_basemaps");
                        if (obj == null) {
                            Portal portal = new Portal("https://www.arcgis.com");
                            PortalQueryParameters findPortalItemsParameters = new PortalQueryParameters();
                            // Results come sorted by name, ascending, so the gallery follows item
                            // names, not the id order in the query.
                            findPortalItemsParameters.setSortField("name").setSortOrder(PortalQueryParameters.SortOrder.ASCENDING);
                            findPortalItemsParameters.setQuery(createDefaultQueryString());

                            // Each get() blocks this background thread until its result arrives;
                            // an exception from either future ends the loop and goes to the catch
                            // below.
                            final ListenableFuture<PortalQueryResultSet<PortalItem>> findPortalItemsFuture = portal.findItemsAsync(findPortalItemsParameters);

                            for (PortalItem basemapFromArcGISOnline : findPortalItemsFuture.get().getResults()) {
                                // obtain thumbnail of the basemap
                                ListenableFuture<byte[]> basemapThumbnailFuture = basemapFromArcGISOnline.fetchThumbnailAsync();
                                byte[] thumbnailData = basemapThumbnailFuture.get();
                                // Items whose thumbnail comes back null are left out of the
                                // gallery.
                                if (thumbnailData != null) {
                                    Basemap basemap = new Basemap(basemapFromArcGISOnline.getItemId(), basemapFromArcGISOnline.getTitle(),basemapFromArcGISOnline.getOwner(), BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length), getMapTypeByID(basemapFromArcGISOnline.getItemId()));
                                    // With no selection the topographic entry is flagged;
                                    // otherwise the entry whose item id equals the selected online
                                    // basemap's id.
                                    if (selectedBasemap == null && getMapTypeByID(basemapFromArcGISOnline.getItemId()) == com.esri.arcgisruntime.mapping.Basemap.Type.TOPOGRAPHIC) {
                                        basemap.setGallerySelected(true);
                                    } else if (selectedBasemap != null && selectedBasemap.isOnline() && selectedBasemap.getOnlineId().equals(basemapFromArcGISOnline.getItemId())) {
                                        basemap.setGallerySelected(true);
                                    }
                                    basemapGalleryList.add(basemap);
                                }
                            }
                            // Stored only after every item is read, so a failed query caches
                            // nothing and the next online page or refresh queries again.
                            GISagriApplication.utilsAppObjects.put("online_basemaps", basemapGalleryList);
                        } else {
                            // Cached entries keep the flags of an earlier run, so each is set or
                            // cleared here against the current selection.
                            basemapGalleryList = (List<Basemap>) obj;
                            for(Basemap basemapItem : basemapGalleryList){
                                if (selectedBasemap == null && getMapTypeByID(basemapItem.getOnlineId()) == com.esri.arcgisruntime.mapping.Basemap.Type.TOPOGRAPHIC) {
                                    basemapItem.setGallerySelected(true);
                                } else if (selectedBasemap != null && selectedBasemap.isOnline() && selectedBasemap.getOnlineId().equals(basemapItem.getOnlineId())) {
                                    basemapItem.setGallerySelected(true);
                                } else {
                                    basemapItem.setGallerySelected(false);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // The error is logged and not rethrown; the list built so far still
                        // reaches onPostExecute.
                        ExceptionManager.writeLog(getClass().getName(), "searchOnlineBasemapsThumbnails", ex);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void Result) {
                    popBasemapsGallery(basemapGalleryList);
                }
            };
            basemapTask.execute();
        } catch (Exception ex) {
            ExceptionManager.writeLog(getClass().getName(), "searchOnlineBasemapsThumbnails", ex);
        }
    }

    /**
     * Builds a new layout manager and adapter on every call, replacing any earlier list, then
     * shows the list and hides the refresh panel and spinner.
     */
    private void popBasemapsGallery(List<Basemap> galleryList){
        if(basemapsGallery != null) {
            basemapsGallery.setLayoutManager(new LinearLayoutManager(getActivity()));
            basemapsGallery.setAdapter(new OfflineBasemapAdapter(galleryList, null, getActivity()));
            layoutSyncOnlineGallery.setVisibility(View.GONE);
            basemapsGallery.setVisibility(View.VISIBLE);
            layoutSyncLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the six ids into one portal query. Example with ids a, b, c: i=0 appends "id:a OR ",
     * i=1 appends "id:b OR ", i=2 is last and appends no OR, giving "id:a OR id:b OR id:c".
     */
    private String createDefaultQueryString() {
        String ITEM_ID_TOPOGRAPHIC = "d5e02a0c1f2b4ec399823fdd3c2fdebd";
        String ITEM_ID_IMAGERY_WITH_LABELS = "716b600dbbac433faa4bec9220c76b3a";
        String ITEM_ID_COMMUNITY_SATELLITE = "b834a68d7a484c5fb473d4ba90d35e71";
        String ITEM_ID_OCEANS = "2adf08a4a1a84834a773805a6e86f69e";
        String ITEM_ID_STREETS = "8bf7167d20924cbf8e25e7b11c7c502c";
        String ITEM_ID_LIGHTGRAY_CANVAS = "149a9bb14d604bd18f4597b21c19fac7";

        // create the portal items query that result in the desired result set
        // create the id string from above ids
        String[] basemapIds  = {
                ITEM_ID_TOPOGRAPHIC,
                ITEM_ID_IMAGERY_WITH_LABELS,
                ITEM_ID_COMMUNITY_SATELLITE,
                ITEM_ID_STREETS,
                ITEM_ID_OCEANS,
                ITEM_ID_LIGHTGRAY_CANVAS
        };

        String OR = " OR ";
        StringBuilder query = new StringBuilder();

        for (int i = 0; i < basemapIds.length ; i++) {
            query.append("id:").append(basemapIds[i]);

            // add OR if not the last
            if(i < basemapIds.length - 1) {
                query.append(OR);
            }
        }

        return query.toString();
    }

    /**
     * Maps each of the six ids used in the query to a Basemap.Type; any other id gives null. The
     * ids here must match those in createDefaultQueryString, or fetched items get a null type and
     * the topographic default is never flagged. Switching on a null String throws
     * NullPointerException.
     */
    private com.esri.arcgisruntime.mapping.Basemap.Type getMapTypeByID(String portalID){
        final String ITEM_ID_TOPOGRAPHIC = "d5e02a0c1f2b4ec399823fdd3c2fdebd";
        final String ITEM_ID_IMAGERY_WITH_LABELS = "716b600dbbac433faa4bec9220c76b3a";
        final String ITEM_ID_COMMUNITY_SATELLITE = "b834a68d7a484c5fb473d4ba90d35e71";
        final String ITEM_ID_OCEANS = "2adf08a4a1a84834a773805a6e86f69e";
        final String ITEM_ID_STREETS = "8bf7167d20924cbf8e25e7b11c7c502c";
        final String ITEM_ID_LIGHTGRAY_CANVAS = "149a9bb14d604bd18f4597b21c19fac7";

        com.esri.arcgisruntime.mapping.Basemap.Type type = null;

        switch (portalID){
            case ITEM_ID_TOPOGRAPHIC:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.TOPOGRAPHIC;
            break;

            case ITEM_ID_IMAGERY_WITH_LABELS:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.IMAGERY_WITH_LABELS;
            break;

            case ITEM_ID_COMMUNITY_SATELLITE:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.OPEN_STREET_MAP;
            break;

            case ITEM_ID_OCEANS:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.OCEANS;
            break;

            case ITEM_ID_STREETS:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.STREETS;
            break;

            case ITEM_ID_LIGHTGRAY_CANVAS:
                type = com.esri.arcgisruntime.mapping.Basemap.Type.LIGHT_GRAY_CANVAS;
            break;
        }

        return type;
    }

    /**
     * Page used for ONLINE when there is no connection; it shows only its own layout and reads no
     * arguments.
     */
    public static class BasemapsGalleryOfflineMode  extends Fragment{

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_basemaps_gallery_offline_mode, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
