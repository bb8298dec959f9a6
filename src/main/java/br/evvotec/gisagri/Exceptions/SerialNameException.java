package br.evvotec.gisagri.Exceptions;

/**
 * Checked exception outside EvvotecHubException, so catching that base misses it.
 */
public class SerialNameException extends Exception {
    public SerialNameException(String msg) {
        super(msg);
    }
}
