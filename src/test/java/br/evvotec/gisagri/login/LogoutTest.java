/*
 * Drives a logout from the main screen's drawer twice. Declining the confirmation keeps the main
 * screen and the stored last user. Confirming lands on the login screen with the last user cleared
 * and the password field empty. A fresh start afterwards stays on the login screen, so the app no
 * longer logs in by itself.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import br.evvotec.gisagri.AppLoginActivity;
import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A11: logging out from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Before
    public void setUp() {
        // Runs before anything else, so DB connections and the logged user left by another test
        // don't leak in.
        Tela.reiniciar();
    }

    @Test
    public void loggingOutForgetsTheUserSoTheNextStartAsksForTheLogin() {
        AppDriver app = Tela.telaPrincipal("http://127.0.0.1:9/");
        assertEquals(GISagriMobileActivity.class, app.current().getClass());

        Tela.gaveta(app, R.id.nav_logout);
        Tela.noDialogo(android.R.id.button2).performClick(); // no
        app.settle();
        assertEquals(GISagriMobileActivity.class, app.current().getClass());
        assertEquals("ana", PreferenceManager.getInstance().getLastUser());

        Tela.gaveta(app, R.id.nav_logout);
        Tela.noDialogo(android.R.id.button1).performClick(); // yes
        app.settle();
        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertEquals("", PreferenceManager.getInstance().getLastUser());
        assertEquals("", ((TextView) AppDriver.find(app.current(), "lgn_edt_pass")).getText().toString());

        // A new driver started at the entry activity stops at the login screen, because the stored
        // user is gone.
        AppDriver outra = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        assertEquals(AppLoginActivity.class, outra.current().getClass());
    }
}
