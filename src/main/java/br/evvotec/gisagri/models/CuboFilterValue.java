/*
 * Holds one filter value's text with an on/off flag. Equality and hash depend on the text alone,
 * so lists and sets find a value whatever its flag.
 */
package br.evvotec.gisagri.models;

import java.io.Serializable;

/**
 * One value of a cube filter column. A value starts disabled; only enabled values filter the
 * rows. Two values are equal when their texts are equal, whatever their state.
 */
public class CuboFilterValue implements Serializable {

    private String value;
    private boolean enable;

    public CuboFilterValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CuboFilterValue))
            return false;

        String other = ((CuboFilterValue) obj).value;
        // A null text equals only another null text.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        // Matches equals: the hash depends only on the text, with 0 for null, so values that
        // differ only in enable share a hash.
        return value == null ? 0 : value.hashCode();
    }
}
