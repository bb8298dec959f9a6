/*
 * Tests login from AppLoginActivity against a local ServidorGisRest, started per test in a
 * temporary folder with one user, code 7, management unit 3. Each test writes a licence with the
 * server URL and options: SYNC_CENTER S selects the token API, anything else the legacy one, and
 * LOGIN_MODE AD turns on the Microsoft sign-in. entrar opens EsriLoginActivity, relies on the
 * BASIC licence to land on the login screen, and types the credentials; settleUntil then waits for
 * the main screen or a dialog. tearDown clears host routes and stops the server, so nothing
 * carries over between tests.
 */
package br.evvotec.gisagri.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import br.evvotec.gisagri.AppLoginActivity;
import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.SplashScreenActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.UsuarioDAO;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.ArquivoHosts;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.devtools.MicrosoftDeTeste;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.Seguranca;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** A5: logging in from the login screen that follows the ArcGIS licence step. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ServidorGisRest servidor = new ServidorGisRest();
    private String url;

    @Before
    public void setUp() throws Exception {
        Tela.reiniciar();
        url = servidor.start(tmp.newFolder("servidor"));
        // The legacy test later reads management unit 3 back from the stored user.
        servidor.addUser("ana", "segredo", "Ana Lima", 7).unidadeGestao(3);
    }

    @After
    public void tearDown() {
        ArquivoHosts.limpar();
        servidor.stop();
    }

    private AppDriver entrar(String usuario, String senha) {
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        // Fails at once if the licence step did not move on, which needs a BASIC licence.
        assertEquals(AppLoginActivity.class, app.current().getClass());
        app.entrar(usuario, senha);
        return app;
    }

    @Test
    public void syncCenterLoginOpensTheMainScreenAsTheUserOfTheToken() {
        LicencaConcedida.gravar("BASIC", url, "SYNC_CENTER", "S");

        AppDriver app = entrar("ana", "segredo");

        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        assertEquals("Ana Lima", GISagriApplication.getLoggedUser().getNome());
        Usuario gravado = new UsuarioDAO().getUsuarioByLogin("ana");
        assertEquals(7, gravado.getCdUsuario());
        // The stored password equals criptografaSenha of the typed one, which is what a later
        // offline login compares against.
        assertEquals(Seguranca.criptografaSenha("segredo"), gravado.getSenha());
        assertFalse(PreferenceManager.getInstance().getUserPreferences("RefreshToken").isEmpty());
        assertEquals("ana", PreferenceManager.getInstance().getLastUser());
    }

    @Test
    public void legacyLoginStoresTheUserAndLaterStartsLogInByThemselvesUntilTheOnlineLoginExpires() {
        LicencaConcedida.gravar("BASIC", url);
        // Offline starts are allowed for 7 days after the last online login.
        PreferenceManager.getInstance().setGeneralPreferences("DaysOnlineLoginToExpire", "7");

        AppDriver app = entrar("ana", "segredo");

        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        Usuario gravado = new UsuarioDAO().getUsuarioByLogin("ana");
        assertEquals(3, gravado.getCdUnidadeGestao());
        assertEquals(Seguranca.criptografaSenha("segredo"), gravado.getSenha());

        // the next start: a silent offline login
        GISagriApplication.setLoggedUser(null);
        AppDriver outra = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        assertEquals(GISagriMobileActivity.class, outra.current().getClass());
        assertEquals("Ana Lima", GISagriApplication.getLoggedUser().getNome());

        // eight days after the last online login the password must be typed again
        long oitoDias = 8L * 24 * 3600 * 1000;
        // LastOnlineLogin is stored as dd/MM/yyyy, so only the date counts; eight days back stays
        // past the limit even with the time of day dropped.
        PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin",
                new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - oitoDias)));
        AppDriver expirada = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
        assertEquals(AppLoginActivity.class, expirada.current().getClass());
        // An expired login also clears the remembered password.
        assertEquals("", PreferenceManager.getInstance().getGeneralPreferences("lastPass"));
    }

    @Test
    public void withoutANetworkTheStoredUserLogsInWithTheRightPasswordOnly() {
        LicencaConcedida.gravar("BASIC", url);
        Database.TABLE_SEG_USUARIO.insertUpdateUsuario(new Usuario("ana", 7, "Ana Lima", "segredo", 3));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the stored user is checked locally.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);

        // A wrong password for a stored user gives an invalid-credentials dialog and leaves no
        // logged user.
        AppDriver app = entrar("ana", "errada");
        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("inválid")));
        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertNull(GISagriApplication.getLoggedUser());

        // A login that is not stored gets a not-registered message instead.
        app.act("type:lgn_edt_user=bia");
        app.act("click:lgn_btn_login");
        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("cadastrado")));

        app.entrar("ana", "segredo");
        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        assertEquals(7, GISagriApplication.getLoggedUser().getCdUsuario());
        // The offline flag shows the login was checked locally.
        assertTrue(PreferenceManager.isOfflineMode());
    }

    @Test
    public void theServerRefusesAWrongPasswordOnBothApis() {
        // The same wrong password is refused by the token API and then by the legacy API. The
        // final null shows a failed legacy login stores no user.
        LicencaConcedida.gravar("BASIC", url, "SYNC_CENTER", "S");
        AppDriver app = entrar("ana", "errada");
        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("Usuário ou senha inválidos")));
        assertEquals(AppLoginActivity.class, app.current().getClass());

        LicencaConcedida.gravar("BASIC", url, "SYNC_CENTER", "N");
        AppDriver legado = entrar("ana", "errada");
        assertTrue(legado.settleUntil(() -> Tela.dialogo().contains("Usuário ou senha inválidos")));
        assertEquals(AppLoginActivity.class, legado.current().getClass());
        assertNull(new UsuarioDAO().getUsuarioByLogin("ana"));
    }

    /** Microsoft's sign-in (MicrosoftDeTeste) as the account of this e-mail, from the login screen in AD mode. */
    private AppDriver entrarComMicrosoft(String email) throws Exception {
        LicencaConcedida.gravar("BASIC", url, "SYNC_CENTER", "S", "LOGIN_MODE", "AD");
        // Both the Graph host and the SSO host are routed to the local server; tearDown clears
        // these routes.
        ArquivoHosts.rotear("graph.microsoft.com", url);
        ArquivoHosts.rotear("sso.example", url);
        // MicrosoftDeTeste is given the e-mail that signs in and the token the server issued for
        // it, so callers need its shadow in @Config.
        MicrosoftDeTeste.entrarComo(email, servidor.tokenMicrosoft(email));
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Starts from the launcher entry, unlike entrar, and expects the splash screen to reach
        // the login screen. There, AD mode disables the user field and hides the normal login
        // button.
        AppDriver app = new AppDriver().start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertFalse(AppDriver.find(app.current(), "lgn_edt_user").isEnabled());
        assertEquals(View.GONE, AppDriver.find(app.current(), "lgn_btn_login").getVisibility());
        app.act("click:lgn_btn_login_ad");
        return app;
    }

    @Test
    @Config(shadows = MicrosoftDeTeste.class)
    public void microsoftSignInOpensTheMainScreenAsTheUserOfTheEmail() throws Exception {
        // The server matches the account by e-mail, so login fabi and code 44 come from this
        // record; its password is never used.
        servidor.addUser("fabi", "nao-usada", "Fabiana Rocha", 44).email("fabiana.rocha@fazenda.example");

        AppDriver app = entrarComMicrosoft("fabiana.rocha@fazenda.example");

        assertTrue(app.settleUntil(() -> app.current() instanceof GISagriMobileActivity));
        assertEquals("Fabiana Rocha", GISagriApplication.getLoggedUser().getNome());
        assertEquals(44, new UsuarioDAO().getUsuarioByLogin("fabi").getCdUsuario());
        assertFalse(PreferenceManager.getInstance().getUserPreferences("Token").isEmpty());
    }

    @Test
    @Config(shadows = MicrosoftDeTeste.class)
    public void microsoftSignInWithAnEmailTheServerDoesNotKnowStaysOnTheLoginScreen() throws Exception {
        // No server user has this e-mail, so the sign-in ends with a not-registered message and
        // nobody logged in.
        AppDriver app = entrarComMicrosoft("ninguem@outra.example");

        assertTrue(app.settleUntil(() -> Tela.dialogo().contains("E-mail não cadastrado")));
        assertEquals(AppLoginActivity.class, app.current().getClass());
        assertNull(GISagriApplication.getLoggedUser());
    }
}
