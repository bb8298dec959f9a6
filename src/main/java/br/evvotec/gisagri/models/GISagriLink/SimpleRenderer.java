/*
 * Holds only the renderer's type name, set once in the constructor.
 */
package br.evvotec.gisagri.models.GISagriLink;

/**
 * Renderer of a GISagriLink layer symbology, as the calling app sends it; the base of
 * UniqueValueRenderer.
 */
public class SimpleRenderer {

    private String type;

    public SimpleRenderer(String type) {
        this.type = type;
    }
}
