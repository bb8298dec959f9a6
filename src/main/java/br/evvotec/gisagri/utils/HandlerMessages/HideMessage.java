/*
 * Asks ProgressHandler to dismiss its dialog when hideProgress is true.
 */
package br.evvotec.gisagri.utils.HandlerMessages;

public class HideMessage {

    public Boolean hideProgress;

    public HideMessage(Boolean hideProgress) {
        this.hideProgress = hideProgress;
    }
}
