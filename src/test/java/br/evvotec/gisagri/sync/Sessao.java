/*
 * Builds a test session for the sync and link jobs, and the constructor must run before any other
 * call. It clears static app state left by an earlier test, starts ServidorGisRest in a new temp
 * folder, records a licence against the server's base URL and adds user joao. entrar starts
 * SplashScreenActivity, logs in through AppDriver and then waits with esperar. mudarConexao,
 * dialogo, responder and esperarDialogo then drive connectivity changes, dialogs and downloads
 * while the main looper runs, and parar stops the server at the end of a test.
 */
package br.evvotec.gisagri.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.SplashScreenActivity;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.HostDownloads;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.services.DownloadManagerReceiver;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test setup for the sync and link jobs: the replacement backend with user joao (code 7) behind a
 * granted BASIC licence, the login on the app's own screen, and the host's part in a connectivity
 * change.
 */
public class Sessao {
    /**
     * Action matched against each registered receiver's filter in mudarConexao; the same string is
     * also the action of the Intent delivered.
     */
    public static final String CONECTIVIDADE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Started in the constructor, whose base URL goes into the licence; parar stops it.
     */
    public final ServidorGisRest servidor = new ServidorGisRest();
    /**
     * Temp folder created once per session and handed to servidor.start.
     */
    public final File pasta;
    public final AppDriver app = new AppDriver();
    /**
     * Completes the downloads the app queued; esperarDialogo polls it every round.
     */
    public final HostDownloads downloads = new HostDownloads();

    /** @param configuracoes the environment's licence settings, as key, value... */
    public Sessao(String... configuracoes) throws Exception {
        // a fresh install: drop what static fields kept from an earlier test of the class
        AppDriver.fecharBancos();
        GISagriApplication.setLoggedUser(null);
        GISagriApplication.GISagriShareParameter = null;
        GISagriApplication.GISagriLinkParameter = null;
        // Clears DownloadManagerReceiver's private static field by reflection, so a receiver kept
        // from a previous test is not reused; if that field is renamed, this line throws.
        ReflectionHelpers.setStaticField(DownloadManagerReceiver.class, "receiver", null);
        pasta = Files.createTempDirectory("servidor").toFile();
        // servidor.start must run before gravar, because its returned base URL goes into the
        // licence; configuracoes is passed on as key, value pairs.
        LicencaConcedida.gravar("BASIC", servidor.start(pasta), configuracoes);
        servidor.addUser("joao", "senha1", "João", 7);
        // Granted in the constructor, so both permissions already hold when entrar starts the
        // first screen.
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts the launcher with the intent given, logs joao in on the login screen and waits for
     * the screen given.
     */
    public Activity entrar(Intent intent, Class<? extends Activity> tela) {
        // setClass replaces the intent's component, so its action, data and extras reach
        // SplashScreenActivity; entrar() passes a plain ACTION_MAIN.
        app.start(intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        // Uses the credentials the constructor gave joao.
        app.entrar("joao", "senha1");
        return esperar(tela);
    }

    public Activity entrar() {
        return entrar(new Intent(Intent.ACTION_MAIN), GISagriMobileActivity.class);
    }

    /** Lets the app work until the screen given is on top (up to ~60 s). */
    public Activity esperar(Class<? extends Activity> tela) {
        // The screen is checked before each settle, so a screen already on top returns at once;
        // otherwise the loop calls app.settle until tela is current or 60000 ms pass.
        for (long fim = System.currentTimeMillis() + 60000; !tela.isInstance(app.current()) && System.currentTimeMillis() < fim; ) app.settle();
        // On timeout the message carries app.log(), which shows where the app stopped.
        if (!tela.isInstance(app.current())) throw new AssertionError("não chegou a " + tela.getSimpleName() + ":\n" + app.log());
        return app.current();
    }

    /**
     * A connectivity change, as the device delivers it: each registered receiver gets it once,
     * with the screen on top (which registered it) as its context.
     */
    public void mudarConexao() {
        // The screen is taken once, before any delivery, and is the context of every onReceive
        // call.
        Activity tela = app.current();
        Set<BroadcastReceiver> entregues = new HashSet<>();
        // One receiver can be listed under several registrations; the set lets each receive the
        // broadcast once, and only when its filter has CONECTIVIDADE.
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(CONECTIVIDADE) && entregues.add(w.broadcastReceiver))
                w.broadcastReceiver.onReceive(tela, new Intent(CONECTIVIDADE));
        // Runs after all receivers, so work they posted is done before the caller checks.
        app.settle();
    }

    /** The dialog on screen, or null. */
    public static Dialog dialogo() {
        // getLatestDialog can still return a dismissed dialog, and the isShowing check turns that
        // into null.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE...). */
    public void responder(int botao) {
        ((AlertDialog) dialogo()).getButton(botao).performClick();
    }

    /**
     * Runs the main looper as the device does, handling what the app's threads posted while they
     * wait (AppDriver.awaitAppThreads), and completes the downloads the app queued on the download
     * service, until the dialog on screen shows the text or ~60 s pass.
     */
    public String esperarDialogo(String texto) throws Exception {
        // One 60000 ms deadline covers every round, including the waits inside awaitAppThreads,
        // which receives fim.
        long fim = System.currentTimeMillis() + 60000;
        // Holds the last time the looper clock was advanced; each round idles by the real time
        // elapsed since then.
        long antes = System.currentTimeMillis();
        // The text is checked first, so a dialog already showing it returns without running the
        // looper.
        while (!AppDriver.textoDoDialogo().contains(texto) && System.currentTimeMillis() < fim) {
            // at once, as a thread may poll the download's state without a pause; the completion
            // broadcast is delivered before any timer of the app runs
            if (downloads.completePending() > 0) ShadowLooper.idleMainLooper();
            AppDriver.awaitAppThreads(fim);
            long agora = System.currentTimeMillis();
            // Advances the looper clock by the real time elapsed, e.g. 250 ms since the last
            // round, so the app's delayed messages fall due at a device's pace.
            ShadowLooper.idleMainLooper(agora - antes, TimeUnit.MILLISECONDS);
            antes = agora;
            // Lets the app's threads run between rounds.
            Thread.yield();
        }
        // Returns the dialog text on both success and timeout, and the caller checks whether it
        // contains texto.
        return AppDriver.textoDoDialogo();
    }

    public void parar() {
        servidor.stop();
    }

    /**
     * Button constants for responder: SIM presses the positive button and NAO the negative one.
     */
    public static final int SIM = DialogInterface.BUTTON_POSITIVE;
    public static final int NAO = DialogInterface.BUTTON_NEGATIVE;
}
