package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Map;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** B1: My maps lists the user's downloaded maps, nearest first; a swipe deletes one; legacy: a swipe or the button syncs them. */
@RunWith(RobolectricTestRunner.class)
public class MeusMapasTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @After
    public void tearDown() throws Exception {
        cenario.parar();
    }

    private AppDriver meusMapas(boolean syncCenter) throws Exception {
        cenario = new Cenario(pasta.newFolder("servidor"), syncCenter);
        cenario.mapa("10", "Fazenda Boa Vista");
        AppDriver app = cenario.entrar();
        cenario.mapaBaixado("10", "Fazenda Boa Vista", -5300000);
        app.act("click:nav_map");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Fazenda Boa Vista"));
        return app;
    }

    @Test
    public void comOGpsOsMapasEmVoltaVemPrimeiro() throws Exception {
        cenario = new Cenario(pasta.newFolder("servidor"), true);
        AppDriver app = cenario.entrar();
        cenario.mapaBaixado("10", "Fazenda Longe", -5200000);
        cenario.mapaBaixado("11", "Sítio Perto", -5300000);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-21.88);
        aqui.setLongitude(-47.57);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);

        app.act("click:nav_map");
        cenario.esperar(app, () -> Cenario.textos(app).contains("Sítio Perto"));
        List<String> textos = Cenario.textos(app);
        assertEquals(Arrays.asList("Mapas próximos", "Sítio Perto", "Talhões de Sítio Perto", "Outros mapas", "Fazenda Longe"),
                textos.subList(textos.indexOf("Mapas próximos"), textos.indexOf("Fazenda Longe") + 1));
    }

    @Test
    public void deslizarParaAEsquerdaApagaOMapa() throws Exception {
        AppDriver app = meusMapas(true);
        String pastaMapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getUnZipPath();

        Cenario.deslizar((RecyclerView) AppDriver.find(app.current(), "recycler_view"), 1, ItemTouchHelper.LEFT);
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Cenario.textos(app).contains("Excluir mapa"));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();

        assertFalse(Cenario.textos(app).contains("Fazenda Boa Vista"));
        assertFalse(new File(pastaMapa).exists());
        assertTrue(Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser().isEmpty());
    }

    @Test
    public void legadoDeslizarParaADireitaAtualizaOMapaDoServidor() throws Exception {
        AppDriver app = meusMapas(false);
        Date baixadoEm = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getDataDownload();

        Cenario.deslizar((RecyclerView) AppDriver.find(app.current(), "recycler_view"), 1, ItemTouchHelper.RIGHT);
        // the dialog enables what the server has newer: the map
        cenario.esperar(app, () -> ShadowDialog.getLatestDialog().findViewById(R.id.sync_map) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.sync_basemap).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.sync_map).performClick();
        cenario.esperar(app, () -> "Mapa baixado com sucesso.".equals(ShadowToast.getTextOfLatestToast()));

        Map mapa = Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10");
        assertTrue(mapa.getDataDownload().after(baixadoEm));
        assertTrue(new File(mapa.getUnZipPath(), "data/10.geodatabase").isFile());
    }

    @Test
    public void legadoBotaoDeSincronizarBaixaOsMapasMarcados() throws Exception {
        AppDriver app = meusMapas(false);
        File geodatabase = new File(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10").getUnZipPath(), "data/10.geodatabase");
        cenario.esperar(app, () -> AppDriver.find(app.current(), "fab").isShown());

        app.act("click:fab");
        assertTrue(Cenario.textos(app).containsAll(Arrays.asList("Mapas", "Mapas base", "Cubos")));
        ListView opcoes = ShadowDialog.getLatestDialog().findViewById(R.id.sync_options);
        Shadows.shadowOf(opcoes).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cenario.esperar(app, () -> ShadowToast.showedToast("Mapa baixado com sucesso."));

        assertEquals("servidor", new String(Files.readAllBytes(geodatabase.toPath())));
    }
}
