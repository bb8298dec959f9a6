/*
 * Checked base exception; the no-argument constructor leaves the message null.
 */
package br.evvotec.gisagri.Exceptions;

public class EvvotecHubException extends Exception{
    public EvvotecHubException() {
    }

    public EvvotecHubException(String errorMessage) {
        super(errorMessage);
    }
}
