/*
 * Drives the field-event screens end to end under Robolectric. Each test first calls ocorrencias,
 * which starts a session, stores two events (Talhão 3 with guid-1, Talhão 4 with guid-2) and opens
 * their list from the navigation menu. Helpers then act on and read that screen: nomes reads the
 * rows, anexar attaches a photo record to event 1, deslizar replays a finger swipe on a row, and
 * guidsNoServidor lists what the session's server recorded. The tests check dialogs, the list, the
 * events table, the exported file and the server's records after sending, deleting or exporting.
 * The sessao field is shared by every helper and is stopped after each test.
 */
package br.evvotec.gisagri.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.OfflineEventoActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Anexo;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.utils.FileManager;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** B6 field events: the list, one event's screen, sending one or all, export, and the sync-center variant. */
@RunWith(RobolectricTestRunner.class)
public class EventosTest {
    /**
     * Created only by ocorrencias; every helper reaches the current screen, the database setup and
     * the server through it.
     */
    private Sessao sessao;

    /**
     * Runs after each test; sessao is non-null here because every test in this class calls
     * ocorrencias first.
     */
    @After
    public void tearDown() {
        sessao.parar();
    }

    /**
     * The varargs are handed to the session as written, e.g. the sync-center test's key, value
     * list; the events are inserted before the list is opened, so the list loads them when it is
     * first shown.
     */
    private Activity ocorrencias(String... configuracoes) throws Exception {
        sessao = new Sessao(configuracoes);
        sessao.entrar();
        // The code passed is 0, yet the export's JSON shows this event stored as cdEvento 1, which
        // is why anexar and getEventoAsJson use 1 for Talhão 3. Its 2.5 reappears on the detail
        // screen as "2.5 ".
        Database.TABLE_CFG_EVENTO.insertEvento(new Evento(0, 1, "Praga na soja", new Date(), 2.5, 1, "m1", "Talhão 3", 7, 1, 1, "guid-1", "POLYGON"));
        Database.TABLE_CFG_EVENTO.insertEvento(new Evento(0, 1, "Erosão", new Date(), 1, 1, "m1", "Talhão 4", 7, 1, 1, "guid-2", "POINT"));
        sessao.app.act("click:nav_event");
        return sessao.app.current();
    }

    /**
     * Looked up on the current activity on each call, so it follows whichever screen is on top,
     * e.g. after the detail screen is closed with back.
     */
    private ViewGroup lista() {
        return (ViewGroup) AppDriver.find(sessao.app.current(), "eventos_recycler_view");
    }

