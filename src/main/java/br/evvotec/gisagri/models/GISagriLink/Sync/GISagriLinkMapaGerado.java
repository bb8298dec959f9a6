/*
 * Records a generated map: its own code, the code of its source map, its URL, its creation time
 * and the app it belongs to. getUrl applies the same sync-center prefixing as the basemap and
 * network types. As a result, the value it returns depends on the PreferenceManager state at the
 * time of the call.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.Date;

public class GISagriLinkMapaGerado {

    /**
     * The fields are public, so code that reads url directly gets the raw stored value and skips
     * the prefixing that getUrl adds.
     */
    public int cd_gisagri_link_mapa_gerado;

    public int cd_gisagri_link_mapa;

    public String url;

    public Date creation_time;

    public GISagriLinkApp app;

    public int getCd_gisagri_link_mapa_gerado() {
        return cd_gisagri_link_mapa_gerado;
    }

    public void setCd_gisagri_link_mapa_gerado(int cd_gisagri_link_mapa_gerado) {
        this.cd_gisagri_link_mapa_gerado = cd_gisagri_link_mapa_gerado;
    }

    public int getCd_gisagri_link_mapa() {
        return cd_gisagri_link_mapa;
    }

    public void setCd_gisagri_link_mapa(int cd_gisagri_link_mapa) {
        this.cd_gisagri_link_mapa = cd_gisagri_link_mapa;
    }

    public GISagriLinkApp getApp() {
        return app;
    }

    public void setApp(GISagriLinkApp app) {
        this.app = app;
    }

    /**
     * The contains check keeps the prefix from doubling, so a caller can do setUrl(getUrl()) and
     * later calls still return a single prefix.
     */
    public String getUrl() {
        if(PreferenceManager.hasSyncCenter() && this.url.contains(PreferenceManager.URLs.DownloadFile.toString())) {
            return this.url;
        }
        else {
            if(PreferenceManager.hasSyncCenter())
                return PreferenceManager.URLs.DownloadFile + this.url;

            return this.url;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreation_time() {
        return creation_time;
    }

    public void setCreation_time(Date creation_time) {
        this.creation_time = creation_time;
    }
}
