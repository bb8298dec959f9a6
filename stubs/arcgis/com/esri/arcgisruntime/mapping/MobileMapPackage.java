// Stand-in for the ArcGIS Runtime SDK class MobileMapPackage, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.tasks.geocode.LocatorTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A mobile map package. The stand-in's format: a {@code .mmpk} zip (or a folder) holding its geodatabase
 * and tile package files and {@code map.json}, which describes its one map (paths relative to the package):
 * {@code {"basemap": [tile package path], "layers": [{"geodatabase", "table", "name"?, "visible"?}],
 * "initialViewpoint"?: {"xmin", "ymin", "xmax", "ymax", "spatialReference": {"wkid"}},
 * "transportationNetworks": [{"geodatabase", "name": its table of roads}]}}.
 * A layer's id is its table's service layer id. A zip is unpacked to the temporary folder. Loading happens at
 * once, on the calling thread.
 */
public final class MobileMapPackage {

    private final String path;
    private final List<ArcGISMap> maps = new ArrayList<>();
    private final LoadState loadState = new LoadState();

    public MobileMapPackage(String path) {
        this.path = path;
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public ArcGISRuntimeException getLoadError() {
        return loadState.error();
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    public List<ArcGISMap> getMaps() {
        return Collections.unmodifiableList(maps);
    }

    /** The stand-in's packages hold no locator. */
    public LocatorTask getLocatorTask() {
        return null;
    }

    /**
     * A second call does nothing, even after a failure, as in the SDK, where only retryLoadAsync
     * loads again; this stub has no retryLoadAsync.
     */
    public void loadAsync() {
        if (!loadState.begin()) return;
        ArcGISRuntimeException error = null;
        try {
            File folder = unpack(new File(path));
            JSONObject json;
            try (InputStream in = new FileInputStream(new File(folder, "map.json"))) {
                json = new JSONObject(read(in));
            }
            maps.add(map(folder, json));
        } catch (Exception e) {
            maps.clear();
            error = e instanceof ArcGISRuntimeException ? (ArcGISRuntimeException) e
                    : new ArcGISRuntimeException("The mobile map package can't be read: " + path, e);
        }
        loadState.end(error);
    }

    private static ArcGISMap map(File folder, JSONObject json) throws Exception {
        JSONArray tiles = json.optJSONArray("basemap");
        Basemap basemap = new Basemap();
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            basemap.getBaseLayers().add(new ArcGISTiledLayer(new TileCache(new File(folder, tiles.getString(i)).getPath())));
        }
        ArcGISMap map = new ArcGISMap(basemap);
        Map<String, Geodatabase> geodatabases = new HashMap<>();
        JSONArray layers = json.optJSONArray("layers");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject l = layers.getJSONObject(i);
            GeodatabaseFeatureTable table = null;
            for (GeodatabaseFeatureTable t : geodatabase(geodatabases, folder, l.getString("geodatabase")).getGeodatabaseFeatureTables()) {
                if (t.getTableName().equalsIgnoreCase(l.getString("table"))) table = t;
            }
            if (table == null) throw new ArcGISRuntimeException("No table " + l.getString("table") + " in the package");
            FeatureLayer layer = new FeatureLayer(table);
            layer.setId(String.valueOf(table.getServiceLayerId()));
            layer.setName(l.optString("name", table.getTableName()));
            layer.setVisible(l.optBoolean("visible", true));
            map.getOperationalLayers().add(layer);
        }
        JSONObject viewpoint = json.optJSONObject("initialViewpoint");
        if (viewpoint != null) map.setInitialViewpoint(new Viewpoint((Envelope) Geometry.fromJson(viewpoint.toString())));
        JSONArray networks = json.optJSONArray("transportationNetworks");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject n = networks.getJSONObject(i);
            map.getTransportationNetworks().add(new TransportationNetworkDataset(
                    new File(folder, n.getString("geodatabase")).getPath(), n.getString("name")));
        }
        return map;
    }

    private static Geodatabase geodatabase(Map<String, Geodatabase> opened, File folder, String name) {
        Geodatabase geodatabase = opened.get(name);
        if (geodatabase == null) {
            geodatabase = new Geodatabase(new File(folder, name).getPath());
            geodatabase.loadAsync();
            if (geodatabase.getLoadStatus() != LoadStatus.LOADED) throw geodatabase.getLoadError();
            opened.put(name, geodatabase);
        }
        return geodatabase;
    }

    /** The package's folder: itself, or where its zip is unpacked (again only when the zip changed). */
    private static File unpack(File file) throws IOException {
        if (file.isDirectory()) return file;
        File folder = new File(System.getProperty("java.io.tmpdir"), "mmpk/" + file.getName() + "-"
                + Integer.toHexString(file.getAbsolutePath().hashCode()) + "-" + file.lastModified() + "-" + file.length());
        if (folder.isDirectory()) return folder;
        File partial = new File(folder.getPath() + ".part");
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(partial, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
        if (!partial.renameTo(folder)) throw new IOException("Can't unpack " + file);
        return folder;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
