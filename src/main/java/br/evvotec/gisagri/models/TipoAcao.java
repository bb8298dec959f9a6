package br.evvotec.gisagri.models;

import java.util.Date;

/**
 * Plain bean for an action type; the no-arg constructor leaves codes at 0 and strings and date
 * null.
 */
public class TipoAcao {
    private long cdTipoAcao;
    private String dcrTipoAcao;
    private String abrevTipoAcao;
    private String dcrTabela;
    private Date dataReg;
    private String estReg;

    public TipoAcao(){
    }

    /**
     * Sets every field at once; the arguments are stored in the order given.
     */
    public TipoAcao(long cdTipoAcao, String dcrTipoAcao, String abrevTipoAcao, String dcrTabela, Date dataReg, String estReg) {
        this.cdTipoAcao = cdTipoAcao;
        this.dcrTipoAcao = dcrTipoAcao;
        this.abrevTipoAcao = abrevTipoAcao;
        this.dcrTabela = dcrTabela;
        this.dataReg = dataReg;
        this.estReg = estReg;
    }

    public long getCdTipoAcao() {
        return cdTipoAcao;
    }

    public void setCdTipoAcao(long cdTipoAcao) {
        this.cdTipoAcao = cdTipoAcao;
    }

    public String getDcrTipoAcao() {
        return dcrTipoAcao;
    }

    public void setDcrTipoAcao(String dcrTipoAcao) {
        this.dcrTipoAcao = dcrTipoAcao;
    }

    public String getAbrevTipoAcao() {
        return abrevTipoAcao;
    }

    public void setAbrevTipoAcao(String abrevTipoAcao) {
        this.abrevTipoAcao = abrevTipoAcao;
    }

    public String getDcrTabela() {
        return dcrTabela;
    }

    public void setDcrTabela(String dcrTabela) {
        this.dcrTabela = dcrTabela;
    }

    public Date getDataReg() {
        return dataReg;
    }

    public void setDataReg(Date dataReg) {
        this.dataReg = dataReg;
    }

    public String getEstReg() {
        return estReg;
    }

    public void setEstReg(String estReg) {
        this.estReg = estReg;
    }
}
