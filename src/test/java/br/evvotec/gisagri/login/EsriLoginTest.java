/*
 * Checks how EsriLoginActivity routes on the stored ArcGIS licence level. With BASIC it goes
 * straight to AppLoginActivity without a dialog. With STANDARD it waits for a portal sign-in; when
 * that cannot reach a portal, cancelling continues with BASIC. Each test resets screen state
 * first.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import br.evvotec.gisagri.AppLoginActivity;
import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A4: the ArcGIS licence step between the splash screen and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class EsriLoginTest {

    @Before
    public void setUp() {
        Tela.reiniciar();
    }

    private AppDriver abrir() {
        return new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
    }

    @Test
    public void aBasicLicenceGoesStraightToTheLoginScreen() {
        LicencaConcedida.gravar("BASIC", "http://127.0.0.1:9/");

        AppDriver app = abrir();

        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertEquals("", Tela.dialogo());
        assertEquals("BASIC", PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"));
    }

    @Test
    public void signInFailsWithoutThePortalAndNoAccountKeepsTheBasicLicence() {
        LicencaConcedida.gravar("STANDARD", "http://127.0.0.1:9/");

        AppDriver app = abrir();
        assertEquals(EsriLoginActivity.class, app.current().getClass());

        app.act("click:btn_esri_login");
        // The sign-in cannot reach a portal, so the screen stays, the licence is unchanged and no
        // licenseinfo.json is written.
        assertEquals(EsriLoginActivity.class, app.current().getClass());
        assertEquals("STANDARD", PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "licenseinfo.json").exists());

        app.act("click:btn_esri_login_cancel");
        assertEquals(AppLoginActivity.class, app.current().getClass());
        // Splitting the log on the launch marker gives one more piece than there are occurrences,
        // so 2 pieces means exactly one launch. The -1 limit keeps a trailing empty piece.
        assertEquals("one login screen", 2, app.log().split("AppLoginActivity after launch", -1).length);
        // Cancelling lowers the stored licence to BASIC.
        assertEquals("BASIC", PreferenceManager.getInstance().getGeneralPreferences("ESRILicense"));
    }
}
