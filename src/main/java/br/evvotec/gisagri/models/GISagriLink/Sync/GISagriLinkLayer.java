/*
 * Holds a layer name and its display alias. There are no setters, so only deserialization fills
 * them.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

/**
 * A layer of the GISagriLink map config ("layer" and "layer_extra"): its name and alias.
 */
public class GISagriLinkLayer {

    private String name;

    private String alias;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
