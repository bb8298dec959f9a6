/*
 * Declares a private string constant and two private URL-parameter methods, each returning null.
 */
package br.evvotec.gisagri.utils;

public class GISagriShareUtils {

    private final String GISAGRI_SHARE = "";

    private String cryptURLParam(String secret) {
        return null;
    }

    private String decryptURLParam() {
        return null;
    }
}
