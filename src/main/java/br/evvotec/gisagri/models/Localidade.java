package br.evvotec.gisagri.models;

public class Localidade {
    private long cdLocalidade;
    private String dcrLocalidade;

    public long getCdLocalidade() {
        return cdLocalidade;
    }

    public void setCdLocalidade(long cdLocalidade) {
        this.cdLocalidade = cdLocalidade;
    }

    public String getDcrLocalidade() {
        return dcrLocalidade;
    }

    public void setDcrLocalidade(String dcrLocalidade) {
        this.dcrLocalidade = dcrLocalidade;
    }

    @Override
    public String toString() {
        // Renders as "code - description", for example cdLocalidade 12 and "Norte" give "12 -
        // Norte".
        return cdLocalidade + " - " + dcrLocalidade;
    }
}
