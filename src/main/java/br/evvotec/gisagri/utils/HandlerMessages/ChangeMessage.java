/*
 * Carries new message text for ProgressHandler to put on its dialog.
 */
package br.evvotec.gisagri.utils.HandlerMessages;

public class ChangeMessage {
    public String message;

    public ChangeMessage(String message) {
        this.message = message;
    }
}
