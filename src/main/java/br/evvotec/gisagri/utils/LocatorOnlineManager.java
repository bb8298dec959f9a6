/*
 * Holds a SAX Locator plus success and failure callbacks, with no behavior.
 */
package br.evvotec.gisagri.utils;

import org.xml.sax.Locator;

public class LocatorOnlineManager {

    Locator locator;
    ParameterRunnable sucessCallback;
    ParameterRunnable failCallback;
}
