/*
 * Holds a map's identifiers, path strings, layer name, main field name and download date. Each of
 * the three constructors writes a different debug message to the Android log under the
 * "WorkflowMapa" tag, so logcat shows which one built an instance. The constructors differ in
 * which fields they fill, and any field left out keeps its Java default.
 */
package br.evvotec.gisagri.models.Workflow;

import android.util.Log;

import java.util.Date;

public class WorkflowMapa {
    private long cdWorkflowMapa;
    private String idWorkflowMapa;
    private String nmPathMapa;
    private String dcrPathMapa;
    private String dcrLayer;
    private String dcrCampoPrincipal;
    private Date dataDownload;

    /**
     * An instance field, so every object carries its own copy of the same tag string.
     */
    private final String TAG = "WorkflowMapa";

    /**
     * Leaves nmPathMapa null; every other field comes from the arguments.
     */
    public WorkflowMapa(long cdWorkflowMapa, String idWorkflowMapa, String dcrPathMapa, String dcrLayer, String dcrCampoPrincipal, Date dataDownload) {
        Log.d(TAG, "Constructor 2");
        this.cdWorkflowMapa = cdWorkflowMapa;
        this.idWorkflowMapa = idWorkflowMapa;
        this.dcrPathMapa = dcrPathMapa;
        this.dcrLayer = dcrLayer;
        this.dcrCampoPrincipal = dcrCampoPrincipal;
        this.dataDownload = dataDownload;
    }

    /**
     * The only constructor that sets every field.
     */
    public WorkflowMapa(long cdWorkflowMapa, String idWorkflowMapa, String nmPathMapa, String dcrPathMapa, String dcrLayer, String dcrCampoPrincipal, Date dataDownload) {
        Log.d(TAG, "Constructor 3");
        this.cdWorkflowMapa = cdWorkflowMapa;
        this.idWorkflowMapa = idWorkflowMapa;
        this.nmPathMapa = nmPathMapa;
        this.dcrPathMapa = dcrPathMapa;
        this.dcrLayer = dcrLayer;
        this.dcrCampoPrincipal = dcrCampoPrincipal;
        this.dataDownload = dataDownload;
    }

    /**
     * Leaves cdWorkflowMapa at 0 and leaves nmPathMapa and dataDownload null, so getCdWorkflowMapa
     * returns 0 until setCdWorkflowMapa is called.
     */
    public WorkflowMapa(String idWorkflowMapa, String dcrPathMapa, String dcrLayer, String dcrCampoPrincipal) {
        Log.d(TAG, "Constructor");
        this.idWorkflowMapa = idWorkflowMapa;
        this.dcrPathMapa = dcrPathMapa;
        this.dcrLayer = dcrLayer;
        this.dcrCampoPrincipal = dcrCampoPrincipal;
    }

    public long getCdWorkflowMapa() {
        return cdWorkflowMapa;
    }

    public void setCdWorkflowMapa(long cdWorkflowMapa) {
        this.cdWorkflowMapa = cdWorkflowMapa;
    }

    public String getIdWorkflowMapa() {
        return idWorkflowMapa;
    }

    public void setIdWorkflowMapa(String idWorkflowMapa) {
        this.idWorkflowMapa = idWorkflowMapa;
    }

    public String getDcrPathMapa() {
        return dcrPathMapa;
    }

    public void setDcrPathMapa(String dcrPathMapa) {
        this.dcrPathMapa = dcrPathMapa;
    }

    public String getDcrLayer() {
        return dcrLayer;
    }

    public void setDcrLayer(String dcrLayer) {
        this.dcrLayer = dcrLayer;
    }

    public String getDcrCampoPrincipal() {
        return dcrCampoPrincipal;
    }

    public void setDcrCampoPrincipal(String dcrCampoPrincipal) {
        this.dcrCampoPrincipal = dcrCampoPrincipal;
    }

    /**
     * Returns the stored Date itself. It is null for objects built with the four-argument
     * constructor until setDataDownload supplies one.
     */
    public Date getDataDownload() {
        return dataDownload;
    }

    public void setDataDownload(Date dataDownload) {
        this.dataDownload = dataDownload;
    }

    public String getNmPathMapa() {
        return nmPathMapa;
    }

    public void setNmPathMapa(String nmPathMapa) {
        this.nmPathMapa = nmPathMapa;
    }
}
