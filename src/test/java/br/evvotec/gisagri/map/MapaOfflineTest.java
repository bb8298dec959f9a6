/*
 * Robolectric tests of the offline map screen opened through MapaDeTeste.abrir. They cover the
 * drawer header, layers, starting extent, keep-screen-on and the open action queued for sync, plus
 * north-up reset and close. They also cover the basemap gallery with the map's own tile package
 * and the layer and legend tools. For the online gallery, a local ServidorGisRest serves portal
 * items and ArquivoHosts routes the portal host to it. menu fires drawer items as if tapped, and
 * fim clears the host routing and stops the server after every test, so none leaks into the next.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTeste.clicar;
import static br.evvotec.gisagri.map.MapaDeTeste.ponto;
import static br.evvotec.gisagri.map.MapaDeTeste.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.ArquivoHosts;
import br.evvotec.gisagri.login.Tela;
import br.evvotec.gisagri.server.ServidorGisRest;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.navigation.NavigationView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** C1 view an offline map, C4 change its basemap, C5 its layers and legend. */
@RunWith(RobolectricTestRunner.class)
public class MapaOfflineTest {
    /**
     * Folder the server serves from; the rule deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created for every test but started only by the online gallery test; fim stops it either way.
     */
    private final ServidorGisRest servidor = new ServidorGisRest();
    private AppDriver app;
    private MapActivity mapa;
    private MapView mapView;

    @After
    public void fim() {
        ArquivoHosts.limpar();
        servidor.stop();
    }

    private void abrir() throws Exception {
        app = MapaDeTeste.abrir();
        mapa = (MapActivity) app.current();
        mapView = mapa.getCurrentMapView();
    }

    /**
     * performIdentifierAction runs the item's handler without opening the drawer; settle then lets
     * the resulting UI work finish.
     */
    private void menu(int item) {
        ((NavigationView) AppDriver.find(mapa, "nav_view")).getMenu().performIdentifierAction(item, 0);
        app.settle();
    }

    /**
     * Box from (-200,-200) to (600,400) around the test map's features; a view centre inside it
     * means the map is framed on its own data.
     */
    private static Envelope extentDoMapa() {
        return new Envelope(ponto(-200, -200), ponto(600, 400));
    }

