/*
 * Data holder for one linked-map record: a code, a description, a path, an app id and key pair,
 * and a download date. The no-argument constructor leaves the code 0 and the strings and date
 * null, for filling through setters.
 */
package br.evvotec.gisagri.models;

import java.util.Date;

public class GISagriLinkMap {

    private long cdGISagriLinkMap;
    private String dcrMap;
    private String dcrPath;
    private String dcrAppID;
    private String dcrAppKey;
    private Date downloadDate;

    public GISagriLinkMap() {
    }

    /**
     * Arguments follow the field order, so the app id comes before the app key; swapping the two
     * strings compiles without error.
     */
    public GISagriLinkMap(long cdGISagriLinkMap, String dcrMap, String dcrPath, String dcrAppID, String dcrAppKey, Date downloadDate) {
        this.cdGISagriLinkMap = cdGISagriLinkMap;
        this.dcrMap = dcrMap;
        this.dcrPath = dcrPath;
        this.dcrAppID = dcrAppID;
        this.dcrAppKey = dcrAppKey;
        this.downloadDate = downloadDate;
    }

    public long getCdGISagriLinkMap() {
        return cdGISagriLinkMap;
    }

    public void setCdGISagriLinkMap(long cdGISagriLinkMap) {
        this.cdGISagriLinkMap = cdGISagriLinkMap;
    }

    public String getDcrMap() {
        return dcrMap;
    }

    public void setDcrMap(String dcrMap) {
        this.dcrMap = dcrMap;
    }

    public String getDcrPath() {
        return dcrPath;
    }

    public void setDcrPath(String dcrPath) {
        this.dcrPath = dcrPath;
    }

    public String getDcrAppID() {
        return dcrAppID;
    }

    public void setDcrAppID(String dcrAppID) {
        this.dcrAppID = dcrAppID;
    }

    public Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public String getDcrAppKey() {
        return dcrAppKey;
    }

    public void setDcrAppKey(String dcrAppKey) {
        this.dcrAppKey = dcrAppKey;
    }
}
