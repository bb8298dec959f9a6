/*
 * Tests the background auto-update end to end. The test signs in through Cenario, turns on the
 * auto-update preference and adds a project on the server. It starts UpdateCheckService with an
 * AUTO_SYNC push, then waits for the update log. Finally it checks the project table and the main
 * screen's snackbar.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import br.evvotec.gisagri.DTO.FireBaseData;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.services.UpdateCheckService;
import br.evvotec.gisagri.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B11: the background auto-update, started as the system starts the service (a push with its
 * FireBaseData extra), downloads what changed on the server; the main screen then tells when.
 */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoAutomaticaTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server folder inside the temporary folder, which JUnit deletes
        // afterwards.
        cenario = new Cenario(pasta.newFolder("servidor"), true);
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so the next test starts with a stopped scenario.
        cenario.parar();
    }

    @Test
    public void baixaOCadastroNovoEAvisaNaTelaPrincipal() throws Exception {
        AppDriver app = cenario.entrar();
        // the user turned on automatic updates in Preferences
        PreferenceManager.getInstance().setAutoUpdateOption(true);
        // This is the change on the server; the project table assertion below looks for its name.
        cenario.cadastro("Projeto Leste");

        Intent push = new Intent(RuntimeEnvironment.getApplication(), UpdateCheckService.class)
                .putExtra("FireBaseData", new FireBaseData().setType(FireBaseData.Type.AUTO_SYNC).setStatus(FireBaseData.Status.OK));
        // startCommand(0, 1) passes flags 0 and start id 1, the way the system first starts the
        // service.
        Robolectric.buildIntentService(UpdateCheckService.class, push).create().startCommand(0, 1);
        // The update log is written when the auto-update finishes, so its presence ends the wait.
        cenario.esperar(app, () -> PreferenceManager.getInstance().checkLogAutoUpdate() != null);

        assertEquals("Projeto Leste", Database.TABLE_CFG_PROJETO.getAllProjeto().get(0).getNomProjeto());
        app.start(new Intent(RuntimeEnvironment.getApplication(), GISagriMobileActivity.class));
        // The snackbar text begins "Última atualização: Hoje às" when the log is from today.
        assertTrue(((TextView) Cenario.naTela(app, "snackbar_text")).getText().toString().startsWith("Última atualização: Hoje às"));
    }
}
