/*
 * Drives the About card opened from the login screen's info icon. setUp resets screen state,
 * stores a BASIC licence, starts a local REST server as the QAS backend with one user, stores its
 * URL as baseUrlQas, then opens EsriLoginActivity and taps the icon. Each test therefore begins on
 * the open card. One test switches the environment and logs in through it; the other adds and
 * removes a proxy through dialogs.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A7: the About/settings card behind the login screen's info icon. */
@RunWith(RobolectricTestRunner.class)
public class AboutCardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ServidorGisRest qas = new ServidorGisRest();
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        Tela.reiniciar();
        // The licence's main URL points at a local address where no test server runs, so only the
        // QAS URL can answer a login.
        LicencaConcedida.gravar("BASIC", "http://127.0.0.1:9/");
        // the licence also has a QAS environment, whose backend alone knows the user
        PreferenceManager.getInstance().setGeneralPreferences("baseUrlQas", qas.start(tmp.newFolder("qas")));
        qas.addUser("teste", "qas123", "Usuário de teste", 21);
        app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        app.act("click:img_info_about");
    }

    @After
    public void tearDown() {
        qas.stop();
    }

    @Test
    public void theCardShowsTheLicenseeAndSwitchesTheEnvironmentTheLoginUses() {
        assertEquals("Cliente de teste", ((TextView) AppDriver.find(app.current(), "about_txt_licenciado_txt")).getText().toString());
        Spinner ambientes = (Spinner) AppDriver.find(app.current(), "about_spn_ambiente");
        assertEquals("PRD", ambientes.getSelectedItem());

        // Index 0 is QAS, as the next assertion shows; settle lets the selection listener store
        // it.
        ambientes.setSelection(0);
        app.settle();
        assertEquals("QAS", PreferenceManager.getCurrentEnvironment());

        app.act("click:about_img_close");
        // The user exists only on the QAS server, so reaching the main screen with user code 21
        // proves the login used the switched environment.
        app.entrar("teste", "qas123");
        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        assertEquals(21, GISagriApplication.getLoggedUser().getCdUsuario());
    }

    @Test
    public void aProxyIsAddedShownWithAMaskedPasswordAndRemoved() {
        app.act("click:about_btn_add_proxy");
        ((TextView) Tela.noDialogo(R.id.dlg_addr_edt_proxy)).setText("proxy.fazenda.example");
        ((TextView) Tela.noDialogo(R.id.dlg_edt_proxy_port)).setText("3128");
        ((TextView) Tela.noDialogo(R.id.dlg_edt_proxy_edt_user)).setText("campo");
        ((TextView) Tela.noDialogo(R.id.dlg_edt_proxy_edt_pass)).setText("abc1");
        // button1 is the dialog's positive button.
        Tela.noDialogo(android.R.id.button1).performClick();
        app.settle();

        assertEquals("proxy.fazenda.example", PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
        assertEquals("3128", PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT"));
        // The four-character password is shown as four asterisks.
        assertEquals("****", ((TextView) AppDriver.find(app.current(), "about_txt_proxy_pass_txt")).getText().toString());
        assertEquals(View.GONE, AppDriver.find(app.current(), "about_ly_proxy_add").getVisibility());

        app.act("click:about_del_proxy");
        // After confirming the removal, the stored address and password read back as empty strings
        // and only the add layout stays visible.
        Tela.noDialogo(android.R.id.button1).performClick();
        app.settle();

        assertEquals("", PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
        assertEquals("", PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD"));
        assertEquals(View.VISIBLE, AppDriver.find(app.current(), "about_ly_proxy_add").getVisibility());
        assertEquals(View.GONE, AppDriver.find(app.current(), "about_ly_proxy").getVisibility());
    }
}