    @Test
    public void abreOMapaBaixadoVoltaAoNorteNoExtentTotalEFecha() throws Exception {
        abrir();

        assertEquals("Fazenda Modelo|Mapa de teste|", textos(AppDriver.find(mapa, "navigation_header_container")));
        StringBuilder camadas = new StringBuilder();
        for (Layer l : mapView.getMap().getOperationalLayers()) camadas.append(l.getName()).append('|');
        assertEquals("Talhões|Armadilhas|", camadas.toString());
        // The map must open framed on its data.
        assertTrue(GeometryEngine.contains(extentDoMapa(), mapView.getVisibleArea().getExtent().getCenter()));
        assertTrue((mapa.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Opening a map queues an action to sync whose key column is the map's code.
        JSONArray acoes = Database.TABLE_GIS_ACAO.getAllAcoesToSync().getJSONArray("acoes");
        assertEquals(MapaDeTeste.CD_MAPA, acoes.getJSONObject(0).getString("cdChaveTabela"));

        // After rotating 45°, full extent must bring the rotation back to exactly 0.
        mapView.setViewpointRotationAsync(45);
        menu(R.id.nav_full_extent);
        assertEquals(0, mapView.getMapRotation(), 0);

        menu(R.id.nav_close);
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void trocaOMapaBaseParaOPacoteDeTilesDoMapa() throws Exception {
        abrir();
        // Moves the view about 50 km off in each direction, so the later check proves that
        // switching basemap reframes on the map's data.
        mapView.setViewpointCenterAsync(ponto(50000, 50000), 5000);

        menu(R.id.nav_basempas);
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the offline tab lists the default and the map's tile packages; the online one stays empty without a network
        assertEquals("Mapa base padrão|Imagem da fazenda|", textosDe(dialogo, R.id.basemap_card_text));
        assertTrue(clicar(dialogo, "Imagem da fazenda"));
        app.settle();

        // Choosing a basemap dismisses the gallery.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Imagem da fazenda", mapView.getMap().getBasemap().getBaseLayers().get(0).getName());
        assertTrue(GeometryEngine.contains(extentDoMapa(), mapView.getVisibleArea().getExtent().getCenter()));
    }

    @Test
    public void trocaOMapaBaseParaUmDaGaleriaOnlineDoPortal() throws Exception {
        servidor.start(tmp.newFolder("servidor"));
        // Thumbnail widths 30, 20 and 10 tell the images apart on their cards; the fourth item is
        // served but must not appear in the gallery.
        itemDoPortal("d5e02a0c1f2b4ec399823fdd3c2fdebd", "Topográfico", 30);
        itemDoPortal("716b600dbbac433faa4bec9220c76b3a", "Satélite com rótulos", 20);
        itemDoPortal("8bf7167d20924cbf8e25e7b11c7c502c", "Ruas", 10);
        itemDoPortal("5b7f0c6d5e2a4c0b9a7e1f3d2c4b6a8e", "Fora da consulta", 40);
        // Sends requests for the portal host to the local server, so the gallery reads the items
        // above.
        ArquivoHosts.rotear("www.arcgis.com", servidor.baseUrl());
        abrir();

        // the map went online on the imagery with labels: the gallery opens on the online tab, with it checked
        menu(R.id.nav_basempas);
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The gallery fills asynchronously, so the test settles until the Ruas row exists before
        // reading it.
        assertTrue(app.settleUntil(() -> Tela.linha(dialogo, "Ruas") != null));
        // Rows are listed Ruas, Satélite com rótulos, Topográfico, each with its owner "portal"
        // under the title.
        assertEquals("Ruas|portal|Satélite com rótulos|portal|Topográfico|portal|", textos((View) Tela.linha(dialogo, "Ruas").getParent()));
        assertEquals(30, miniatura(Tela.linha(dialogo, "Topográfico")).getWidth());
        assertEquals(10, miniatura(Tela.linha(dialogo, "Ruas")).getWidth());
        assertEquals(View.VISIBLE, Tela.linha(dialogo, "Satélite com rótulos").findViewById(R.id.basemap_thumbnail_checked).getVisibility());
        assertEquals(View.GONE, Tela.linha(dialogo, "Topográfico").findViewById(R.id.basemap_thumbnail_checked).getVisibility());

        assertTrue(clicar(dialogo, "Topográfico"));
        app.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The chosen basemap's base layer is named TOPOGRAPHIC, not the portal title.
        assertEquals("TOPOGRAPHIC", mapView.getMap().getBasemap().getBaseLayers().get(0).getName());

        // opened again, the gallery checks the topographic one
        menu(R.id.nav_basempas);
        View outro = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(app.settleUntil(() -> Tela.linha(outro, "Ruas") != null));
        assertEquals(View.VISIBLE, Tela.linha(outro, "Topográfico").findViewById(R.id.basemap_thumbnail_checked).getVisibility());
        assertEquals(View.GONE, Tela.linha(outro, "Satélite com rótulos").findViewById(R.id.basemap_thumbnail_checked).getVisibility());
    }

    /** An item of the portal replacement, with a thumbnail this wide. */
    private void itemDoPortal(String id, String titulo, int largura) throws Exception {
        // Each item is a JSON with title and owner under PORTAL/<id>.json, plus its thumbnail
        // under PORTAL/<id>.png.
        servidor.putFile("PORTAL/" + id + ".json", ("{\"title\": \"" + titulo + "\", \"owner\": \"portal\"}").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank RGB PNG largura pixels wide and 8 high; only the width is checked.
        ImageIO.write(new BufferedImage(largura, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        servidor.putFile("PORTAL/" + id + ".png", png.toByteArray());
    }

    /**
     * Assumes the card's thumbnail holds a BitmapDrawable; any other drawable fails the cast.
     */
    private static Bitmap miniatura(View cartao) {
        return ((BitmapDrawable) ((ImageView) cartao.findViewById(R.id.basemap_thumbnail)).getDrawable()).getBitmap();
    }

    @Test
    public void mostraCamadasELegendaEUmaCamadaSo() throws Exception {
        abrir();
        // The indexes follow the order asserted in the first test: Talhões, then Armadilhas.
        Layer talhoes = mapView.getMap().getOperationalLayers().get(0);
        Layer armadilhas = mapView.getMap().getOperationalLayers().get(1);

        // single-layer mode shows the chosen layer's legend and hides the others, until the tool closes
        menu(R.id.nav_layers);
        // In single-layer mode, list position 1 picks Talhões, as the legend and visibility
        // assertions show.
        app.act("menu:action_hide_layers");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        app.settle();
        assertEquals("Talhões|Soja|Milho|", textos(AppDriver.find(mapa, "legend_spinner_layers"))
                + textos(AppDriver.find(mapa, "legend_list_legends")));
        assertTrue(talhoes.isVisible());
        assertFalse(armadilhas.isVisible());
        // a tapped field shows the legend entry of its own type
        MapaDeTeste.toque(mapView, ponto(50, 50), false);
        app.settle();
        assertEquals("Soja|", textos(AppDriver.find(mapa, "legend_detail_text")));
        MapaDeTeste.toque(mapView, ponto(250, 50), false);
        app.settle();
        assertEquals("Milho|", textos(AppDriver.find(mapa, "legend_detail_text")));
        // Back closes the single-layer tool, making Armadilhas visible again and restoring the
        // search box.
        app.act("back");
        assertTrue(armadilhas.isVisible());
        assertEquals(View.VISIBLE, AppDriver.find(mapa, "map_search_box").getVisibility());

        // the layers dialog turns a layer off and shows a layer's legend
        menu(R.id.nav_layers);
        app.act("click:legend_all_layers_txt");
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup lista = dialogo.findViewById(R.id.layers_list);
        // The dialog lists layers top first, the reverse of the map's order, so row 0 is
        // Armadilhas.
        assertTrue(textos(lista).startsWith("Armadilhas|Talhões|"));
        lista.getChildAt(0).findViewById(R.id.layer_sw_visible).performClick();
        assertFalse(armadilhas.isVisible());
        clicar(lista, "Talhões");
        app.settle();
        assertEquals("Talhões|", textosDe(dialogo, R.id.legend_layer_name));
        assertEquals("Soja|Milho|", textosDe(dialogo, R.id.legend_list));
    }

    /** The texts under the views with this id. */
    private static String textosDe(View raiz, int id) {
        // Depth-first: a matching view returns all its texts without searching deeper, and a
        // non-ViewGroup that does not match adds an empty string.
        if (raiz.getId() == id) return textos(raiz);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            sb.append(textosDe(((ViewGroup) raiz).getChildAt(i), id));
        }
        return sb.toString();
    }
}
