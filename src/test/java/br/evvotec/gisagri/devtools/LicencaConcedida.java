/*
 * Sets up the state a granted licence leaves, so that a test can skip activation. It writes the
 * general preferences for the PRD environment, then the environment's own settings from key-value
 * pairs, then creates the app's folders.
 */
package br.evvotec.gisagri.devtools;

import android.content.Context;
import android.content.SharedPreferences;

import br.evvotec.gisagri.utils.FileManager;

import org.robolectric.RuntimeEnvironment;

/**
 * Test setup behind the licence: writes the preferences that a granted licence writes
 * (what GISagriLicensing stores from the licence server's answer) for the PRD environment, with
 * URL_GIS_REST pointing at the replacement backend on this machine, and the app's folders that
 * the activation creates.
 */
public final class LicencaConcedida {
    private LicencaConcedida() {
    }

    /**
     * @param tipo         the licence type: BASIC or STANDARD
     * @param urlGisRest   the environment's URL_GIS_REST (the replacement server's base URL)
     * @param configuracoes the environment's other settings, as key, value, key, value...
     */
    public static void gravar(String tipo, String urlGisRest, String... configuracoes) {
        Context app = RuntimeEnvironment.getApplication();
        // apply writes asynchronously, but later reads of the same SharedPreferences in this
        // process already see the values.
        SharedPreferences.Editor geral = app.getSharedPreferences("GISagriPreferences", Context.MODE_PRIVATE).edit();
        geral.putString("license", "OK")
             .putString("ESRILicense", tipo)
             .putString("client", "Cliente de teste")
             .putString("ambiente", "PRD")
             .putString("baseUrlPrd", urlGisRest)
             .apply();
        SharedPreferences.Editor ambiente = app.getSharedPreferences("GISagriPreferences_PRD", Context.MODE_PRIVATE).edit();
        // Reads the arguments two at a time; an odd last key has no value and is skipped, e.g.
        // ("A","1","B") stores only A=1.
        for (int i = 0; i + 1 < configuracoes.length; i += 2) ambiente.putString(configuracoes[i], configuracoes[i + 1]);
        ambiente.apply();
        FileManager.createApplicationDirectories(false);
    }
}
