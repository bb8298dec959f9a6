package br.evvotec.gisagri.models;

/**
 * Bean for a management unit; the no-arg constructor leaves the code at 0 and description null.
 */
public class UnidadeGestao implements IDatabaseEntity {
    private int cdUnidadeGestao;
    private String dcrUnidadeGestao;

    public UnidadeGestao(){
    }

    public UnidadeGestao(int cdUnidadeGestao, String dcrUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
        this.dcrUnidadeGestao = dcrUnidadeGestao;
    }

    public int getCdUnidadeGestao() {
        return cdUnidadeGestao;
    }

    public void setCdUnidadeGestao(int cdUnidadeGestao) {
        this.cdUnidadeGestao = cdUnidadeGestao;
    }

    public String getDcrUnidadeGestao() {
        return dcrUnidadeGestao;
    }

    public void setDcrUnidadeGestao(String dcrUnidadeGestao) {
        this.dcrUnidadeGestao = dcrUnidadeGestao;
    }
}
