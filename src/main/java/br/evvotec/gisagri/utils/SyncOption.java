/*
 * Holds one selectable sync choice: a shown name, an abbreviation and a checked flag that the
 * dialog flips. Only the flag changes after construction.
 */
package br.evvotec.gisagri.utils;

/**
 * One choice of the sync dialog (maps, basemaps or cubes): the text shown and the filter name it
 * stands for. It starts unchecked.
 */
public class SyncOption {

    private String name;
    private String abrev;
    /**
     * Starts false and changes only through setChecked and toggleChecked.
     */
    private boolean checked;

    public SyncOption(String name, String abrev) {
        this.name = name;
        this.abrev = abrev;
    }

    public String getName() {
        return name;
    }

    public String getAbrev() {
        return abrev;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        // Flips the flag, so two calls bring it back to where it was.
        checked = !checked;
    }
}
