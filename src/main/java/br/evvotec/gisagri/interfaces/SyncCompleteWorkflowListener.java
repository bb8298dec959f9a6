/*
 * Failure callback taking an error message; boxed Void return means implementations return null.
 */
package br.evvotec.gisagri.interfaces;

public interface SyncCompleteWorkflowListener {
    Void onFailSync(String errorMessage);
}
