// Stand-in for the ArcGIS Runtime SDK class TileCache, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A tile package. The stand-in's format: a {@code .tpk} zip (or the folder it unzips to) holding
 * {@code tilecache.json}:
 * {@code {"extent": {"xmin", "ymin", "xmax", "ymax", "spatialReference": {"wkid"}}, "levels": [{"level", "scale"}]}}.
 * Tiles themselves are not read, as nothing is drawn. An unreadable package has no extent.
 */
public final class TileCache {

    static final String DESCRIPTION = "tilecache.json";

    private final String path;
    private Envelope fullExtent;
    private double minScale;
    private double maxScale;

    public TileCache(String path) {
        this.path = path;
        // This stub reads the package at once, in the constructor, and any failure only leaves a
        // null extent; the SDK TileCache is Loadable, reads its metadata when loaded and reports
        // failures through its load status.
        try {
            JSONObject json = new JSONObject(read(new File(path)));
            JSONObject e = json.getJSONObject("extent");
            fullExtent = new Envelope(e.getDouble("xmin"), e.getDouble("ymin"), e.getDouble("xmax"), e.getDouble("ymax"),
                    SpatialReference.create(e.getJSONObject("spatialReference").getInt("wkid")));
            JSONArray levels = json.optJSONArray("levels");
            for (int i = 0; levels != null && i < levels.length(); i++) {
                double scale = levels.getJSONObject(i).getDouble("scale");
                minScale = Math.max(minScale, scale);
                maxScale = maxScale == 0 ? scale : Math.min(maxScale, scale);
            }
        } catch (Exception e) {
            fullExtent = null;
        }
    }

    private static String read(File file) throws Exception {
        if (file.isDirectory()) {
            try (InputStream in = new FileInputStream(new File(file, DESCRIPTION))) {
                return readAll(in);
            }
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(DESCRIPTION);
            try (InputStream in = zip.getInputStream(entry)) {
                return readAll(in);
            }
        }
    }

    static String readAll(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public String getPath() {
        return path;
    }

    /** The package's extent, or null when it can't be read. */
    public Envelope getFullExtent() {
        return fullExtent;
    }

    /** The scale of the least detailed level (0 when there are no levels). */
    public double getMinScale() {
        return minScale;
    }

    /** The scale of the most detailed level (0 when there are no levels). */
    public double getMaxScale() {
        return maxScale;
    }
}
