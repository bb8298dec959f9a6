// Stand-in for the ArcGIS Runtime SDK class OpenStreetMapLayer, written from the app's callers.
package com.esri.arcgisruntime.layers;

/** Fetches nothing; loads with the whole Web Mercator world as extent. */
public final class OpenStreetMapLayer extends Layer {

    public OpenStreetMapLayer() {
    }

    @Override
    void startLoading() {
        fullExtent = ArcGISTiledLayer.world();
        loaded(null);
    }
}