    /**
     * Reads the rows in display order; a row with no evento_title view is read as a TextView
     * itself, which is how the single empty-list row "Nenhum registro encontrado" comes back.
     */
    private List<String> nomes() {
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < lista().getChildCount(); i++) {
            View item = lista().getChildAt(i);
            TextView titulo = item.findViewById(br.evvotec.gisagri.R.id.evento_title);
            nomes.add((titulo != null ? titulo : (TextView) item).getText().toString());
        }
        return nomes;
    }

    /** A photo of Talhão 3, as the event's form stores it. */
    private void anexar(File arquivo) {
        // Only the path is stored, so the file need not exist; the failure tests depend on this to
        // attach a photo that cannot be read.
        Anexo anexo = new Anexo();
        // Code 1 is Talhão 3, as the export's first object shows.
        anexo.setCdEvento(1);
        anexo.setCaminhoArquivo(arquivo.getPath());
        Database.TABLE_ANEXO_EVENTO.insertAnexo(anexo);
    }

    /**
     * Keeps the order the server returns its records in, so list assertions also check the order
     * the events were sent in.
     */
    private List<String> guidsNoServidor() {
        List<String> guids = new ArrayList<>();
        for (JsonObject evento : sessao.servidor.records("eventos")) guids.add(evento.get("guid").getAsString());
        return guids;
    }

    @Test
    public void aListaAbreCadaOcorrenciaEOBotaoEnviaTodasAoServidor() throws Exception {
        ocorrencias();
        // Both events appear in insert order: Talhão 3 in row 0, Talhão 4 in row 1.
        assertEquals(List.of("Talhão 3", "Talhão 4"), nomes());

        // Clicking row 0 opens Talhão 3's detail screen; esperar waits until OfflineEventoActivity
        // is on top before its fields are read.
        lista().getChildAt(0).performClick();
        sessao.esperar(OfflineEventoActivity.class);
        assertEquals("Talhão 3", ((TextView) AppDriver.find(sessao.app.current(), "detail_evt_txt_nm")).getText().toString());
        assertEquals("Praga na soja", ((TextView) AppDriver.find(sessao.app.current(), "detail_evt_txt_dsc")).getText().toString());
        // The quantity 2.5 is shown with a trailing space, so the match must include it.
        assertEquals("2.5 ", ((TextView) AppDriver.find(sessao.app.current(), "detail_evt_txt_qtaf")).getText().toString());
        sessao.app.act("back");

        // The floating button asks to confirm before sending every listed event.
        sessao.app.act("click:fab");
        assertTrue(AppDriver.textoDoDialogo().contains("Deseja sincronizar as ocorrências?"));
        sessao.responder(Sessao.SIM);

        // Two events listed, two sent, two accepted; the server then holds both guids in list
        // order.
        assertTrue(sessao.esperarDialogo("Sucesso:").contains("Total de ocorrências: 2\nEnviadas: 2\nSucesso: 2"));
        assertEquals(List.of("guid-1", "guid-2"), guidsNoServidor());
        // Settling lets the list reload, and sent events are no longer shown.
        sessao.app.settle();
        assertEquals(List.of("Nenhum registro encontrado"), nomes());
    }

    @Test
    public void deslizarParaAEsquerdaEnviaUmaEParaADireitaApagaDepoisDeConfirmar() throws Exception {
        ocorrencias();

        // dx -1 swipes row 0 (Talhão 3) to the left, which sends only that event.
        deslizar(0, -1);
        assertTrue(sessao.esperarDialogo("sucesso").contains("Ocorrências sincronizadas com sucesso."));
        assertEquals(List.of("guid-1"), guidsNoServidor());
        sessao.app.settle();
        assertEquals(List.of("Talhão 4"), nomes());

        // Talhão 4 is now row 0; a right swipe asks to delete it, and only after confirming is it
        // removed.
        deslizar(0, 1);
        assertTrue(AppDriver.textoDoDialogo().contains("Deseja excluir"));
        sessao.responder(Sessao.SIM);
        sessao.app.settle();
        assertEquals(List.of("Nenhum registro encontrado"), nomes());
        // The events table is empty: the sent event and the deleted one are both gone, while the
        // server still holds only guid-1.
        assertEquals(0, Database.TABLE_CFG_EVENTO.qtdEvento());
        assertEquals(List.of("guid-1"), guidsNoServidor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deslizarUmaOcorrenciaQueNaoSeEnviaMostraOErroEADeixaNaLista() throws Exception {
        ocorrencias();
        // Talhão 3's photo is no longer on the device
        anexar(new File(sessao.pasta, "apagada.jpg"));

        // The attachment's file is absent, so sending Talhão 3 fails: the error dialog shows, both
        // rows stay and the server receives nothing.
        deslizar(0, -1);
        assertTrue(sessao.esperarDialogo("Erro").contains("Erro ao sincronizar as ocorrências."));
        sessao.app.settle();
        assertEquals(List.of("Talhão 3", "Talhão 4"), nomes());
        assertEquals(List.of(), guidsNoServidor());
    }

    @Test
    public void apagarAOcorrenciaComFotoNaoDeixaAFotoNaOutra() throws Exception {
        ocorrencias();
        File foto = new File(sessao.pasta, "foto.jpg");
        // An 8 × 6 RGB image written as JPEG gives a real, readable photo file for the row's icon.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        anexar(foto);
        // the list again, now with Talhão 3's photo
        sessao.app.act("click:nav_event");
        // Row 0's icon is a bitmap because its event now has a readable photo.
        assertTrue(((ImageView) lista().getChildAt(0).findViewById(R.id.evento_icon)).getDrawable() instanceof BitmapDrawable);

        deslizar(0, 1);
        sessao.responder(Sessao.SIM);
        sessao.app.settle();
        assertEquals(List.of("Talhão 4"), nomes());
        // After Talhão 3 is deleted, Talhão 4 moves into row 0 and its icon must not be the
        // deleted event's photo.
        assertFalse(((ImageView) lista().getChildAt(0).findViewById(R.id.evento_icon)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void umaFotoQueNaoSeLeSeguraAOcorrenciaComAsOutrasFotos() throws Exception {
        ocorrencias();
        File foto = new File(sessao.pasta, "foto.jpg");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        // Talhão 3's first photo is no longer on the device; its second one is
        anexar(new File(sessao.pasta, "apagada.jpg"));
        // Talhão 3 now has two attachments, the first missing and the second readable.
        anexar(foto);

        sessao.app.act("click:fab");
        sessao.responder(Sessao.SIM);

        // Two events sent but only one accepted: the photo that cannot be read holds back Talhão 3
        // alone, so the server gets guid-2, the readable photo stays on disk and Talhão 3 stays
        // listed.
        assertTrue(sessao.esperarDialogo("Total de").contains("Total de ocorrências: 2\nEnviadas: 2\nSucesso: 1"));
        assertEquals(List.of("guid-2"), guidsNoServidor());
        assertTrue(foto.exists());
        sessao.app.settle();
        assertEquals(List.of("Talhão 3"), nomes());
    }

    @Test
    public void exportarGravaAsOcorrenciasNumArquivoQueVaiPorEmail() throws Exception {
        ocorrencias();

        // the export's task ends opening the chooser, read here before the driver follows it
        Shadows.shadowOf(sessao.app.current()).clickMenuItem(R.id.export_events);
        // Polls for up to 10 s: each pass lets the app's threads run until the deadline and drains
        // the main looper, stopping once an activity start is recorded; escolha stays null if none
        // arrives in time.
        Intent escolha;
        long fim = System.currentTimeMillis() + 10000;
        while ((escolha = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null && System.currentTimeMillis() < fim) {
            AppDriver.awaitAppThreads(fim);
            ShadowLooper.idleMainLooper();
        }

        // The file name joins the logged user's login and the current date as yyyyMMdd, and the
        // file is read from the work folder's logs folder.
        String nome = "ocor_export_joao_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".gsy";
        File exportado = new File(FileManager.getCurrentWorkFolderOnlyToRead() + "/logs/" + nome);
        String json = new String(Files.readAllBytes(exportado.toPath()), StandardCharsets.UTF_8);
        // The JSON opens an ocorrencias array whose first object is event 1, Talhão 3, and ends
        // with "]}" and a newline; guid-2 in the text shows the second event was written too.
        assertTrue(json.startsWith("{\"ocorrencias\": [\n{\"cdEvento\":\"1\",\"nomeDesenho\":\"Talhão 3\""));
        assertTrue(json.contains("\"guid\":\"guid-2\"") && json.endsWith("]}\n"));
        // The chooser wraps the email intent, whose first EXTRA_EMAIL recipient is the configured
        // contact.
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contato@empresa.example", envio.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportarComUmaFotoQueNaoSeLeMostraOErro() throws Exception {
        ocorrencias();
        // A missing photo makes the export fail just as it makes the send fail.
        anexar(new File(sessao.pasta, "apagada.jpg"));

        sessao.app.act("menu:export_events");

        assertTrue(sessao.esperarDialogo("Erro").contains("Erro ao exportar as ocorrências."));
    }

    @Test
    public void exportarSemConseguirCriarOArquivoMostraOErro() throws Exception {
        ocorrencias();
        // a file took the place of the work folder's "logs" folder: the export's file can't be created there
        File logs = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "logs");
        // Empties and deletes the logs folder, then creates a plain file with that name; the
        // assertion checks that both steps succeeded, so the export really meets the file.
        for (File f : logs.listFiles()) f.delete();
        assertTrue(logs.delete() && logs.createNewFile());

        sessao.app.act("menu:export_events");

        assertTrue(sessao.esperarDialogo("Erro").contains("Erro ao exportar as ocorrências."));
    }

    @Test
    public void exportarSemAPastaDoAmbienteMostraOErro() throws Exception {
        ocorrencias();
        // the environment's folder was moved away, so looking for "logs" in it fails
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead());
        // The rename is asserted because, if it failed, the folder would still be in place for the
        // export.
        assertTrue(pasta.renameTo(new File(pasta.getPath() + ".movida")));

        sessao.app.act("menu:export_events");

        assertTrue(sessao.esperarDialogo("Erro").contains("Erro ao exportar as ocorrências."));
    }

    @Test
    public void naCentralDeSincronizacaoAsJaRecebidasSaemDaListaEAsOutrasVaoComOToken() throws Exception {
        // The extra pairs turn the sync center on and mark first access as done for user 7, the
        // user code the events were inserted with.
        ocorrencias("SYNC_CENTER", "S", "firstAccessDone_7", "true");
        // guid-1 reached the server before, but its answer did not come back
        HttpURLConnection post = (HttpURLConnection) new URL(sessao.servidor.baseUrl() + "api/Legacy/Events").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(Database.TABLE_CFG_EVENTO.getEventoAsJson(1).toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 200 answer confirms the server recorded guid-1 before the app syncs.
        assertEquals(200, post.getResponseCode());
        // Talhão 5 (guid-3) is added after the list has loaded; the reload started by the menu
        // action shows it.
        Database.TABLE_CFG_EVENTO.insertEvento(new Evento(0, 1, "Cupim", new Date(), 3, 1, "m1", "Talhão 5", 7, 1, 1, "guid-3", "POINT"));

        // The sync-center action removes the one event the server already has, reports the count
        // of 1 in a toast and reloads, leaving Talhão 4 and Talhão 5.
        sessao.app.act("menu:export_events_sync");
        assertEquals("1 ocorrencias foram sincronizadas e removidas desta lista.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Talhão 4", "Talhão 5"), nomes());
        // the reloaded list keeps a single spacing below its last card
        assertEquals(sessao.app.current().getResources().getDimensionPixelSize(R.dimen.workflow_last_card_spacing),
                ((RecyclerView) lista()).getLayoutManager().getBottomDecorationHeight(lista().getChildAt(1)));

        // Sending all now posts only the two remaining events.
        sessao.app.act("click:fab");
        sessao.responder(Sessao.SIM);
        assertTrue(sessao.esperarDialogo("Sucesso:").contains("Total de ocorrências: 2\nEnviadas: 2\nSucesso: 2"));
        List<JsonObject> recebidas = sessao.servidor.records("eventos");
        // Record 0 is the direct post; records 1 and 2 (guid-2 and guid-3) come from the app and
        // carry user token 7.
        assertEquals(List.of("guid-1", "guid-2", "guid-3"), guidsNoServidor());
        assertEquals(7, recebidas.get(1).get("cdUsuarioToken").getAsInt());
        assertEquals(7, recebidas.get(2).get("cdUsuarioToken").getAsInt());
        sessao.app.settle();
        assertEquals(List.of("Nenhum registro encontrado"), nomes());
    }

    /** A finger across the list's row: dx -1 to the left, 1 to the right. */
    private void deslizar(int linha, int dx) {
        // The row's view is read from the list's current children, so linha counts visible rows
        // from the top.
        View item = lista().getChildAt(linha);
        // The row's vertical middle, in the list's coordinates, since getTop is relative to its
        // parent.
        float y = item.getTop() + item.getHeight() / 2f;
        // Starts near the edge opposite the motion so the finger has room: 90% of the width for a
        // left swipe, 10% for a right one; e.g. width 1000 and dx -1 start at x 900.
        float x = dx < 0 ? item.getWidth() * 0.9f : item.getWidth() * 0.1f;
        long inicio = SystemClock.uptimeMillis();
        lista().dispatchTouchEvent(MotionEvent.obtain(inicio, inicio, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each 8% of the width further along, with 16 ms of main-looper time before
        // each so the drag is paced; the tenth lands 80% away, e.g. 900 − 800 = 100.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            lista().dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i * item.getWidth() * 0.08f, y, 0));
        }
        // The finger lifts at the same point as the last move, 80% of the width from the start.
        lista().dispatchTouchEvent(MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx * item.getWidth() * 0.8f, y, 0));
        // Lets the swipe's animation and any dialog it opens finish before the caller checks them.
        sessao.app.settle();
    }
}
