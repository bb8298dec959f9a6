/*
 * Describes one app link configuration: an app ID and key, a name, integer codes for the linked
 * map and basemap, and a name and description pair for each of a main and an extra layer. There
 * are two constructors. The full one sets every field. The empty one leaves every field at its
 * Java default, so callers fill them in through the setters.
 */
package br.evvotec.gisagri.models.GISagriLink;

public class GISagriLinkAppConfig {

    private String appID;

    private String appKey;

    private String dcrNome;

    /**
     * Primitive int, so this code can never be null; it reads 0 until it is set.
     */
    private int cdLinkMap;

    private int cdLinkBasemap;

    private String nmMainLayer;

    private String dcrMainLayer;

    private String nmExtraLayer;

    private String dcrExtraLayer;

    /**
     * Leaves every String null and both int codes at 0 until the setters run; nothing here tells
     * an unset code apart from a real 0.
     */
    public GISagriLinkAppConfig() {
    }

    public GISagriLinkAppConfig(String appID, String appKey, String dcrNome, int cdLinkMap, int cdLinkBasemap,
                                String nmMainLayer, String dcrMainLayer, String nmExtraLayer, String dcrExtraLayer) {
        this.appID = appID;
        this.appKey = appKey;
        this.dcrNome = dcrNome;
        this.cdLinkMap = cdLinkMap;
        this.cdLinkBasemap = cdLinkBasemap;
        this.nmMainLayer = nmMainLayer;
        this.dcrMainLayer = dcrMainLayer;
        this.nmExtraLayer = nmExtraLayer;
        this.dcrExtraLayer = dcrExtraLayer;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getDcrNome() {
        return dcrNome;
    }

    public void setDcrNome(String dcrNome) {
        this.dcrNome = dcrNome;
    }

    public int getCdLinkMap() {
        return cdLinkMap;
    }

    public void setCdLinkMap(int cdLinkMap) {
        this.cdLinkMap = cdLinkMap;
    }

    public int getCdLinkBasemap() {
        return cdLinkBasemap;
    }

    public void setCdLinkBasemap(int cdLinkBasemap) {
        this.cdLinkBasemap = cdLinkBasemap;
    }

    public String getNmMainLayer() {
        return nmMainLayer;
    }

    public void setNmMainLayer(String nmMainLayer) {
        this.nmMainLayer = nmMainLayer;
    }

    public String getDcrMainLayer() {
        return dcrMainLayer;
    }

    public void setDcrMainLayer(String dcrMainLayer) {
        this.dcrMainLayer = dcrMainLayer;
    }

    public String getNmExtraLayer() {
        return nmExtraLayer;
    }

    public void setNmExtraLayer(String nmExtraLayer) {
        this.nmExtraLayer = nmExtraLayer;
    }

    public String getDcrExtraLayer() {
        return dcrExtraLayer;
    }

    public void setDcrExtraLayer(String dcrExtraLayer) {
        this.dcrExtraLayer = dcrExtraLayer;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
