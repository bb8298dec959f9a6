/*
 * Carries the settings for the primary map layer: visibility and where clause as strings, a
 * Symbology that says how features are drawn, and a cdParcelaSelecionada code.
 */
package br.evvotec.gisagri.models.GISagriLink;

public class ConfigLayer {

    private String visible;

    private String where_clause;

    private Symbology symbology;

    private String cdParcelaSelecionada;

    public ConfigLayer(String visible, String where_clause, Symbology symbology, String cdParcelaSelecionada) {
        this.visible = visible;
        this.where_clause = where_clause;
        this.symbology = symbology;
        this.cdParcelaSelecionada = cdParcelaSelecionada;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getWhere_clause() {
        return where_clause;
    }

    public void setWhere_clause(String where_clause) {
        this.where_clause = where_clause;
    }

    public Symbology getSymbology() {
        return symbology;
    }

    public void setSymbology(Symbology symbology) {
        this.symbology = symbology;
    }

    /**
     * cdParcelaSelecionada has a getter but no setter, so it is fixed once the constructor runs,
     * while the other three fields can be replaced later.
     */
    public String getCdParcelaSelecionada() { return cdParcelaSelecionada; }
}
