/*
 * Wraps a single route-network URL. getUrl adds the DownloadFile prefix when a sync center is
 * configured and the stored URL does not already contain it; otherwise it returns the URL
 * unchanged.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

import br.evvotec.gisagri.utils.PreferenceManager;

public class GisagriLinkNetwork {

    private String url;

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
}
