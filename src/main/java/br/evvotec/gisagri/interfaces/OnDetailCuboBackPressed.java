/*
 * Serializable single-method callback, so implementations can go where Serializable values are
 * required.
 */
package br.evvotec.gisagri.interfaces;

import java.io.Serializable;

public interface OnDetailCuboBackPressed extends Serializable {
    void onBackPressed();
}
