// Stand-in for the ArcGIS Runtime SDK class ArcGISTiledLayer, written from the app's callers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

/**
 * A tiled layer. A local tile package (a path) takes its extent and scales from the TileCache and
 * fails to load when that can't be read. A service (a URI with a scheme, "https://..." or the
 * stand-in basemaps' "basemap://...") fetches nothing and loads with the whole Web Mercator world as extent.
 */
public final class ArcGISTiledLayer extends Layer {

    static final double WORLD = 20037508.342789244;

    private final String uri;
    private TileCache tileCache;

    public ArcGISTiledLayer(String url) {
        this.uri = url;
    }

    public ArcGISTiledLayer(TileCache tileCache) {
        this.uri = null;
        this.tileCache = tileCache;
    }

    static Envelope world() {
        return new Envelope(-WORLD, -WORLD, WORLD, WORLD, SpatialReference.create(102100));
    }

    @Override
    void startLoading() {
        // A service URI loads at once with the world extent and no scale range, where the SDK
        // reads both from the service.
        if (tileCache == null && uri != null && uri.contains("://")) {
            fullExtent = world();
            loaded(null);
            return;
        }
        if (tileCache == null) tileCache = new TileCache(uri);
        fullExtent = tileCache.getFullExtent();
        minScale = tileCache.getMinScale();
        maxScale = tileCache.getMaxScale();
        loaded(fullExtent != null ? null : new ArcGISRuntimeException("Tile package could not be read: " + tileCache.getPath()));
    }
}
