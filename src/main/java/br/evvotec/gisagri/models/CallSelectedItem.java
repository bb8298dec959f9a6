/*
 * One-method callback interface; callItemPressed hands the implementer an ErroHandler.
 */
package br.evvotec.gisagri.models;

public interface CallSelectedItem {
    void callItemPressed(ErroHandler error);
}
