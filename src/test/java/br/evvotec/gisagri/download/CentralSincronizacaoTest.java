/*
 * Tests the Sync Center against a server whose files Cenario keeps in a temporary folder. Each
 * test optionally registers a project on the server (cadastro) and marks the user's first access,
 * then logs in (entrar). It waits through esperar until a condition holds and checks the screen
 * texts, the drawer's lock and the local project table. Every test runs against its own server
 * folder, and the scenario is stopped after each one.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** B3: the Sync Center, first use (mandatory) and later updates. */
@RunWith(RobolectricTestRunner.class)
public class CentralSincronizacaoTest {
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so no server files carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @Before
    public void setUp() throws Exception {
        // The server's files live under "servidor"; one test later opens
        // servidor/METADADO_DB/basecadastro.db directly.
        cenario = new Cenario(pasta.newFolder("servidor"), true);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after failing tests too, so a scenario is never left running into the next test.
        cenario.parar();
    }

    @Test
    public void primeiroUsoBaixaOCadastroEAbreODownloadDeMapas() throws Exception {
        cenario.cadastro("Projeto Norte");
        cenario.primeiroAcesso();
        AppDriver app = cenario.entrar();
        // First use ends when the first-access flag is cleared; only then are the title and the
        // downloaded project checked.
        cenario.esperar(app, () -> !PreferenceManager.getInstance().isUserFirstAccess());

        assertEquals("Baixar mapas", app.current().getTitle().toString());
        assertEquals("Projeto Norte", Database.TABLE_CFG_PROJETO.getAllProjeto().get(0).getNomProjeto());
    }

    @Test
    public void primeiroUsoSemOCadastroNoServidorNaoLiberaOApp() throws Exception {
        // With no register on the server, the wait is for the first-access error text.
        cenario.primeiroAcesso();
        AppDriver app = cenario.entrar();
        cenario.esperar(app, () -> Cenario.textos(app).contains("Erro no primeiro acesso"));

        // The flag stays set and the drawer is locked closed, so the app cannot be used past the
        // error.
        assertTrue(PreferenceManager.getInstance().isUserFirstAccess());
        DrawerLayout menu = (DrawerLayout) AppDriver.find(app.current(), "drawer_layout");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, menu.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void primeiroUsoComABuscaQueFalhaNaoTomaOServidorPorVazio() throws Exception {
        cenario.primeiroAcesso();
        // a description the server cannot read: its update check answers an error
        cenario.servidor.putFile("ROTA/r1.json", "{".getBytes(StandardCharsets.UTF_8));
        AppDriver app = cenario.entrar();
        // The broken description makes the update check fail, which ends in a toast; the error
        // text must not appear, because a failed check is not an empty server.
        cenario.esperar(app, () -> ShadowToast.getTextOfLatestToast() != null);

        assertFalse(Cenario.textos(app).contains("Erro no primeiro acesso"));
    }

    @Test
    public void umaBuscaQueFalhaDeixaBuscarDeNovo() throws Exception {
        cenario.cadastro("Projeto Sul");
        AppDriver app = cenario.entrar();
        // The file is broken only after login, so it is the manual sync that fails.
        cenario.servidor.putFile("ROTA/r1.json", "{".getBytes(StandardCharsets.UTF_8));
        app.act("click:nav_sync");
        cenario.esperar(app, () -> ShadowToast.getTextOfLatestToast() != null);

        DrawerLayout menu = (DrawerLayout) AppDriver.find(app.current(), "drawer_layout");
        // After the failure the drawer is unlocked and swipe-to-refresh is enabled again, so the
        // user can retry.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, menu.getDrawerLockMode(GravityCompat.START));
        assertTrue(AppDriver.find(app.current(), "swiperefresh").isEnabled());
    }

    @Test
    public void sairDaCentralDuranteOTesteDeConexaoNaoDerrubaOApp() throws Exception {
        cenario.cadastro("Projeto Sul");
        AppDriver app = cenario.entrar();
        // the connection check is held until the user has left
        List<Runnable> teste = new ArrayList<>();
        // AsyncTasks are queued in this list instead of running, which holds the connection check
        // until the user has left.
        ShadowPausedAsyncTask.overrideExecutor(teste::add);
        app.act("click:nav_sync");
        // back closes the check's dialog, back again leaves the app
        ShadowDialog.getLatestDialog().onBackPressed();
        app.current().onBackPressed();
        app.settle();

        // The held tasks run only after the user has left, then the main looper delivers whatever
        // they posted; the test passes if nothing throws, and the size check shows a task really
        // was held.
        teste.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertTrue(teste.size() > 0);
    }

    @Test
    public void emDadosMoveisPerguntaEBaixaAsAtualizacoesPendentes() throws Exception {
        cenario.cadastro("Projeto Sul");
        AppDriver app = cenario.entrar();
        // Switching the network to mobile is what makes the sync ask for confirmation first.
        Cenario.rede(ConnectivityManager.TYPE_MOBILE);

        app.act("click:nav_sync");
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Você está usando dados móveis. Deseja continuar?",
                ((TextView) pergunta.findViewById(R.id.dlg_txt_confirm)).getText().toString());
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cenario.esperar(app, () -> Cenario.naTela(app, "txvwTitle") != null);
        // The list reads title, pending count, section; after the download, its third text reads
        // "Atualizados".
        assertEquals(Arrays.asList("Central de sincronização", "Atualizações pendentes (1)", "Metadados"), Cenario.textos(app));

        app.act("click:fab");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Atualizados"));
        assertEquals("Atualizados", Cenario.textos(app).get(2));
        assertEquals("Projeto Sul", Database.TABLE_CFG_PROJETO.getAllProjeto().get(0).getNomProjeto());
    }

