/*
 * Wraps an ArcGIS geometry with an optional boxed ID and the cdUsoSolo, cdRegiao and idProjeto
 * attributes. destroy clears the ID and geometry, after which the other fields keep their values.
 */
package br.evvotec.gisagri.models;

import com.esri.arcgisruntime.geometry.Geometry;

public class EditableObject {

    private long cdUsoSolo;
    private long cdRegiao;
    private String idProjeto;
    private Geometry geometry;
    /**
     * Boxed so that it can be null: the one-argument constructor and destroy both leave it null.
     */
    private Long ID;

    public EditableObject(Geometry geometry) {
        this.geometry = geometry;
    }

    public EditableObject(Long ID, Geometry geometry) {
        this.ID = ID;
        this.geometry = geometry;
    }

    public long getCdUsoSolo() {
        return cdUsoSolo;
    }

    public void setCdUsoSolo(long cdUsoSolo) {
        this.cdUsoSolo = cdUsoSolo;
    }

    public String getIdProjeto() {
        return idProjeto;
    }

    public void setIdProjeto(String idProjeto) {
        this.idProjeto = idProjeto;
    }

    public long getCdRegiao() {
        return cdRegiao;
    }

    public void setCdRegiao(long cdRegiao) {
        this.cdRegiao = cdRegiao;
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Drops the ID and geometry references, so their getters return null afterwards; cdUsoSolo,
     * cdRegiao and idProjeto are untouched.
     */
    public void destroy() {
        ID = null;
        geometry = null;
    }
}
