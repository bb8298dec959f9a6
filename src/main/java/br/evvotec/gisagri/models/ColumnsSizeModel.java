/*
 * Gson model that reads the JSON key DCR_EVENTO into an int; dcrEvento holds that same key text
 * and has no setter.
 */
package br.evvotec.gisagri.models;

import com.google.gson.annotations.SerializedName;

public class ColumnsSizeModel {
    private String dcrEvento = "DCR_EVENTO";

    @SerializedName("DCR_EVENTO")
    private int dcrEventoValue;

    public String getDcrEvento() {
        return dcrEvento;
    }

    public int getDcrEventoValue() {
        return dcrEventoValue;
    }

    public void setDcrEventoValue(int dcrEventoValue) {
        this.dcrEventoValue = dcrEventoValue;
    }
}
