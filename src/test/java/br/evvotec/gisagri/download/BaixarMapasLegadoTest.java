/*
 * Tests the legacy map download. Cenario puts maps and basemaps on the local server, and the test
 * signs in and opens Download maps. It clicks the map's card and waits for the download to finish.
 * It then checks the database rows and the unpacked files.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Map;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B2, legacy API: Download maps lists the user's maps; a card downloads its map and basemap. */
@RunWith(RobolectricTestRunner.class)
public class BaixarMapasLegadoTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @Before
    public void setUp() throws Exception {
        // Same scenario as the auto-update test, with the second argument false.
        cenario = new Cenario(pasta.newFolder("servidor"), false);
    }

    @After
    public void tearDown() throws Exception {
        cenario.parar();
    }

    @Test
    public void baixaOMapaDoCartaoComSeuBasemap() throws Exception {
        // Basemap 3 is published first so that map 10 can name it as its basemap.
        cenario.basemap("3", "Imagem 2024");
        cenario.mapa("10", "Fazenda Boa Vista", "3");
        AppDriver app = cenario.entrar();

        app.act("click:nav_download");
        // Waits until the list shows a card, because the list loads asynchronously.
        cenario.esperar(app, () -> Cenario.naTela(app, "root") != null);
        assertEquals("Fazenda Boa Vista", ((TextView) AppDriver.find(app.current(), "map_download_txt_title")).getText().toString());
        app.act("click:root");
        // The download is treated as finished when the card's downloaded icon is GONE.
        cenario.esperar(app, () -> AppDriver.find(app.current(), "map_download_icon_downloaded").getVisibility() == View.GONE);

        Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10");
        // The geodatabase is named after the map's code.
        assertEquals("10.geodatabase", mapa.getGeoDatabaseName());
        assertTrue(new File(mapa.getUnZipPath(), "data/10.geodatabase").isFile());
        assertTrue(Database.TABLE_GIS_BASEMAP_OFFLINE.getUnzipPath(3).endsWith("/3.tpk"));
        // The map's basemap list is checked at index 1, which must be basemap 3.
        assertEquals("3", String.valueOf(Database.TABLE_GIS_BASEMAP_OFFLINE.getBasemapsForMap("10").get(1).getCdBasemap()));
    }

    @Test
    public void baixaOMapaQueSoTemOPacote() throws Exception {
        cenario.mapa("10", "Fazenda Boa Vista");
        // the map's package alone, with no data folder
        File dados = new File(pasta.getRoot(), "servidor/MAPA/10/data");
        // The file goes first, because File.delete removes only an empty folder.
        new File(dados, "10.geodatabase").delete();
        dados.delete();
        AppDriver app = cenario.entrar();

        app.act("click:nav_download");
        cenario.esperar(app, () -> Cenario.naTela(app, "root") != null);
        app.act("click:root");
        cenario.esperar(app, () -> AppDriver.find(app.current(), "map_download_icon_downloaded").getVisibility() == View.GONE);

        Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10");
        // With no data folder, the map is kept as the .mmpk at the root of its unzip path.
        assertTrue(new File(mapa.getUnZipPath(), "10.mmpk").isFile());
    }
}
