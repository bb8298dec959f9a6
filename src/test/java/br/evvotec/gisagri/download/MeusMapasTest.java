/*
 * Drives the My maps screen end to end under Robolectric: each test builds a Cenario over a
 * temporary server folder, signs in through its AppDriver, registers downloaded maps and server
 * copies, then opens the screen from the navigation item and acts on the list. Tests first wait on
 * Cenario.esperar for the list or dialog to reach a state, and only then assert on texts, dialogs,
 * toasts, files and the Database rows. The cenario field is set by every test, directly or through
 * meusMapas, and tearDown stops it after each one. The legacy tests pass false for the sync-center
 * flag and reach the per-map sync dialog and the sync-all button.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** B1: My maps lists the user's downloaded maps, nearest first; a swipe deletes one; legacy: a swipe or the button syncs them. */
@RunWith(RobolectricTestRunner.class)
public class MeusMapasTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    /**
     * Set by every test before use; tearDown calls parar on it, so a test that never assigned it
     * would fail in tearDown with a NullPointerException.
     */
    private Cenario cenario;

    @After
    public void tearDown() throws Exception {
        cenario.parar();
    }

    /** My maps with the maps named, ids 10, 11, ..., on the server and downloaded the day before. */
    private AppDriver meusMapas(boolean syncCenter, String... nomes) throws Exception {
        cenario = new Cenario(pasta.newFolder("servidor"), syncCenter);
        // Server copies get ids from 10 upward in argument order; with two names the ids are "10"
        // and "11".
        for (int i = 0; i < nomes.length; i++) cenario.mapa(String.valueOf(10 + i), nomes[i]);
        AppDriver app = cenario.entrar();
        // The third argument steps by 50000 per map: for two maps it is -5300000 for id 10 and
        // -5250000 for id 11.
        for (int i = 0; i < nomes.length; i++) cenario.mapaBaixado(String.valueOf(10 + i), nomes[i], -5300000 + 50000 * i);
        app.act("click:nav_map");
        // Waiting on the last name means the list has rendered at least up to the final map added.
        cenario.esperar(app, () -> Cenario.textos(app).contains(nomes[nomes.length - 1]));
        return app;
    }

    private static byte[] geodatabase(String id) throws Exception {
        // Reads the map's data file under its unzip folder; for id "11" that is
        // data/11.geodatabase. The tests compare its bytes with the strings "servidor" and "local"
        // to tell which copy is on the device.
        return Files.readAllBytes(new File(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd(id).getUnZipPath(), "data/" + id + ".geodatabase").toPath());
    }

    @Test
    public void comOGpsOsMapasEmVoltaVemPrimeiro() throws Exception {
        cenario = new Cenario(pasta.newFolder("servidor"), true);
        AppDriver app = cenario.entrar();
        // The two maps differ only in the third argument; the assertion below expects map 11 in
        // the nearby section and map 10 under the other maps.
        cenario.mapaBaixado("10", "Fazenda Longe", -5200000);
        cenario.mapaBaixado("11", "Sítio Perto", -5300000);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-21.88);
        aqui.setLongitude(-47.57);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The last known GPS fix is set before the screen opens, so the ordering by distance has a
        // location to work from.
        Shadows.shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);

        app.act("click:nav_map");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Sítio Perto"));
        List<String> textos = Cenario.textos(app);
        // The sublist runs from the nearby header through "Fazenda Longe" inclusive; if either
        // text is absent, indexOf gives -1 and subList throws instead of comparing.
        assertEquals(Arrays.asList("Mapas próximos", "Sítio Perto", "Talhões de Sítio Perto", "Outros mapas", "Fazenda Longe"),
                textos.subList(textos.indexOf("Mapas próximos"), textos.indexOf("Fazenda Longe") + 1));
    }

    @Test
    public void voltarDosAjustesComOGpsDesligadoEGirarATelaPedeOGpsOutraVez() throws Exception {
        cenario = new Cenario(pasta.newFolder("servidor"), true);
        AppDriver app = cenario.entrar();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.act("click:nav_map");
        // GPS is disabled, so opening the screen shows a prompt; the positive button accepts it
        // and the screen then expects a result back from the location settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();

        // back from the location settings with GPS still off, the user turns the device within 5 s
        Shadows.shadowOf(app.current()).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        app.current().recreate();
        // Six seconds of idle time goes past the five-second window, so anything the screen posted
        // with a delay in that window has run before the check.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        assertTrue(Cenario.textos(app).contains("O GPS está desativado. Deseja ativá-lo?"));
    }

    @Test
    public void deslizarParaAEsquerdaApagaOMapa() throws Exception {
        AppDriver app = meusMapas(true, "Fazenda Boa Vista");
        String pastaMapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getUnZipPath();

        // Swipes the row at adapter position 1, while the other swipe tests look the position up
        // by title with posicao.
        Cenario.deslizar((RecyclerView) AppDriver.find(app.current(), "recycler_view"), 1, ItemTouchHelper.LEFT);
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Cenario.textos(app).contains("Excluir mapa"));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();

        assertFalse(Cenario.textos(app).contains("Fazenda Boa Vista"));
        // The delete must remove both the map's unzip folder on disk and its row, leaving no
        // downloaded maps for the user.
        assertFalse(new File(pastaMapa).exists());
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void legadoDeslizarParaADireitaAtualizaUmMapaESincronizarTudoOOutro() throws Exception {
        // under native graphics, as the program's start runs
        AppDriver app = meusMapas(false, "Fazenda Boa Vista", "Sítio Aroeira");
        // Map 11's download date before the sync; later asserts need the new dates to be after it.
        Date baixadoEm = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("11").getDataDownload();

        RecyclerView lista = (RecyclerView) AppDriver.find(app.current(), "recycler_view");
        Cenario.deslizar(lista, posicao(lista, "Sítio Aroeira"), ItemTouchHelper.RIGHT);
        // the dialog enables what the server has newer: the map
        cenario.esperar(app, () -> ShadowDialog.getLatestDialog().findViewById(R.id.sync_map) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).isEnabled());
        // The basemap button stays disabled because only the map is newer on the server.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.sync_basemap).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).performClick();
        cenario.esperar(app, () -> "Mapa baixado com sucesso.".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("11").getDataDownload().after(baixadoEm));
        // Only the swiped map's data file is replaced by the server's copy; map 10 keeps its local
        // bytes.
        assertEquals("servidor", new String(geodatabase("11")));
        assertEquals("local", new String(geodatabase("10")));
        ShadowDialog.getLatestDialog().dismiss();

        // the button's "Sincronizar tudo" with Mapas checked brings the other
        cenario.esperar(app, () -> AppDriver.find(app.current(), "fab").isShown());
        // Clears the toast from the first sync so showedToast below only matches a toast raised by
        // the sync-all run.
        ShadowToast.reset();
        app.act("click:fab");
        assertTrue(Cenario.textos(app).containsAll(Arrays.asList("Mapas", "Mapas base", "Cubos")));
        ListView opcoes = ShadowDialog.getLatestDialog().findViewById(R.id.sync_options);
        // Item 0 of the options list is checked, which by the assertion above is "Mapas".
        Shadows.shadowOf(opcoes).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cenario.esperar(app, () -> ShadowToast.showedToast("Mapa baixado com sucesso."));

        assertEquals("servidor", new String(geodatabase("10")));
        // its row takes the server's date (both maps were downloaded the day before), so no check reports it again
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getDataDownload().after(baixadoEm));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void legadoAtualizaOMapaQueSoTemOPacote() throws Exception {
        AppDriver app = meusMapas(false, "Fazenda Boa Vista");
        // the map's package alone, with no data folder, on the server and on the device
        for (File dados : new File[]{new File(pasta.getRoot(), "servidor/MAPA/10/data"),
                new File(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getUnZipPath(), "data")}) {
            // The file goes first because File.delete fails on a directory that still has entries.
            new File(dados, "10.geodatabase").delete();
            dados.delete();
        }
        // Taken after the folders are removed, so the later check compares against the date the
        // map had before the sync.
        Date baixadoEm = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getDataDownload();

        RecyclerView lista = (RecyclerView) AppDriver.find(app.current(), "recycler_view");
        Cenario.deslizar(lista, posicao(lista, "Fazenda Boa Vista"), ItemTouchHelper.RIGHT);
        cenario.esperar(app, () -> ShadowDialog.getLatestDialog().findViewById(R.id.sync_map) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).performClick();
        cenario.esperar(app, () -> "Mapa baixado com sucesso.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Mapa baixado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getDataDownload().after(baixadoEm));
    }

    @Test
    public void legadoOIconeDeAtualizacaoNaoPassaParaOMapaQueARolagemTrazSemRede() throws Exception {
        // maps 10 to 29 downloaded the day before; the server has newer 21 to 25
        cenario = new Cenario(pasta.newFolder("servidor"), false);
        AppDriver app = cenario.entrar();
        // All twenty maps share the same third argument; only 21 to 25 also get server copies, so
        // only those can have an update.
        for (int i = 10; i < 30; i++) cenario.mapaBaixado(String.valueOf(i), "Mapa " + i, -5300000);
        for (int i = 21; i < 26; i++) cenario.mapa(String.valueOf(i), "Mapa " + i);
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen opens offline, so no update checks can run yet.
        Shadows.shadowOf(rede).setActiveNetworkInfo(null);
        app.act("click:nav_map");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Mapa 29"));
        RecyclerView lista = (RecyclerView) AppDriver.find(app.current(), "recycler_view");

        // back online, the user scrolls to maps 25 to 21; their checks start
        Cenario.rede(ConnectivityManager.TYPE_WIFI);
        // Scrolls 500 pixels while the network is back, bringing rows 25 to 21 into view so their
        // checks start.
        lista.scrollBy(0, 500);
        // Lets background threads run, with a deadline ten seconds from now.
        AppDriver.awaitAppThreads(System.currentTimeMillis() + 10000);
        // the signal drops a moment as the user scrolls on, down to maps 14 to 10, before those checks end
        Shadows.shadowOf(rede).setActiveNetworkInfo(null);
        // Scrolls a further 2000 pixels while offline, so the recycled rows now show maps 14 to 10
        // while the earlier checks are still pending.
        lista.scrollBy(0, 2000);
        AppDriver.awaitAppThreads(System.currentTimeMillis() + 10000);
        Cenario.rede(ConnectivityManager.TYPE_WIFI);
        // the app works on (20 s): the checks end
        cenario.esperar(app, () -> false);

        // The last attached child is "Mapa 10", so the scroll reached the bottom of the list.
        assertEquals("Mapa 10", ((TextView) lista.getChildAt(lista.getChildCount() - 1).findViewById(R.id.title_text_view)).getText().toString());
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Each attached row, all of them showing maps that have no server copy, must keep the
            // update icon hidden.
            assertEquals(View.GONE, lista.getChildAt(i).findViewById(R.id.upgrade_avaiable_icon).getVisibility());
        }
    }

    /** The list's position of the map with that title. */
    private static int posicao(RecyclerView lista, String titulo) {
        // Searches only the attached rows; if no visible row has the title, getChildAt returns
        // null past the last child and findViewById throws a NullPointerException.
        for (int i = 0; ; i++) {
            View linha = lista.getChildAt(i);
            if (titulo.equals(((TextView) linha.findViewById(R.id.title_text_view)).getText().toString())) return lista.getChildAdapterPosition(linha);
        }
    }
}
