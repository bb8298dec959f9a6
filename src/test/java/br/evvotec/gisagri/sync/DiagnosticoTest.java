/*
 * Robolectric tests that failures are written to diagnostic logs. The first test stops the
 * session's server so an event send fails. It then checks that today's log in the work folder's
 * logs holds the device header and the stack trace, and that old log files are pruned by age. The
 * second test lets an exception go uncaught on a thread, with a SecurityManager keeping the
 * process alive, and checks both the day's log and the device log dump. Each test builds its own
 * Sessao, which tearDown stops.
 */
package br.evvotec.gisagri.sync;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.utils.FileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * E1 diagnostic logs: a failure the user meets is written to the day's file in the work folder's logs;
 * one that no code caught also leaves the device's log (logcat) in the storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticoTest {
    private Sessao sessao;

    @After
    public void tearDown() {
        sessao.parar();
    }

    @Test
    public void umEnvioQueFalhaFicaNoArquivoDoDiaEOsDeMaisDeCincoDiasSaem() throws Exception {
        sessao = new Sessao();
        sessao.entrar();
        File logs = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "logs");
        // The file names carry dates, but age is set through last-modified time: the 6-day-old
        // file must be deleted and the 4-day-old one kept, so the cut-off lies between them.
        File antigo = new File(logs, "gisagri_log_file_20000101.gisagrilog");
        File recente = new File(logs, "gisagri_log_file_20000102.gisagrilog");
        Files.write(antigo.toPath(), new byte[]{1});
        Files.write(recente.toPath(), new byte[]{1});
        antigo.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        recente.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        Database.TABLE_CFG_EVENTO.insertEvento(new Evento(0, 1, "Praga na soja", new Date(), 2.5, 1, "m1", "Talhão 3", 7, 1, 1, "guid-1", "POLYGON"));
        sessao.app.act("click:nav_event");
        // With the server stopped, sending the event fails with Connection refused, and that
        // failure must be written to today's log.
        sessao.servidor.stop();

        sessao.app.act("click:fab");
        sessao.responder(Sessao.SIM);
        assertTrue(sessao.esperarDialogo("Sucesso:").contains("Sucesso: 0"));

        // Today's file name uses the device clock's date in yyyyMMdd form.
        File hoje = new File(logs, "gisagri_log_file_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".gisagrilog");
        String log = new String(Files.readAllBytes(hoje.toPath()), StandardCharsets.UTF_8);
        // other threads write to the same file at the same time, so lines may interleave
        assertTrue(log.contains("Android version: 35\n") && log.contains("\nDevice: robolectric\n"));
        assertTrue(log.contains("\nCliente: Cliente de teste\n") && log.contains("\nAmbiente: PRD\n"));
        assertTrue(log.contains("EventoSync$6:syncEventos > doInBackground:Connection refused\n"));
        assertTrue(log.contains("\njava.net.ConnectException: Connection refused\n\tat "));
        // (?s) lets . cross lines: some line must be # followed by a dd/MM/yyyy HH:mm:ss
        // timestamp, then one more line, then a line of nine dashes.
        assertTrue(log.matches("(?s).*\n#\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\n.*\n---------\n.*"));
        assertFalse(antigo.exists());
        assertTrue(recente.exists());
    }

    @Test
    public void umaFalhaQueNadaTratouVaiParaOArquivoDoDiaEOLogDoAparelhoParaAPastaDoApp() throws Exception {
        sessao = new Sessao();
        sessao.entrar();

        // the process ends after the handler: here the end is stopped, so the test goes on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permissao) {
            }

            @Override
            public void checkPermission(Permission permissao, Object contexto) {
            }

            @Override
            public void checkExit(int status) {
                // Only exit is refused, as a SecurityException, so the process stays up; every
                // other permission check passes.
                throw new SecurityException("exit(" + status + ")");
            }
        });
        try {
            // An exception thrown on a new thread and caught by nothing reaches the default
            // uncaught-exception handler; join waits until the thread and its handler are done.
            Thread falha = new Thread(() -> {
                throw new IllegalStateException("Falha sem tratamento");
            });
            falha.start();
            falha.join();
        } finally {
            // Removed in finally, so later tests run without this manager even if this one fails.
            System.setSecurityManager(null);
        }

        File hoje = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "logs/gisagri_log_file_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".gisagrilog");
        assertTrue(new String(Files.readAllBytes(hoje.toPath()), StandardCharsets.UTF_8).contains("GISagriApplication:FATAL_ERROR:Falha sem tratamento\n"));
        // The device log dump goes to GISAgri/log.txt in the app's external files folder, apart
        // from the work folder's logs.
        File dump = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GISAgri/log.txt");
        String log = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.startsWith("Android version: 35\nDevice: robolectric\n"));
        assertTrue(log.endsWith(" I/logcat: logcat -d -v time\n"));
    }
}
