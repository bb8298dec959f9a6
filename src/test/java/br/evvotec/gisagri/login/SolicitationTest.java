/*
 * Robolectric tests for the licence request form that a trial user reaches from the login screen's
 * About card. setUp starts a local REST server in a temporary folder, records a BASIC licence
 * against it and then sets the stored licence to TRIAL. Each test drives the UI through AppDriver,
 * then checks both the screen and what the server recorded under "solicitacoes". tearDown stops
 * the server after each test.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.SolicitationActivity;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** A8: a trial user asks for a licence from the About card's Upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SolicitationTest {
    /**
     * Gives each test its own folder for the server's files, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ServidorGisRest servidor = new ServidorGisRest();

    @Before
    public void setUp() throws Exception {
        Tela.reiniciar();
        // start returns the address the licence is recorded against; the TRIAL value is set after
        // this call, so it is the one the login screen reads.
        LicencaConcedida.gravar("BASIC", servidor.start(tmp.newFolder("servidor")));
        // what a trial licence writes instead of "OK"
        PreferenceManager.getInstance().setLicense("TRIAL");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so one test's server does not outlive it.
        servidor.stop();
    }

    @Test
    public void theRequestFormSendsNameAndEmailToTheServer() {
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        app.act("click:img_info_about");
        app.act("click:btn_upgrade");
        // button2 is the dialog's negative button, the "no code" answer that opens the request
        // form, as the next assertion checks.
        Tela.noDialogo(android.R.id.button2).performClick(); // "no code"
        app.settle();
        assertEquals(SolicitationActivity.class, app.current().getClass());

        // The first submission has an empty name and an e-mail without an at sign, so both fields
        // must show an error.
        app.act("type:soli_edt_email=joao.fazenda.example");
        app.act("click:soli_btn_enviar");
        assertNotNull(((TextView) AppDriver.find(app.current(), "soli_edt_nm")).getError());
        assertNotNull(((TextView) AppDriver.find(app.current(), "soli_edt_email")).getError());
        // The empty list shows that failed validation stops the request before it is sent.
        assertTrue(servidor.records("solicitacoes").isEmpty());

        app.act("type:soli_edt_nm=João Silva");
        app.act("type:soli_edt_email=joao@fazenda.example");
        app.act("click:soli_btn_enviar");
        // settleUntil returns whether the condition came true, so a success dialog that never
        // appears fails the test.
        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("enviada com sucesso")));
        List<JsonObject> pedidos = servidor.records("solicitacoes");
        // Exactly one record: the rejected attempt sent nothing and the valid one was sent once.
        assertEquals(1, pedidos.size());
        assertEquals("João Silva", pedidos.get(0).get("nome").getAsString());
        assertEquals("joao@fazenda.example", pedidos.get(0).get("email").getAsString());
    }

    @Test
    public void withoutANetworkTheFormSaysSoAndItsProgressCloses() {
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), SolicitationActivity.class));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection when it tries to send.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);

        app.act("type:soli_edt_nm=João Silva");
        app.act("type:soli_edt_email=joao@fazenda.example");
        app.act("click:soli_btn_enviar");
        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("Sem conexão com a internet.")));
        // Any dialog still showing the sending progress text fails the test, so the progress must
        // close once the no-connection message appears.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && AppDriver.textos(d.getWindow().getDecorView()).contains("Enviando solicitação"));
        assertTrue(servidor.records("solicitacoes").isEmpty());
    }
}
