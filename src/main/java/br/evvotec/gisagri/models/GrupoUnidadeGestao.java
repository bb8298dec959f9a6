/*
 * Database entity pairing a code and description with a list of UnidadeGestao. Identity is the
 * code: equals and hashCode both go through Objects on cdGrupoUnidadeGestao, so two groups whose
 * codes are both null are equal and hash alike. toString returns the description.
 */
package br.evvotec.gisagri.models;

import java.util.List;
import java.util.Objects;

public class GrupoUnidadeGestao implements IDatabaseEntity {
    /**
     * Boxed, so it can be null after the no-argument constructor or setCdGrupoUnidadeGestao(null).
     * The other two constructors take an int and always set it.
     */
    private Integer cdGrupoUnidadeGestao;
    private String dcrGrupoUnidadeGestao;
    private List<UnidadeGestao> listUnidadeGestao;

    public GrupoUnidadeGestao() {
    }

    public GrupoUnidadeGestao(int cdGrupoUnidadeGestao, String dcrGrupoUnidadeGestao) {
        this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
    }

    /**
     * The list is stored as the same reference that was passed, so later changes by the caller
     * show up here.
     */
    public GrupoUnidadeGestao(int cdGrupoUnidadeGestao, String dcrGrupoUnidadeGestao, List<UnidadeGestao> listUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
        this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
        this.listUnidadeGestao = listUnidadeGestao;
    }

    public Integer getCdGrupoUnidadeGestao() {
        return cdGrupoUnidadeGestao;
    }

    public void setCdGrupoUnidadeGestao(Integer cdGrupoUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
    }

    public String getDcrGrupoUnidadeGestao() {
        return dcrGrupoUnidadeGestao;
    }

    public void setDcrGrupoUnidadeGestao(String dcrGrupoUnidadeGestao) {
        this.dcrGrupoUnidadeGestao = dcrGrupoUnidadeGestao;
    }

    public List<UnidadeGestao> getListUnidadeGestao() {
        return listUnidadeGestao;
    }

    public void setListUnidadeGestao(List<UnidadeGestao> listUnidadeGestao) {
        this.listUnidadeGestao = listUnidadeGestao;
    }

    @Override
    public String toString() {
        // Returns null when no description has been set.
        return this.dcrGrupoUnidadeGestao;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GrupoUnidadeGestao)) {
            return false;
        }
        GrupoUnidadeGestao grupoUnidadeGestao = (GrupoUnidadeGestao) obj;
        return Objects.equals(grupoUnidadeGestao.cdGrupoUnidadeGestao, this.cdGrupoUnidadeGestao);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.cdGrupoUnidadeGestao);
    }
}
