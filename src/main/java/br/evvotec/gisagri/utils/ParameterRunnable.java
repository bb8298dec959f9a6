/*
 * Base class for callbacks that get their arguments through a list set before run() is called,
 * instead of through constructor fields.
 */
package br.evvotec.gisagri.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Runnable that carries values to its run(): the code that calls it fills the values first
 * (e.g. a reply, or the exception of a failure) and the callback reads them with getValores().
 */
public abstract class ParameterRunnable implements Runnable {

    /**
     * Null until setValores is called.
     */
    private ArrayList<Object> valores;

    public ArrayList<Object> getValores() {
        return valores;
    }

    public void setValores(List valores) {
        // Copies the caller's list, so later changes to that list do not reach the callback.
        // getValores returns this internal list itself, not a copy.
        this.valores = new ArrayList<Object>(valores);
    }
}
