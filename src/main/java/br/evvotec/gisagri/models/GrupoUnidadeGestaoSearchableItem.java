/*
 * Client entry with an id, a description and a selection flag, all fixed at construction. It also
 * answers whether the client is kept offline by reading the stored preference.
 */
package br.evvotec.gisagri.models;

import br.evvotec.gisagri.utils.PreferenceManager;

/**
 * A client (group of management units) in the searchable client list. The search matches
 * toString, which is the description.
 */
public class GrupoUnidadeGestaoSearchableItem {

    private int id;
    private String description;
    private boolean selected;

    public GrupoUnidadeGestaoSearchableItem(int id, String description, boolean selected) {
        this.id = id;
        this.description = description;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the same text as getDescription and toString.
     */
    public String getText() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * True when the client is one of those chosen to be kept offline.
     */
    public boolean isOfflineAvailable() {
        // The preference holds ids as strings, so the int id is converted: id 42 matches only if
        // "42" is in the collection. The preference is read on every call, so the answer follows
        // later changes.
        return PreferenceManager.getInstance().getOfflinePreferences().contains(String.valueOf(id));
    }

    @Override
    public String toString() {
        return description;
    }
}
