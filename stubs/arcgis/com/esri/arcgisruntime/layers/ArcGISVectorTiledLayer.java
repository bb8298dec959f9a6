// Stand-in for the ArcGIS Runtime SDK class ArcGISVectorTiledLayer, written from the app's callers.
package com.esri.arcgisruntime.layers;

/** A vector tile service layer: fetches nothing and loads with the whole Web Mercator world as extent. */
public final class ArcGISVectorTiledLayer extends Layer {

    /**
     * The URI is ignored; the SDK loads the service it names.
     */
    public ArcGISVectorTiledLayer(String uri) {
    }

    @Override
    void startLoading() {
        fullExtent = ArcGISTiledLayer.world();
        loaded(null);
    }
}
