/*
 * Asks ProgressHandler to show its dialog when showProgress is true.
 */
package br.evvotec.gisagri.utils.HandlerMessages;

public class ShowMessage {


    public Boolean showProgress = false;

    public ShowMessage(Boolean showProgress) {
        this.showProgress = showProgress;
    }
}
