/*
 * Association entity linking a user (long key) to a management unit (int key), with an int key of
 * its own for the link; it matches the group association class field for field.
 */
package br.evvotec.gisagri.models;

public class AssocUsuarioUnidadeGestao implements IDatabaseEntity {
    private int cdUsuarioUnidadeGestao;
    private long cdUsuario;
    private int cdUnidadeGestao;

    public AssocUsuarioUnidadeGestao() {
    }

    /**
     * Leaves cdUsuarioUnidadeGestao at 0; only the three-argument constructor or
     * setCdUsuarioUnidadeGestao assigns the link key.
     */
    public AssocUsuarioUnidadeGestao(long cdUsuario, int cdUnidadeGestao) {
        this.cdUsuario = cdUsuario;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    /**
     * Sets all three keys at once, in the order link key, user, unit.
     */
    public AssocUsuarioUnidadeGestao(int cdUsuarioUnidadeGestao, long cdUsuario, int cdUnidadeGestao) {
        this.cdUsuarioUnidadeGestao = cdUsuarioUnidadeGestao;
        this.cdUsuario = cdUsuario;
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public int getCdUsuarioUnidadeGestao() {
        return cdUsuarioUnidadeGestao;
    }

    public void setCdUsuarioUnidadeGestao(int cdUsuarioUnidadeGestao) {
        this.cdUsuarioUnidadeGestao = cdUsuarioUnidadeGestao;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public int getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(int cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }
}
