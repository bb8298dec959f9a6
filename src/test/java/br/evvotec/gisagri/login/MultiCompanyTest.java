/*
 * Covers users with several client companies: the screen where the companies to keep offline are
 * picked, and switching company from the navigation drawer's header. setUp starts a local GIS REST
 * server with a granted license, adds the user ana with three companies and sized download files,
 * and records her first sync so login goes past the sync center. Company choices are read back
 * from PreferenceManager and the Database file table. comoAna sets the logged user around settings
 * that need it and then clears it, so each test's own login starts with nobody signed in.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ProjetoDAO;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.FileInfo;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A9 and A10: a user of several client companies picks those to keep offline, and switches between them. */
@RunWith(RobolectricTestRunner.class)
public class MultiCompanyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One server per test instance, started in setUp and stopped in tearDown.
     */
    private final ServidorGisRest servidor = new ServidorGisRest();
    private final PreferenceManager prefs = PreferenceManager.getInstance();

    @Before
    public void setUp() throws Exception {
        Tela.reiniciar();
        // The license is written with the server's address, from start, so the app talks to this
        // server.
        LicencaConcedida.gravar("BASIC", servidor.start(tmp.newFolder("servidor")), "SYNC_CENTER", "S");
        servidor.addUser("ana", "segredo", "Ana Lima", 7)
                .grupo(10, "Fazenda Norte", 101).grupo(20, "Fazenda Sul", 201).grupo(30, "Fazenda Leste", 301);
        // the first download: 2 KB for every client, and each client's own files
        servidor.putFile("METADADO_DB/geral.zip", new byte[2048]);
        // Per-company files: 4096 bytes for company 10 and 1024 for 20; company 30 has none.
        servidor.putFile("METADADO_DB/10_base.zip", new byte[4096]);
        servidor.putFile("METADADO_DB/20_base.zip", new byte[1024]);
        // Ana's first sync is done (it opens the sync center otherwise)
        comoAna(prefs::registerUserFirstAccess);
    }

    /** Settings of Ana's that the app keeps under her user code. */
    private static void comoAna(Runnable ajuste) {
        GISagriApplication.setLoggedUser(new Usuario("ana", 7, "Ana Lima", ""));
        // The user is cleared right after, so setup never leaves a signed-in user behind for the
        // login the test runs.
        ajuste.run();
        GISagriApplication.setLoggedUser(null);
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    private AppDriver entrar() {
        // Each call starts a new driver on the login screen and signs in as ana with the server's
        // password.
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        app.entrar("ana", "segredo");
        return app;
    }

    private static String texto(AppDriver app, String id) {
        return ((TextView) AppDriver.find(app.current(), id)).getText().toString();
    }

    @Test
    public void theUserPicksTheCompaniesToKeepOfflineSeeingTheDownloadSize() {
        AppDriver app = entrar();
        assertTrue(app.settleUntil(() -> app.current() instanceof MultiCompanyOfflineSelection));
        // With no company selected yet, the estimate counts only the 2048-byte shared file, shown
        // as 2 KB.
        assertTrue(app.settleUntil(() -> texto(app, "tv_total_mb").equals("Download estimado: 2 KB")));

        Tela.linha(AppDriver.find(app.current(), "recycler_view_empresas"), "Fazenda Sul").findViewById(R.id.sw_empresa_selection).performClick();
        app.settle();
        // Selecting Sul adds its 1024-byte file: 2048 + 1024 = 3072 bytes, shown as 3 KB; Norte's
        // 4096 bytes are not counted since it is not selected.
        assertEquals("Download estimado: 3 KB", texto(app, "tv_total_mb"));

        app.act("click:multiclient_confirm_button");
        assertEquals(GISagriMobileActivity.class, app.current().getClass());
        assertEquals(new HashSet<>(Arrays.asList("20")), prefs.getOfflinePreferences());
        // Confirming with only Sul selected stores just "20" as offline and makes it the current
        // company.
        assertEquals(20, prefs.getCurrentClientCode());
    }

    @Test
    public void theDrawerHeaderSwitchesCompanyAndReselectingDropsTheDataOfACompanyLeftOut() {
        // Norte and Sul kept offline; Sul's base data downloaded
        comoAna(() -> prefs.setOfflinePreferences(new HashSet<>(Arrays.asList("10", "20"))));
        prefs.setClientPreferences(10, "Fazenda Norte");
        // A base database for company 20 with one project, so switching to Sul can be checked by
        // the project name read back.
        File base = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "20_basecadastro/20_basecadastro.db");
        base.getParentFile().mkdirs();
        ProjetoDAO projetos = new ProjetoDAO();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(base, null)) {
            db.execSQL(projetos.getCreateTable());
            db.execSQL("insert into " + projetos.TABLE_NAME + " (" + projetos.COLUMN_CD_PROJETO + ", " + projetos.COLUMN_NOM_PROJETO
                    + ") values (?, ?)", new Object[]{5, "Soja safra 26"});
        }
        br.evvotec.gisagri.models.File arquivo = new br.evvotec.gisagri.models.File();
        arquivo.setId("20_base");
        arquivo.setType(br.evvotec.gisagri.models.File.Type.METADADO_DB);
        // The file row is tied to company 20 through its filter; deselecting Sul must later leave
        // no file of 20 to delete.
        arquivo.setFilter(20);
        arquivo.setUrl("METADADO_DB/20_base.zip");
        arquivo.setLocalPath(base.getPath());
        // Size comes from the database just written, so the row matches the file on disk.
        arquivo.setInfo(new FileInfo().setSize(base.length()).setHash("h20").setDate(new Date()));
        Database.TABLE_FILE.insertOrUpdate(arquivo);

        AppDriver app = entrar();
        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        GISagriMobileActivity principal = (GISagriMobileActivity) app.current();
        TextView cliente = principal.getNavigationView().getHeaderView(0).findViewById(R.id.menu_txt_cliente);
        // The header shows the company set in the preferences before login.
        assertEquals("Fazenda Norte", cliente.getText().toString());

        principal.getNavigationView().getHeaderView(0).findViewById(R.id.multiclient_selected_client).performClick();
        app.settle();
        Tela.linha(Tela.noDialogo(R.id.lst_search), "Fazenda Sul").performClick();
        app.settle();
        assertEquals(20, prefs.getCurrentClientCode());
        assertEquals("Fazenda Sul", cliente.getText().toString());
        // After the switch, projects are read from Sul's base database, so its one project is the
        // first one.
        assertEquals("Soja safra 26", projetos.getAllProjeto().get(0).getNomProjeto());

        // a company not kept offline is chosen on the offline companies screen
        principal.getNavigationView().getHeaderView(0).findViewById(R.id.multiclient_selected_client).performClick();
        app.settle();
        Tela.linha(Tela.noDialogo(R.id.lst_search), "Fazenda Leste").performClick();
        app.settle();
        // Leste is not kept offline, so choosing it opens the offline companies screen instead of
        // switching.
        assertEquals(MultiCompanyOfflineSelection.class, app.current().getClass());

        // there, dropping Sul deletes the data downloaded for it
        View empresas = AppDriver.find(app.current(), "recycler_view_empresas");
        Switch sul = Tela.linha(empresas, "Fazenda Sul").findViewById(R.id.sw_empresa_selection);
        assertTrue(sul.isChecked());
        sul.performClick();
        app.act("click:multiclient_confirm_button");
        assertEquals(new HashSet<>(Arrays.asList("10")), prefs.getOfflinePreferences());
        // Confirming without Sul removes the folder that held Sul's base database.
        assertFalse(base.getParentFile().exists());
        assertTrue(Database.TABLE_FILE.getFilesToDelete(20).isEmpty());
    }

    /** Taps the company in the drawer's header: the list of companies opens. */
    private static void abrirEmpresas(AppDriver app) {
        ((GISagriMobileActivity) app.current()).getNavigationView().getHeaderView(0).findViewById(R.id.multiclient_selected_client).performClick();
        app.settle();
    }

    @Test
    public void theCompanyListOpenWhenTheScreenTurnsClosesAndOpensAgain() {
        comoAna(() -> prefs.setOfflinePreferences(new HashSet<>(Arrays.asList("10", "20"))));
        prefs.setClientPreferences(10, "Fazenda Norte");
        AppDriver app = entrar();
        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        abrirEmpresas(app);

        // the screen turns: the list, the screen's own, is not there for the dialog the system recreates
        app.current().recreate();
        app.settle();
        // After the activity is recreated, no fragment tagged "dialog" remains.
        assertNull(app.current().getFragmentManager().findFragmentByTag("dialog"));

        abrirEmpresas(app);
        // Opening the list again after the rotation still shows the companies.
        assertNotNull(Tela.linha(Tela.noDialogo(R.id.lst_search), "Fazenda Sul"));
    }
}
