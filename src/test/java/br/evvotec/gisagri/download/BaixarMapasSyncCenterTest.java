/*
 * Drives the app through Download maps against the backend that Cenario starts, with the Sync
 * Center turned on. Each test seeds the server's folder, logs in, clicks through the screens and
 * polls with Cenario.esperar until a view or dialog reaches the awaited state. Results are checked
 * in three places: the views, the files written under the external files folder's GISagri
 * Mobile/PRD, and the rows the app's DAOs keep. setUp builds a fresh Cenario for every test, and
 * tearDown stops its server once the app's threads are done.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Maps.GISagriMap;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** B2 (sync center) and E4: Download maps lists the server's maps; one is downloaded with its basemap and opens from My maps. */
@RunWith(RobolectricTestRunner.class)
public class BaixarMapasSyncCenterTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @Before
    public void setUp() throws Exception {
        // true writes SYNC_CENTER as S in the granted licence, so the map download screen belongs
        // to the Sync Center flow.
        cenario = new Cenario(pasta.newFolder("servidor"), true);
    }

    @After
    public void tearDown() throws Exception {
        cenario.parar();
    }

    @Test
    public void baixaUmMapaComSeuBasemapEEleAbreDeMeusMapas() throws Exception {
        // Map 10's JSON names basemap 3 in its basemaps array, which is what ties the basemap's
        // download to the map's.
        cenario.basemap("3", "Imagem 2024");
        cenario.mapa("10", "Fazenda Boa Vista", "3");
        AppDriver app = cenario.entrar();

        app.act("click:nav_download");
        // The cards come from the server's list, so the test polls until one is shown instead of
        // looking at once.
        cenario.esperar(app, () -> Cenario.naTela(app, "map_download_card") != null);
        assertEquals("Fazenda Boa Vista", ((TextView) AppDriver.find(app.current(), "map_download_txt_title")).getText().toString());
        app.act("click:map_download_card");
        // It is taken right after the click, so this is the dialog the card opens, with the size
        // and the dependency.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // the dialog shows the size and the dependency; the download starts by itself after a few seconds
        cenario.esperar(app, () -> !dialogo.isShowing());

        // After a successful download the card's map_download_icon_downloaded is GONE; after the
        // failed download in the next test it stays VISIBLE.
        assertEquals(View.GONE, AppDriver.find(app.current(), "map_download_icon_downloaded").getVisibility());
        String pastaPrd = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/GISagri Mobile/PRD/";
        assertTrue(new File(pastaPrd + "10/10.mmpk").isFile());
        // The basemap is recorded under its numeric id 3, with the path of its package in its own
        // id folder next to the map's.
        assertEquals(pastaPrd + "3/3.tpk", Database.TABLE_GIS_BASEMAP_OFFLINE.getUnzipPath(3));

        app.act("click:nav_map");
        cenario.esperar(app, () -> Cenario.naTela(app, "map_title") != null);
        assertEquals("Fazenda Boa Vista", ((TextView) AppDriver.find(app.current(), "map_title")).getText().toString());
        ((View) AppDriver.find(app.current(), "map_title").getParent().getParent()).performClick();
        app.settle();

        assertTrue(app.current() instanceof MapActivity);
        // The opened map's path is its folder with a trailing slash, not the .mmpk file inside it.
        GISagriMap aberto = (GISagriMap) app.current().getIntent().getSerializableExtra(MapActivity.PARAM_MAP);
        assertEquals(pastaPrd + "10/", aberto.getPath());
    }

    @Test
    public void umDownloadQueOServidorRecusaMostraOErroETentarDeNovoBaixa() throws Exception {
        cenario.mapa("10", "Fazenda Boa Vista");
        AppDriver app = cenario.entrar();
        app.act("click:nav_download");
        cenario.esperar(app, () -> Cenario.naTela(app, "map_download_card") != null);
        app.act("click:map_download_card");
        // The positive button starts disabled, so the test waits until it is enabled before taking
        // the file away from the server.
        Button baixar = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        cenario.esperar(app, baixar::isEnabled);

        // the map's file leaves the server before the download runs
        File servido = new File(pasta.getRoot(), "servidor/MAPA/10");
        File guardado = new File(pasta.getRoot(), "guardado");
        // Only the MAPA/10 folder moves, so MAPA/10.json stays and the map is still listed, but
        // the request for its package fails with 404.
        assertTrue(servido.renameTo(guardado));
        baixar.performClick();
        cenario.esperar(app, () -> Cenario.textos(app).contains("Tentar novamente"));
        assertTrue(Cenario.textos(app).contains("Erro ao baixar o mapa."));
        // The failure is logged per file under the map id and the MAPA type, and the message
        // carries the HTTP status.
        assertEquals("HTTP erro 404", Database.TABLE_FILE_LOG.getFileLog("10", null, "MAPA").getMessage());
        assertEquals(View.VISIBLE, AppDriver.find(app.current(), "map_download_icon_downloaded").getVisibility());

        // With the folder back, clicking the same button retries; that dialog then closes by
        // itself, as in the first test.
        assertTrue(guardado.renameTo(servido));
        baixar.performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        cenario.esperar(app, () -> !dialogo.isShowing());
        assertEquals(View.GONE, AppDriver.find(app.current(), "map_download_icon_downloaded").getVisibility());
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GISagri Mobile/PRD/10/10.mmpk").isFile());
    }

    @Test
    public void semEspacoNoAparelhoODownloadNaoComeca() throws Exception {
        cenario.mapa("10", "Fazenda Boa Vista");
        AppDriver app = cenario.entrar();
        // One block with none free and none available replaces the 1 GB that Cenario registers, so
        // any map size exceeds the free space.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1, 0, 0);
        app.act("click:nav_download");
        cenario.esperar(app, () -> Cenario.naTela(app, "map_download_card") != null);
        app.act("click:map_download_card");
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        TextView mensagem = dialogo.findViewById(R.id.txt_msg_info);
        // isShown holds only once the message and all its parents are visible, which happens after
        // the size check.
        cenario.esperar(app, mensagem::isShown);

        assertTrue(mensagem.getText().toString().startsWith("Espaço insuficiente. São necessários "));
        assertFalse(dialogo.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // no countdown starts the download
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Robolectric's DownloadManager shadow counts the enqueued requests; zero means nothing
        // reached the download service, even after ten seconds of the main looper's clock.
        assertEquals(0, Shadows.shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
