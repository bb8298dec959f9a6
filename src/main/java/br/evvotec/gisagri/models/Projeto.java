package br.evvotec.gisagri.models;

/**
 * The no-arg constructor leaves codes at 0 and strings null; the full constructor sets all four
 * fields.
 */
public class Projeto {
    private long cdProjeto;
    private long cdRegiao;
    private String nomProjeto;
    private String idProjeto;

    public Projeto(){
    }

    public Projeto(long cdProjeto, long cdRegiao, String nomProjeto, String idProjeto) {
        this.cdProjeto = cdProjeto;
        this.cdRegiao = cdRegiao;
        this.nomProjeto = nomProjeto;
        this.idProjeto = idProjeto;
    }

    public long getCdProjeto() {
        return cdProjeto;
    }

    public void setCdProjeto(long cdProjeto) {
        this.cdProjeto = cdProjeto;
    }

    public long getCdRegiao() {
        return cdRegiao;
    }

    public void setCdRegiao(long cdRegiao) {
        this.cdRegiao = cdRegiao;
    }

    public String getNomProjeto() {
        return nomProjeto;
    }

    public void setNomProjeto(String nomProjeto) {
        this.nomProjeto = nomProjeto;
    }

    public String getIdProjeto() {
        return idProjeto;
    }

    public void setIdProjeto(String idProjeto) {
        this.idProjeto = idProjeto;
    }

    @Override
    public String toString() {
        // Renders as "id - name", for example "P01 - Fazenda Sul"; a null field prints as "null".
        return idProjeto + " - " + nomProjeto;
    }
}
