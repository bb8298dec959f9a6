/*
 * Groups a set of unit codes under one group code and name, with plain getters and setters.
 */
package br.evvotec.gisagri.DTO;

import java.util.List;

public class GrupoUnidadeGestaoDTO {
     private int cdGrupoUnidadeGestao;
     private String nomGrupoUnidadeGestao;
     /**
      * Stored and returned by reference, not copied, so changes the caller makes to the list show
      * up here, and the reverse.
      */
     private List<Integer> listCdUnidadeGestao;

    /**
     * No argument is checked, so a null list reaches callers of getListCdUnidadeGestao as null.
     */
    public GrupoUnidadeGestaoDTO(int cdGrupoUnidadeGestao, String nomGrupoUnidadeGestao, List<Integer> listCdUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
        this.nomGrupoUnidadeGestao = nomGrupoUnidadeGestao;
        this.listCdUnidadeGestao = listCdUnidadeGestao;
    }

    public int getCdGrupoUnidadeGestao() {
        return cdGrupoUnidadeGestao;
    }

    public void setCdGrupoUnidadeGestao(int cdGrupoUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
    }

    public String getNomGrupoUnidadeGestao() {
        return nomGrupoUnidadeGestao;
    }

    public void setNomGrupoUnidadeGestao(String nomGrupoUnidadeGestao) {
        this.nomGrupoUnidadeGestao = nomGrupoUnidadeGestao;
    }

    public List<Integer> getListCdUnidadeGestao() {
        return listCdUnidadeGestao;
    }

    public void setListCdUnidadeGestao(List<Integer> listCdUnidadeGestao) {
        this.listCdUnidadeGestao = listCdUnidadeGestao;
    }
}
