/*
 * Carries a new progress value that ProgressHandler applies to its dialog.
 */
package br.evvotec.gisagri.utils.HandlerMessages;

public class ChangeProgressMessage {
    public int progressValue;

    public ChangeProgressMessage(int progressValue) {
        this.progressValue = progressValue;
    }
}
