/*
 * Opens Help from the drawer and taps the error-report entry twice. With the log folder emptied,
 * the app only shows a dialog and starts no activity. After one log is written, it starts a
 * chooser wrapping an ACTION_SEND email. The email's attached stream, served by the app's
 * provider, contains the logged exception message.
 */
package br.evvotec.gisagri.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import br.evvotec.gisagri.HelpActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.login.Tela;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** B10: the Help screen sends the error logs by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() {
        Tela.reiniciar();
    }

    @Test
    public void errorLogsGoToAnEmailAsAnAttachmentAndWithoutLogsTheUserIsTold() throws Exception {
        AppDriver app = Tela.telaPrincipal("http://127.0.0.1:9/");
        Tela.gaveta(app, R.id.nav_gisagri_help);
        assertEquals(HelpActivity.class, app.current().getClass());

        File logs = new File(FileManager.getCurrentWorkFolderOnlyToRead(), ExceptionManager.logDirectoryName);
        // Empties the log folder so the first tap meets the no-logs case; a missing folder needs
        // no clearing.
        if (logs.isDirectory()) for (File f : logs.listFiles()) f.delete();
        AppDriver.find(app.current(), "help_rel_erros").performClick();
        assertTrue(Tela.dialogo().contains("Nenhum relatório de erro encontrado."));
        // No intent was started, so the user only gets the message.
        assertEquals(null, Shadows.shadowOf(app.current()).getNextStartedActivity());

        // Writing one log is enough for the second tap to send.
        ExceptionManager.writeLog("HelpTest", "coleta", new IllegalStateException("falha ao gravar o evento"));
        AppDriver.find(app.current(), "help_rel_erros").performClick();

        Intent escolha = Shadows.shadowOf(app.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("support@company.example", envio.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri anexo = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("br.evvotec.gisagri.provider", anexo.getAuthority());
        // Reads the attachment back through the content resolver. This shows the URI opens the
        // written log, not just that it has the right authority.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(anexo)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("falha ao gravar o evento"));
        }
    }
}
