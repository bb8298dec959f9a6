/*
 * Single-method callback interface: no arguments, no return value, clicked-button notification.
 */
package br.evvotec.gisagri.interfaces;

public interface DownloadReloadCallback {
    void onButtonDownloadClicked();
}
