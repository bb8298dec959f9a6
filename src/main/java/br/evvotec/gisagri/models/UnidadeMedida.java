package br.evvotec.gisagri.models;

/**
 * Bean for a unit of measure; toString returns only the description, so a null description prints
 * as "null".
 */
public class UnidadeMedida {
    private long cdUnidadeMedida;
    private String dcrUnidadeMedida;

    public UnidadeMedida(){
    }

    public UnidadeMedida(long cdUnidadeMedida, String dcrUnidadeMedida) {
        this.cdUnidadeMedida = cdUnidadeMedida;
        this.dcrUnidadeMedida = dcrUnidadeMedida;
    }

    public long getCdUnidadeMedida() {
        return cdUnidadeMedida;
    }

    public void setCdUnidadeMedida(long cdUnidadeMedida) {
        this.cdUnidadeMedida = cdUnidadeMedida;
    }

    public String getDcrUnidadeMedida() {
        return dcrUnidadeMedida;
    }

    public void setDcrUnidadeMedida(String dcrUnidadeMedida) {
        this.dcrUnidadeMedida = dcrUnidadeMedida;
    }

    @Override
    public String toString() {
        return dcrUnidadeMedida;
    }
}
