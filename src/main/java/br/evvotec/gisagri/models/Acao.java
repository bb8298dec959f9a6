/*
 * Plain record of an action entry: action type, user, a table key held as text and a registration
 * date, kept in public fields that the getters and setters also expose. The four-argument
 * constructor leaves cdAcao at 0 until setCdAcao assigns it.
 */
package br.evvotec.gisagri.models;

import java.util.Date;

public class Acao {

    public long cdAcao;
    public long cdTipoAcao;
    public long cdUsuario;
    public String cdChaveTabela;
    public Date dataRegistro;

    public Acao() {
    }

    /**
     * Fills every field but cdAcao, so an object built here carries key 0 until one is assigned.
     */
    public Acao(long cdTipoAcao, long cdUsuario, String cdChaveTabela, Date dataRegistro) {
        this.cdTipoAcao = cdTipoAcao;
        this.cdUsuario = cdUsuario;
        this.cdChaveTabela = cdChaveTabela;
        this.dataRegistro = dataRegistro;
    }

    public long getCdAcao() {
        return cdAcao;
    }

    public void setCdAcao(long cdAcao) {
        this.cdAcao = cdAcao;
    }

    public long getCdTipoAcao() {
        return cdTipoAcao;
    }

    public void setCdTipoAcao(long cdTipoAcao) {
        this.cdTipoAcao = cdTipoAcao;
    }

    public long getCdUsuario() {
        return cdUsuario;
    }

    public void setCdUsuario(long cdUsuario) {
        this.cdUsuario = cdUsuario;
    }

    public String getCdChaveTabela() {
        return cdChaveTabela;
    }

    public void setCdChaveTabela(String cdChaveTabela) {
        this.cdChaveTabela = cdChaveTabela;
    }

    public Date getDataRegistro() {
        return dataRegistro;
    }

    public void setDataRegistro(Date dataRegistro) {
        this.dataRegistro = dataRegistro;
    }
}
