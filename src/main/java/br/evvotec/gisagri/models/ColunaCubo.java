/*
 * Serializable description of one column: name, type, description text and tipAreaVis. toString
 * yields the description, so any text rendering of a column shows it.
 */
package br.evvotec.gisagri.models;

import java.io.Serializable;

public class ColunaCubo implements Serializable {
    private String nmCol;
    private String typeCol;
    private String dcrCol;
    private String tipAreaVis;

    /**
     * The argument order differs from the field order: the second argument is the description and
     * the third is the type.
     */
    public ColunaCubo (String nmCol, String dcrCol, String typeCol, String tipAreaVis) {
        this.nmCol = nmCol;
        this.typeCol = typeCol;
        this.dcrCol = dcrCol;
        this.setTipAreaVis(tipAreaVis);
    }

    public String getNmCol() {
        return nmCol;
    }

    public void setNmCol(String nmCol) {
        this.nmCol = nmCol;
    }

    public String getTypeCol() {
        return typeCol;
    }

    public void setTypeCol(String typeCol) {
        this.typeCol = typeCol;
    }

    public String getDcrCol() {
        return dcrCol;
    }

    public void setDcrCol(String descCol) {
        this.dcrCol = descCol;
    }

    public String getTipAreaVis() {
        return tipAreaVis;
    }

    public void setTipAreaVis(String tipAreaVis) {
        this.tipAreaVis = tipAreaVis;
    }

    /**
     * Any code that turns the column into text therefore shows dcrCol rather than nmCol.
     */
    @Override
    public String toString() {
        return dcrCol;
    }
}
