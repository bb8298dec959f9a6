/*
 * Tests how the main screen reacts to connectivity changes: a warning on mobile data, a dialog
 * when the connection is lost that is gone once Wi-Fi returns, offline mode with an ongoing
 * notification that offers to turn it off, and connectivity receivers registered only while the
 * main screen is in front. setUp resets BaseSync's static wasSyncCalled flag by reflection, so a
 * value left by an earlier test does not carry over, then logs in a session, which tearDown stops.
 * rede sets the network the shadow ConnectivityManager reports, and the tests then call
 * sessao.mudarConexao for the app to react to that network.
 */
package br.evvotec.gisagri.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.PreferencesActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.utils.ConnectivityChangeReceiver;
import br.evvotec.gisagri.utils.PreferenceManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** E3 connectivity changes on the main screen, and offline mode with its notification. */
@RunWith(RobolectricTestRunner.class)
public class ConectividadeTest {
    private Sessao sessao;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(BaseSync.class, "wasSyncCalled", false);
        sessao = new Sessao();
        sessao.entrar();
    }

    @After
    public void tearDown() {
        sessao.parar();
    }

    /**
     * null means no active network; any other value is a ConnectivityManager type reported as
     * connected.
     */
    private static void rede(Integer tipo) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(tipo == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, tipo, 0, true, NetworkInfo.State.CONNECTED));
    }

    private String textosDaTela() {
        StringBuilder sb = new StringBuilder();
        // Gathers the text of every TextView in the current window, one per line, so a message can
        // be searched for anywhere on screen.
        textos(sessao.app.current().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth first: a view's own text comes before its children's.
     */
    private static void textos(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void dadosMoveisSaoAvisadosEAPerdaDaConexaoMostraUmAvisoQueSaiQuandoElaVolta() {
        rede(ConnectivityManager.TYPE_MOBILE);
        // Mobile data brings a question; the NAO answer keeps the app online, and the screen then
        // shows the mobile data warning.
        sessao.mudarConexao();
        sessao.responder(Sessao.NAO);
        sessao.app.settle();
        assertTrue(textosDaTela().contains("Você está usando dados móveis."));

        rede(null);
        sessao.mudarConexao();
        // Losing the connection shows a dialog and leaves askForMobileConnection set.
        assertTrue(AppDriver.textoDoDialogo().contains("A conexão com a internet foi perdida."));
        assertTrue(PreferenceManager.askForMobileConnection);

        rede(ConnectivityManager.TYPE_WIFI);
        sessao.mudarConexao();
        // With Wi-Fi back the dialog is gone and the loss did not turn offline mode on.
        assertNull(Sessao.dialogo());
        assertFalse(PreferenceManager.isOfflineMode());
    }

    @Test
    public void oModoOfflineFicaNosDadosMoveisComUmaNotificacaoQueOfereceDesligalo() {
        // Offline mode is switched on in Settings before any network change.
        sessao.app.act("click:nav_settings");
        sessao.esperar(PreferencesActivity.class);
        sessao.app.act("click:modo_offline");
        sessao.app.act("back");
        sessao.esperar(GISagriMobileActivity.class);

        rede(ConnectivityManager.TYPE_MOBILE);
        sessao.mudarConexao();
        assertTrue(PreferenceManager.isOfflineMode());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, flagged ongoing, says the app works offline.
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        Notification aviso = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Trabalhando offline", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((aviso.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Starting the notification's saved intent, as a tap would, asks whether to turn offline
        // mode off; SIM turns it off and removes the notification.
        sessao.app.start(Shadows.shadowOf(aviso.contentIntent).getSavedIntent());
        assertTrue(AppDriver.textoDoDialogo().contains("Deseja desativar o modo offline?"));
        sessao.responder(Sessao.SIM);
        sessao.esperar(GISagriMobileActivity.class);
        assertFalse(PreferenceManager.isOfflineMode());
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Counts the receivers on the application whose filter has the connectivity action.
     */
    private static long receptoresDeConexao() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Sessao.CONECTIVIDADE)).count();
    }

    @Test
    public void aTelaPrincipalSoEscutaAConexaoEnquantoEstaNaFrente() {
        sessao.app.act("click:nav_settings");
        sessao.esperar(PreferencesActivity.class);
        // While Settings is in front no such receiver is registered; back on the main screen
        // exactly one is.
        assertEquals(0, receptoresDeConexao());

        sessao.app.act("back");
        sessao.esperar(GISagriMobileActivity.class);
        assertEquals(1, receptoresDeConexao());
    }

    @Test
    public void aTelaPrincipalQueSaiDeixaDeSerAvisadaDaConexao() {
        // Kept so it can be checked after logout destroys it.
        Activity principal = sessao.app.current();
        rede(null);
        sessao.mudarConexao();
        ((GISagriMobileActivity) principal).getNavigationView().getMenu().performIdentifierAction(R.id.nav_logout, 0);
        sessao.responder(Sessao.SIM);
        sessao.app.settle();
        assertTrue(principal.isDestroyed());
        // The static observers list must keep no reference to the destroyed activity.
        assertFalse(ReflectionHelpers.<List<?>>getStaticField(ConnectivityChangeReceiver.class, "observers").contains(principal));
    }
}
