package br.evvotec.gisagri.models;

/**
 * The no-arg constructor leaves cdRegiao at 0 and both strings null.
 */
public class Regiao {
    private long cdRegiao;
    private String idRegiao;
    private String dcrRegiao;

    public Regiao(){
    }

    public Regiao(long cdRegiao, String idRegiao, String dcrRegiao) {
        this.cdRegiao = cdRegiao;
        this.idRegiao = idRegiao;
        this.dcrRegiao = dcrRegiao;
    }

    public long getCdRegiao() {
        return cdRegiao;
    }

    public void setCdRegiao(long cdRegiao) {
        this.cdRegiao = cdRegiao;
    }

    public String getIdRegiao() {
        return idRegiao;
    }

    public void setIdRegiao(String idRegiao) {
        this.idRegiao = idRegiao;
    }

    public String getDcrRegiao() {
        return dcrRegiao;
    }

    public void setDcrRegiao(String dcrRegiao) {
        this.dcrRegiao = dcrRegiao;
    }

    @Override
    public String toString() {
        // Renders as "id - description", for example "R1 - Centro"; a null field prints as "null".
        return idRegiao + " - " + dcrRegiao ;
    }
}
