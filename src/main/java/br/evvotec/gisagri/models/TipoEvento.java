package br.evvotec.gisagri.models;

import java.text.Collator;

/**
 * Ordered by description; toString also returns the description, so lists show and sort by the
 * same text.
 */
public class TipoEvento implements Comparable<TipoEvento>{
    private long cdTipoEvento;
    private String dcrTipoEvento;
    private String dcrTipoGeometria;

    public TipoEvento(){
    }

    public TipoEvento(long cdTipoEvento, String dcrTipoEvento, String dcrTipoGeometria) {
        this.cdTipoEvento = cdTipoEvento;
        this.dcrTipoEvento = dcrTipoEvento;
        this.dcrTipoGeometria = dcrTipoGeometria;
    }

    public long getCdTipoEvento() {
        return cdTipoEvento;
    }

    public void setCdTipoEvento(long cdTipoEvento) {
        this.cdTipoEvento = cdTipoEvento;
    }

    public String getDcrTipoEvento() {
        return dcrTipoEvento;
    }

    public void setDcrTipoEvento(String dcrTipoEvento) {
        this.dcrTipoEvento = dcrTipoEvento;
    }

    public String getDcrTipoGeometria() {
        return dcrTipoGeometria;
    }

    public void setDcrTipoGeometria(String dcrTipoGeometria) {
        this.dcrTipoGeometria = dcrTipoGeometria;
    }

    @Override
    public String toString() {
        return dcrTipoEvento;
    }

    @Override
    public int compareTo(TipoEvento tipoEvento) {
        // PRIMARY strength in the default locale ignores case and accents, so "Área" and "area"
        // compare as 0. Both descriptions must be non-null.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(this.getDcrTipoEvento(),tipoEvento.getDcrTipoEvento());
    }
}
