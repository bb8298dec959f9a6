package br.evvotec.gisagri.Exceptions;

/**
 * Subtype of EvvotecHubException, so catching the base also catches this.
 */
public class EvvotecHubConnectionException extends EvvotecHubException {
    public EvvotecHubConnectionException(String errorMessage) {
        super(errorMessage);
    }
}
