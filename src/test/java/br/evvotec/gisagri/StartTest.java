/*
 * Drives the app from its launcher entry through AppDriver, which follows each activity the app
 * starts, answers permission requests by granting them and logs every printed screen. Each test
 * calls launch(), then acts on the current screen and checks where the app ended up. Tests that
 * need the licence screen grant CAMERA and ACCESS_FINE_LOCATION before launching. Tests that leave
 * a screen waiting for the settings grant those permissions at the end, so that the waiting thread
 * finishes.
 */
package br.evvotec.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import br.evvotec.gisagri.devtools.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The program's start: launcher, permission screen, licence screen, and a licence that fails. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Aims a MAIN/LAUNCHER intent at SplashScreenActivity; start() settles, so current() is
     * already the screen the splash moved on to.
     */
    private AppDriver launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        return new AppDriver().start(launcher);
    }

    @Test
    public void launcherAsksForPermissionsThenOpensTheLicenceScreen() {
        AppDriver app = launch();
        assertEquals(PermissionsRequiredActivity.class, app.current().getClass());

        // AppDriver grants the request this click makes and delivers the result, which lets the
        // flow go on to the licence screen.
        app.act("click:permissions_button");

        assertEquals(ClientAuthenticationActivity.class, app.current().getClass());
        // AppDriver prints this line when a finished activity leaves and its caller is on top
        // again.
        assertTrue(app.log().contains("SplashScreenActivity back on screen"));
    }

    @Test
    public void aPermissionScreenThatIsClosedStopsWaitingForTheSettings() {
        // Makes CAMERA report that a rationale should be shown, which steers the click below to
        // the settings path instead of a plain request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
        AppDriver app = launch();
        app.act("click:permissions_button"); // the app's settings open, the screen waits for the permissions
        app.current().finish();
        app.settle();

        // Name prefix matching also catches the activity's inner classes; a frame found on any
        // live thread means the waiter outlived the finished screen.
        boolean esperando = Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .anyMatch(e -> e.getClassName().startsWith(PermissionsRequiredActivity.class.getName()));
        // Granting comes before the assertion so that the waiter ends even when the assertion
        // fails and cannot linger into later tests.
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION); // ends a waiter left behind
        assertFalse(esperando);
    }

    @Test
    public void aPermissionRefusedForGoodSendsTheUserToTheAppsSettings() {
        AppDriver app = launch();
        Activity screen = app.current();
        String[] permissions = {android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION};

        // refused for good, the request is answered by the system at once, with no rationale to show
        screen.onRequestPermissionsResult(101, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        app.settle();

        // The settings intent belongs to another package, so AppDriver logs it instead of pushing
        // it, and the same screen stays on top.
        assertSame(screen, app.current());
        assertTrue(app.log().contains("(outside the app: " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ")"));
        AppDriver.grant(permissions); // ends the screen's wait for the settings
    }

    @Test
    public void aKeyTheLicenceServerDoesNotGrantLeavesTheAppOnTheLicenceScreen() {
        // With both permissions already granted the splash skips the permission screen, as the
        // assertion below checks.
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = launch();
        assertEquals(ClientAuthenticationActivity.class, app.current().getClass());

        app.act("type:client_auth_edt_chave=ABC-123");
        app.act("click:client_auth_btn_ativar");

        assertEquals(ClientAuthenticationActivity.class, app.current().getClass());
        // The refusal is reported in a dialog, so the latest dialog must exist and be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // No licence was stored: the read falls back to its default.
        String license = RuntimeEnvironment.getApplication()
                .getSharedPreferences("GISagriPreferences", Context.MODE_PRIVATE).getString("license", "");
        assertEquals("", license);
    }

    @Test
    public void anEmptyKeyIsNotSent() {
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = launch();

        // The key field is left untouched.
        app.act("click:client_auth_btn_ativar");

        TextView key = (TextView) AppDriver.find(app.current(), "client_auth_edt_chave");
        // The field shows an error and no dialog was ever created, so the check stops before any
        // request is made.
        assertNotNull(key.getError());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
