/*
 * Always carries one fixed message; callers cannot supply their own.
 */
package br.evvotec.gisagri.Exceptions;

public class EvvotecHubPreferencesException extends EvvotecHubException {
    public EvvotecHubPreferencesException() {
        super("URL não encontrada");
    }
}
