/*
 * Groups the parts of one generated map configuration: the generated map, a main and an extra
 * GISagriLinkLayer, a basemap and a route network. It only stores references. The map, basemap and
 * routes each build their own URL through their getUrl, so values read through them are already
 * adjusted for the sync center.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

public class GisagriLinkMapaConfig {

    private GISagriLinkMapaGerado mapa;

    private GISagriLinkLayer layer;

    private GISagriLinkLayer layer_extra;

    private GISagriLinkBasemap basemap;

    private GisagriLinkNetwork routes;

    public GISagriLinkMapaGerado getMapa() {
        return mapa;
    }

    public void setMapa(GISagriLinkMapaGerado mapa) {
        this.mapa = mapa;
    }

    public GISagriLinkLayer getLayer() {
        return layer;
    }

    public void setLayer(GISagriLinkLayer layer) {
        this.layer = layer;
    }

    public GISagriLinkLayer getLayer_extra() {
        return layer_extra;
    }

    public void setLayer_extra(GISagriLinkLayer layer_extra) {
        this.layer_extra = layer_extra;
    }

    public GISagriLinkBasemap getBasemap() {
        return basemap;
    }

    public void setBasemap(GISagriLinkBasemap basemap) {
        this.basemap = basemap;
    }

    public GisagriLinkNetwork getRoutes() {
        return routes;
    }

    public void setRoutes(GisagriLinkNetwork routes) {
        this.routes = routes;
    }
}
