/*
 * Serializable filter pairing one column with the array of values chosen for it; the array is
 * stored and returned as given, so changes made to it show through the filter.
 */
package br.evvotec.gisagri.models;

import java.io.Serializable;

public class CuboFilter implements Serializable {
    private ColunaCubo coluna;
    private CuboFilterValue[] values;

    public CuboFilter (ColunaCubo coluna, CuboFilterValue[] values) {
        this.coluna = coluna;
        this.values = values;
    }

    public ColunaCubo getColuna() {
        return coluna;
    }

    public void setColuna(ColunaCubo coluna) {
        this.coluna = coluna;
    }

    public CuboFilterValue[] getValues() {
        return values;
    }

    public void setValues(CuboFilterValue[] values) {
        this.values = values;
    }
}