    @Test
    public void umCadastroQueNaoImportaMantemOsProjetosJaBaixados() throws Exception {
        cenario.cadastro("Projeto Sul");
        AppDriver app = cenario.entrar();
        app.act("click:nav_sync");
        cenario.esperar(app, () -> Cenario.naTela(app, "txvwTitle") != null);
        app.act("click:fab");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Atualizados"));
        assertEquals("Projeto Sul", Database.TABLE_CFG_PROJETO.getAllProjeto().get(0).getNomProjeto());

        // the server's register gains a column in its projects table, which the app's copy does not take
        SQLiteDatabase cadastro = SQLiteDatabase.openDatabase(new File(pasta.getRoot(), "servidor/METADADO_DB/basecadastro.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // A column that the app's copy does not take, so the next import of the register cannot
        // apply.
        cadastro.execSQL("alter table CFG_PROJETO add column extra text");
        cadastro.close();
        app.act("click:nav_sync");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Atualizações pendentes (1)"));
        app.act("click:fab");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Atualizados"));

        // Still exactly one project with its earlier name: the failed import kept the rows already
        // downloaded.
        assertEquals(1, Database.TABLE_CFG_PROJETO.getAllProjeto().size());
        assertEquals("Projeto Sul", Database.TABLE_CFG_PROJETO.getAllProjeto().get(0).getNomProjeto());
    }

    @Test
    public void cancelarTudoLogoDepoisDeBaixarTudoTiraODownloadDoServico() throws Exception {
        cenario.cadastro("Projeto Sul");
        AppDriver app = cenario.entrar();
        app.act("click:nav_sync");
        cenario.esperar(app, () -> Cenario.naTela(app, "txvwTitle") != null);

        app.act("click:fab");
        // the app hands the file to the download service, which has yet to run it
        DownloadManager servico = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The request reaches DownloadManager from app threads, so the test waits for it and then
        // for those threads, so that the cancel does not race them.
        assertTrue(app.settleUntil(() -> Shadows.shadowOf(servico).getRequestCount() == 1));
        AppDriver.awaitAppThreads(System.currentTimeMillis() + 10000);
        app.act("menu:action_cancel_all");

        // Zero pending downloads means the cancel removed the request from the service; the list
        // returns to one pending update and the project table stays empty.
        assertEquals(0, cenario.downloads.completePending());
        assertEquals(Arrays.asList("Central de sincronização", "Atualizações pendentes (1)", "Metadados"), Cenario.textos(app));
        assertTrue(Database.TABLE_CFG_PROJETO.getAllProjeto().isEmpty());
    }
}
