/*
 * Checks the privacy policy screen in two modes. Opened for acceptance, accepting stores the
 * appFirstAccess preference and moves on to the login screen, while declining stores nothing.
 * Opened from the About card's licences dialog, it is read-only. aceite reproduces the hand-off
 * the activation screen makes, and primeiroAcesso reads the preference that both tests compare
 * against empty.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.evvotec.gisagri.AppLoginActivity;
import br.evvotec.gisagri.ClientAuthenticationActivity;
import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.PrivacyPolicyActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A3: the privacy policy, to accept after activation or to read from the About card. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Before
    public void setUp() {
        Tela.reiniciar();
        LicencaConcedida.gravar("BASIC", "http://127.0.0.1:9/");
    }

    private AppDriver aceite() {
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), ClientAuthenticationActivity.class)
                .putExtra("checkLicense", "N"));
        // what the activation screen does once the licence server grants the key (it never answers here)
        app.current().startActivityForResult(new Intent(app.current(), PrivacyPolicyActivity.class).putExtra("needAcceptance", true),
                ClientAuthenticationActivity.PRIVACY_POLICY_ACTIVITY_CODE);
        // After settle the policy must be on top, with the activation screen under it waiting for
        // the result.
        app.settle();
        assertEquals(PrivacyPolicyActivity.class, app.current().getClass());
        return app;
    }

    private String primeiroAcesso() {
        return PreferenceManager.getInstance().getGeneralPreferences("appFirstAccess");
    }

    @Test
    public void acceptingThePolicyRecordsTheFirstAccessAndDecliningDoesNot() {
        AppDriver app = aceite();
        // The policy text is already loaded before any choice is made.
        assertFalse(((TextView) AppDriver.find(app.current(), "activity_privacy_policy_tv_policy")).getText().toString().isEmpty());

        app.act("click:activity_privacy_policy_decline");
        // Declining leaves the preference empty; the next aceite starts over from the activation
        // screen.
        assertEquals("", primeiroAcesso());

        app = aceite();
        app.act("click:activity_privacy_policy_accept");
        // Any non-empty value passes; the test doesn't fix its format.
        assertFalse(primeiroAcesso().isEmpty());
        // then the ArcGIS licence step, and the login screen
        assertEquals(AppLoginActivity.class, app.current().getClass());
    }

    @Test
    public void theAboutCardOpensThePolicyToReadOnly() {
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        app.act("click:img_info_about");
        app.act("click:info_licenses");
        Tela.noDialogo(R.id.dialog_licenses_privacy_policy).performClick();
        app.settle();

        assertEquals(PrivacyPolicyActivity.class, app.current().getClass());
        // Opened from the About card, the accept button is hidden, so decline is the only way out.
        // Decline returns to the login screen without recording a first access.
        assertEquals(View.GONE, AppDriver.find(app.current(), "activity_privacy_policy_accept").getVisibility());
        app.act("click:activity_privacy_policy_decline");
        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertEquals("", primeiroAcesso());
    }
}
