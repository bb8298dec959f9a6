/*
 * Checks the Preferences screen reached two ways. From the drawer, choosing Hectare sets the
 * default area unit, and turning offline mode on posts the offline notification. One step of the
 * GPS buffer selector then stores 11. From the notification, its content intent opens Preferences
 * with a dialog whose positive button leaves offline mode, removes the notification and closes the
 * screen. modoOffline finds the notification by its text and returns null when none is posted.
 */
package br.evvotec.gisagri.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.evvotec.gisagri.PreferencesActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.login.Tela;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.UnidadeMedidaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** B9: the Preferences screen from the main screen's drawer, and from the offline-mode notification. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Before
    public void setUp() {
        Tela.reiniciar();
    }

    private static Notification modoOffline() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on the text of R.string.txt_working_offline, so any other posted notification is
        // ignored.
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
            if (RuntimeEnvironment.getApplication().getString(R.string.txt_working_offline).equals(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                return n;
        return null;
    }

    @Test
    public void areaUnitOfflineModeAndGpsBufferAreChosenOnThePreferencesScreen() {
        AppDriver app = Tela.telaPrincipal("http://127.0.0.1:9/");
        Tela.gaveta(app, R.id.nav_settings);
        assertEquals(PreferencesActivity.class, app.current().getClass());

        View area = Tela.linha(AppDriver.find(app.current(), "lst_pref_secao_medidas"), "Unidade de área");
        area.performClick();
        ListView opcoes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the item labelled Hectare by searching the list; if none is found, nothing is
        // clicked and the unit check fails.
        for (int i = 0; i < opcoes.getCount(); i++)
            if (opcoes.getItemAtPosition(i).toString().equals("Hectare")) Shadows.shadowOf(opcoes).performItemClick(i);
        app.settle();
        assertEquals("ha", UnidadeMedidaUtils.getUnidadeAreaPadrao().getAbrev());
        // The row's shown value updates together with the stored unit.
        assertEquals("Hectare", ((TextView) area.findViewById(R.id.txt_preference_actual_value)).getText().toString());

        app.act("click:modo_offline");
        // The one click sets the static flag and posts the notification.
        assertTrue(PreferenceManager.isOfflineMode());
        assertNotNull(modoOffline());

        app.act("click:ll_buffer_gps");
        View seletor = Tela.noDialogo(R.id.dlg_gps_buffer_value);
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at x = width - 1, y = 1 hits the selector's right end; the test expects 11
        // after this one step.
        seletor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seletor.getWidth() - 1, 1, 0)); // the right arrow
        Tela.noDialogo(android.R.id.button1).performClick();
        app.settle();
        // Stored as the string 11 and shown as 11 m once the positive button confirms.
        assertEquals("11", PreferenceManager.getInstance().getGeneralPreferences("GPS_BUFFER"));
        assertEquals("11 m", ((TextView) AppDriver.find(app.current(), "tv_gps_buffer")).getText().toString());
    }

    @Test
    public void theOfflineModeNotificationOffersToLeaveOfflineMode() {
        // Turns on offline mode on a mobile connection before the start; the test then expects the
        // notification to be posted.
        PreferenceManager.setOfflineModeOnMobileConnection(true);
        Tela.telaPrincipal("http://127.0.0.1:9/");
        Notification notificacao = modoOffline();
        assertNotNull(notificacao);

        // Starts the PendingIntent's saved intent as a new start, as tapping the notification
        // would.
        AppDriver app = new AppDriver().start(Shadows.shadowOf(notificacao.contentIntent).getSavedIntent());
        assertEquals(PreferencesActivity.class, app.current().getClass());
        Tela.noDialogo(android.R.id.button1).performClick();
        app.settle();

        assertFalse(PreferenceManager.isOfflineMode());
        assertNull(modoOffline());
        // The screen may already be gone or only finishing, so either state passes.
        assertTrue(app.current() == null || app.current().isFinishing());
    }
}
