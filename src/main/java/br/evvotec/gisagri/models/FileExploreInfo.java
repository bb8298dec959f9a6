/*
 * Holds a title and a description, with setters that return this so both can be set in one chained
 * expression.
 */
package br.evvotec.gisagri.models;

public class FileExploreInfo {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public FileExploreInfo setTitle(String title) {
        this.title = title;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public FileExploreInfo setDescription(String description) {
        this.description = description;

        return this;
    }
}
