/*
 * Holds two text fields that have no setter or constructor, so they are null unless a deserializer
 * writes them.
 */
package br.evvotec.gisagri.models.GISagriLink;

/**
 * The "display" part of a GISagriLink request: the title and the info text the map shows.
 */
public class ConfigDisplay {

    private String title;

    private String info;

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }
}
