/*
 * Pairs a symbology option string with a UniqueValueRenderer that holds the render values. The
 * constructor sets only these two fields, and it keeps the renderer passed in by reference rather
 * than copying it.
 */
package br.evvotec.gisagri.models.GISagriLink;

public class Symbology {
    private String field;
    private String symbology_option;

    private UniqueValueRenderer renderer;

    public Symbology(String symbology_option, UniqueValueRenderer renderer) {
        this.symbology_option = symbology_option;
        this.renderer = renderer;
    }

    public String getSymbology_option() {
        return symbology_option;
    }

    public void setSymbology_option(String symbology_option) {
        this.symbology_option = symbology_option;
    }

    public UniqueValueRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(UniqueValueRenderer renderer) {
        this.renderer = renderer;
    }
}
