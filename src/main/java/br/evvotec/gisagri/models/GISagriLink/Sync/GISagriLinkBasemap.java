/*
 * Holds a basemap's code, name and URL; getUrl resolves the stored URL against the sync center.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

import br.evvotec.gisagri.utils.PreferenceManager;

public class GISagriLinkBasemap {

    private int cd_basemap;

    private String name;

    private String url;

    public int getCd_basemap() {
        return cd_basemap;
    }

    public void setCd_basemap(int cd_basemap) {
        this.cd_basemap = cd_basemap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * With a sync center, a URL that already contains DownloadFile is returned as is, and any
     * other URL gets the prefix, so a stored "a.tpk" comes back as DownloadFile + "a.tpk". Without
     * a sync center the stored value is returned. url must be non-null while hasSyncCenter() is
     * true, because contains is called on it.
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
}
