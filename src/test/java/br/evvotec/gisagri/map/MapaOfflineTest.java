package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTeste.clicar;
import static br.evvotec.gisagri.map.MapaDeTeste.ponto;
import static br.evvotec.gisagri.map.MapaDeTeste.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** C1 view an offline map, C4 change its basemap, C5 its layers and legend. */
@RunWith(RobolectricTestRunner.class)
public class MapaOfflineTest {
    private AppDriver app;
    private MapActivity mapa;
    private MapView mapView;

    private void abrir() throws Exception {
        app = MapaDeTeste.abrir();
        mapa = (MapActivity) app.current();
        mapView = mapa.getCurrentMapView();
    }

    private void menu(int item) {
        ((NavigationView) AppDriver.find(mapa, "nav_view")).getMenu().performIdentifierAction(item, 0);
        app.settle();
    }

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
        assertTrue(GeometryEngine.contains(extentDoMapa(), mapView.getVisibleArea().getExtent().getCenter()));
        assertTrue((mapa.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        JSONArray acoes = Database.TABLE_GIS_ACAO.getAllAcoesToSync().getJSONArray("acoes");
        assertEquals(MapaDeTeste.CD_MAPA, acoes.getJSONObject(0).getString("cdChaveTabela"));

        mapView.setViewpointRotationAsync(45);
        menu(R.id.nav_full_extent);
        assertEquals(0, mapView.getMapRotation(), 0);

        menu(R.id.nav_close);
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void trocaOMapaBaseParaOPacoteDeTilesDoMapa() throws Exception {
        abrir();
        mapView.setViewpointCenterAsync(ponto(50000, 50000), 5000);

        menu(R.id.nav_basempas);
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the offline tab lists the default and the map's tile packages; the online one stays empty without a network
        assertEquals("Mapa base padrão|Imagem da fazenda|", textosDe(dialogo, R.id.basemap_card_text));
        assertTrue(clicar(dialogo, "Imagem da fazenda"));
        app.settle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Imagem da fazenda", mapView.getMap().getBasemap().getBaseLayers().get(0).getName());
        assertTrue(GeometryEngine.contains(extentDoMapa(), mapView.getVisibleArea().getExtent().getCenter()));
    }

    @Test
    public void mostraCamadasELegendaEUmaCamadaSo() throws Exception {
        abrir();
        Layer talhoes = mapView.getMap().getOperationalLayers().get(0);
        Layer armadilhas = mapView.getMap().getOperationalLayers().get(1);

        // single-layer mode shows the chosen layer's legend and hides the others, until the tool closes
        menu(R.id.nav_layers);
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
        app.act("back");
        assertTrue(armadilhas.isVisible());
        assertEquals(View.VISIBLE, AppDriver.find(mapa, "map_search_box").getVisibility());

        // the layers dialog turns a layer off and shows a layer's legend
        menu(R.id.nav_layers);
        app.act("click:legend_all_layers_txt");
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup lista = dialogo.findViewById(R.id.layers_list);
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
        if (raiz.getId() == id) return textos(raiz);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            sb.append(textosDe(((ViewGroup) raiz).getChildAt(i), id));
        }
        return sb.toString();
    }
}
