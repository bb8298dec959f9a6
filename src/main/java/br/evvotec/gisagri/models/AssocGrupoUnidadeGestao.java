/*
 * Association entity linking a group (long key) to a management unit (int key), with an int key of
 * its own for the link row.
 */
package br.evvotec.gisagri.models;

public class AssocGrupoUnidadeGestao implements IDatabaseEntity {
    private int cdGrupoUnidadeGestao;
    private long cdGrupo;
    private int cdUnidadeGestao;

    public AssocGrupoUnidadeGestao() {
    }

    /**
     * Leaves cdGrupoUnidadeGestao at 0, so only the three-argument constructor or
     * setCdGrupoUnidadeGestao gives the link its own key.
     */
    public AssocGrupoUnidadeGestao(long cdGrupo, int cdUnidadeGestao) {
        this.cdGrupo = cdGrupo;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    /**
     * Sets all three keys at once; cdGrupo is a long while the other two are int.
     */
    public AssocGrupoUnidadeGestao(int cdGrupoUnidadeGestao, long cdGrupo, int cdUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
        this.cdGrupo = cdGrupo;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public int getCdGrupoUnidadeGestao() {
        return cdGrupoUnidadeGestao;
    }

    public void setCdGrupoUnidadeGestao(int cdGrupoUnidadeGestao) {
        this.cdGrupoUnidadeGestao = cdGrupoUnidadeGestao;
    }

    public long getCdGrupo() {
        return cdGrupo;
    }

    public void setCdGrupo(long cdGrupo) {
        this.cdGrupo = cdGrupo;
    }

    public int getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(int cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }
}
