/*
 * Single-method callback interface: no arguments, no return value, button-click notification.
 */
package br.evvotec.gisagri.interfaces;

public interface NewDownloadReloadCallback {
    void onButtonNewDownloadClicked();
}
