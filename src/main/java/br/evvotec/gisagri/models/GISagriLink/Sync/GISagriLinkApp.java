/*
 * Holds the app's id, key and name. No constructor or setter fills them, so they stay null unless
 * a deserializer writes them.
 */
package br.evvotec.gisagri.models.GISagriLink.Sync;

/**
 * The calling application a generated GISagriLink map belongs to ("app" of the map config).
 */
public class GISagriLinkApp {

    private String id;

    private String key;

    private String name;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
