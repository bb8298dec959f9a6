/*
 * Failure callback taking an error message; boxed Void return means implementations return null.
 */
package br.evvotec.gisagri.interfaces;

public interface SyncStartWorkflowListener {
    Void onFailSync(String errorMessage);
}
