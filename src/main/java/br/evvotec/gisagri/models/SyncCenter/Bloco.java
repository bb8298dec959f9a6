/*
 * Describes one block of the sync center, made up of a name, a search flag, a BlocoType and a list
 * of Grupo entries. The setters return this so that a block can be built in one chained
 * expression.
 */
package br.evvotec.gisagri.models.SyncCenter;

import java.util.ArrayList;

public class Bloco {

    /**
     * Each constant's stored text equals its own name, so toString returns the same string as
     * name().
     */
    public enum BlocoType {
        SEARCHING("SEARCHING"),
        INFO("INFO"),
        UPDATED("UPDATED"),
        NEED_TO_UPDATE("NEED_TO_UPDATE"),
        OTHERS("OTHERS"),
        OFFLINE("OFFLINE");


        String value;

        BlocoType(String string) {
            value = string;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String name;
    private boolean showSearch;
    private String itemsSize;
    private ArrayList<Grupo> grupos;
    private BlocoType type;

    public String getName() {
        return name;
    }

    public Bloco setName(String name) {
        this.name = name;
        return this;
    }

    public ArrayList<Grupo> getGrupos() {
        return grupos;
    }

    public Bloco setGrupos(ArrayList<Grupo> grupos) {
        this.grupos = grupos;
        return this;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    /**
     * This boolean overload is the setter for showSearch, and it returns this like the other
     * setters, as in new Bloco().setName(n).isShowSearch(true).setType(t).
     */
    public Bloco isShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
        return this;
    }

    public BlocoType getType() {
        return type;
    }

    public Bloco setType(BlocoType type) {
        this.type = type;
        return this;
    }

}
