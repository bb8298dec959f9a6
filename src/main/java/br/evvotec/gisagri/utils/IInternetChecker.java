/*
 * Callback through which a change in internet connectivity is reported as a Boolean.
 */
package br.evvotec.gisagri.utils;

public interface IInternetChecker {
    void statusInternetChanged(Boolean isConnected);
}
