/*
 * Drives the map's identify and draw-and-measure tools on the MapaDeTeste map, opened with no
 * search places. Each test opens the screen on a tab, places the view so the taps land on screen,
 * touches map points, and reads the results from the texts under parent_map. Drawings use andando,
 * which walks real ground metres from CANTO with geographiclib, so a 100 m side measures 100 m. A
 * saved event is read back from the events table, whose codes come from the base registry
 * MapaDeTeste imports.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTeste.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.NewEventActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.utils.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** C6 identify features and share the coordinates, C8 draw and measure, and save it as a field event. */
@RunWith(RobolectricTestRunner.class)
public class MapaFerramentasTest {
    /** The south-west corner of the drawings: 50 m into the first field, in degrees. */
    private static final Point CANTO = (Point) GeometryEngine.project(MapaDeTeste.ponto(50, 50), SpatialReference.create(4326));
    private AppDriver app;
    private MapActivity mapa;
    private MapView mapView;

    /**
     * In these tests, tab 0 is the identify tool and tab 2 the draw-and-measure tool.
     */
    private void abrirNaAba(int aba) throws Exception {
        app = MapaDeTeste.abrir();
        mapa = (MapActivity) app.current();
        mapView = mapa.getCurrentMapView();
        ((TabLayout) AppDriver.find(mapa, "tab_layout")).getTabAt(aba).select();
        app.settle();
    }

    private String ferramenta() {
        return textos(AppDriver.find(mapa, "parent_map"));
    }

    @Test
    public void identificaOQueFoiTocadoEmCadaCamadaECompartilhaAsCoordenadas() throws Exception {
        abrirNaAba(0);
        // a point layer is hit within 10 m of the tap
        MapaDeTeste.toque(mapView, MapaDeTeste.ponto(105, 96), false);
        app.settle();
        // (105, 96) m is 5 m east and 4 m south of the trap at (100, 100), about 6.4 map metres
        // away. The result shows Armadilhas first, with the tapped point in degrees, the Objectid
        // alias and the trap's attributes.
        assertTrue(ferramenta(), ferramenta().contains("|Armadilhas|X: -47.05905677 Y: -22.89921386|Objectid|1|Codigo|ARM-01|"));
        ((Spinner) AppDriver.find(mapa, "identify_spinner_layers")).setSelection(0);
        app.settle();
        assertTrue(ferramenta(), ferramenta().contains("|Talhões|X: -47.05905677 Y: -22.89921386|Objectid|1|Nome|Talhão 1|Cultura|"
                + "Soja|"));
        // (-50, -50) m is outside both fields, so the field layer finds nothing.
        MapaDeTeste.toque(mapView, MapaDeTeste.ponto(-50, -50), false);
        app.settle();
        assertTrue(ferramenta(), ferramenta().endsWith("|Talhões|X: -47.06044916 Y: -22.90041376|Nenhum resultado|"));

        AppDriver.find(mapa, "btn_share_coords").performClick();
        Intent escolha = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // The shared text is exactly the coordinate line shown for the last tap.
        assertEquals("X: -47.06044916 Y: -22.90041376", envio.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void aCamadaEscolhidaFicaAoAproximarOMapa() throws Exception {
        abrirNaAba(0);
        MapaDeTeste.toque(mapView, MapaDeTeste.ponto(105, 96), false);
        app.settle();
        Spinner camadas = (Spinner) AppDriver.find(mapa, "identify_spinner_layers");
        camadas.setSelection(0);
        app.settle();
        // Zooms to 0.8 of the scale around the same centre; the chosen layer and its result must
        // survive the redraw.
        mapView.setViewpointCenterAsync(mapView.getVisibleArea().getExtent().getCenter(), mapView.getMapScale() * 0.8);
        app.settle();
        assertEquals(0, camadas.getSelectedItemPosition());
        assertTrue(ferramenta(), ferramenta().contains("|Talhões|X: -47.05905677 Y: -22.89921386|Objectid|1|Nome|Talhão 1|"));
    }

    @Test
    public void medeUmQuadradoDeUmHectareESalvaComoOcorrencia() throws Exception {
        // The area unit preference makes the measure show in hectares.
        PreferenceManager.getInstance().setUserPreferences("PREF_UNIDADE_AREA", "ha");
        abrirNaAba(2);
        // Centring on (100, 100) at scale 2000 keeps every drawn corner on screen.
        mapView.setViewpointCenterAsync(MapaDeTeste.ponto(100, 100), 2000);
        escolherGeometria(2);
        // The corners run 0,0 → 0,100 → 100,100 → 100,0 in ground metres: a 100 m square of 10,000
        // m², which is 1 ha. A square of 100 map metres would be about 92 m a side on the ground
        // here, near 0.85 ha.
        for (double[] c : new double[][]{{0, 0}, {0, 100}, {100, 100}, {100, 0}}) MapaDeTeste.toque(mapView, andando(c[0], c[1]), false);
        app.settle();
        assertEquals(1, medida("ha"), 0.01);

        app.act("click:map_draw_new_event");
        assertEquals(NewEventActivity.class, app.current().getClass());
        String formulario = textos(app.current().getWindow().getDecorView());
        assertTrue(formulario, formulario.matches(
                ".*\\|Falha de plantio\\|.*\\|R5 - Região Sul\\|.*\\|P50 - Fazenda Modelo\\|[01]\\.\\d{3}\\|Hectares\\|.*"));
        app.act("type:evt_edt_nm=Falha na linha 3");
        app.act("type:evt_edt_dsc=Replantar");
        app.act("click:new_event_save");

        assertEquals(MapActivity.class, app.current().getClass());
        assertTrue(textos(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ocorrência salva com sucesso."));
        List<JSONObject> eventos = Database.TABLE_CFG_EVENTO.getAllEventosAsJSONObject();
        assertEquals(1, eventos.size());
        JSONObject evento = eventos.get(0);
        // Codes from baseCadastro: event type 3 is the polygon type, project 50, region 5, and
        // unit 2 is Hectares.
        assertEquals("Falha na linha 3|Replantar|3|50|5|2", evento.getString("nomeDesenho") + "|" + evento.getString("descricao") + "|"
                + evento.getString("cdTipoEvento") + "|" + evento.getString("cdProjeto") + "|" + evento.getString("cdRegiao") + "|"
                + evento.getString("cdUnidadeMedida"));
        assertEquals(1, evento.getDouble("quantidade"), 0.01);
        JSONArray pontos = evento.getJSONArray("geometria");
        // The polygon is stored as its four taps, without repeating the first one.
        assertEquals(4, pontos.length());
        // Point index 2 is the third tap.
        Point nordeste = andando(100, 100);
        assertEquals(nordeste.getX(), pontos.getJSONObject(2).getDouble("vlr_x"), 1e-5);
        assertEquals(nordeste.getY(), pontos.getJSONObject(2).getDouble("vlr_y"), 1e-5);
    }

    /** A measurement time of 12:30 is stored as 12:30, not as 00:30. */
    @Test
    public void aHoraDaMedicaoAoMeioDiaEGravadaComoFoiEscrita() throws Exception {
        abrirNaAba(2);
        mapView.setViewpointCenterAsync(MapaDeTeste.ponto(100, 100), 2000);
        escolherGeometria(2);
        for (double[] c : new double[][]{{0, 0}, {0, 100}, {100, 100}, {100, 0}}) MapaDeTeste.toque(mapView, andando(c[0], c[1]), false);
        app.settle();
        app.act("click:map_draw_new_event");
        app.act("type:evt_edt_nm=Falha na linha 3");
        app.act("type:evt_edt_dsc=Replantar");
        app.act("type:nevt_edt_dt_med=15/03/2024 - 12:30");
        app.act("click:new_event_save");

        List<JSONObject> eventos = Database.TABLE_CFG_EVENTO.getAllEventosAsJSONObject();
        assertEquals(1, eventos.size());
        // Stored as "yyyy-MM-dd HH:mm:ss" on a 24-hour clock.
        assertEquals("2024-03-15 12:30:00", eventos.get(0).getString("dataMedicao"));
    }

    @Test
    public void medeUmaLinhaNaUnidadeEscolhidaEDesfaz() throws Exception {
        PreferenceManager.getInstance().setUserPreferences("PREF_UNIDADE_DISTANCIA", "m");
        abrirNaAba(2);
        mapView.setViewpointCenterAsync(MapaDeTeste.ponto(100, 100), 2000);
        escolherGeometria(1);
        MapaDeTeste.toque(mapView, andando(0, 0), false);
        MapaDeTeste.toque(mapView, andando(0, 100), false);
        app.settle();
        // Two taps 100 ground metres apart along a meridian, checked to within 0.5 m.
        assertEquals(100, medida("m"), 0.5);

        // another unit converts the measure
        app.act("click:draw_measure_value");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        app.settle();
        assertEquals(0.1, medida("km"), 0.0005);

        // Menu item id 2 of the same toolbar; after it the measure reads 0.
        acoes().getMenu().performIdentifierAction(2, 0);
        app.settle();
        assertEquals("0", textos(AppDriver.find(mapa, "draw_measure_value")).replace("|", ""));
    }

    private Toolbar acoes() {
        return (Toolbar) AppDriver.find(mapa, "draw_measure_toolbar_actions");
    }

    /** Geometry menu: 0 points, 1 line, 2 area. */
    private void escolherGeometria(int tipo) {
        // Menu item id 1 opens the geometry list, and the entry at index tipo is then clicked.
        acoes().getMenu().performIdentifierAction(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, tipo, tipo);
        app.settle();
    }

    /** The shown measure, in the given unit. */
    private double medida(String unidade) throws Exception {
        // Value and unit are separated by two spaces, so "100  m" splits into ["100", "m"]. The
        // unit is checked before the number is parsed.
        String[] texto = textos(AppDriver.find(mapa, "draw_measure_value")).replace("|", "").split("  ");
        assertEquals(unidade, texto[1]);
        // Parsed with the default locale's number format, so that locale's decimal and grouping
        // separators are understood.
        return NumberFormat.getNumberInstance().parse(texto[0]).doubleValue();
    }

    /** The point reached on the ground from CANTO walking east then north, in metres. */
    private static Point andando(double leste, double norte) {
        // Geodesic Direct on WGS 84 takes latitude, longitude, azimuth and distance. An azimuth of
        // 90° walks east, then 0° walks north from where that leg ends.
        GeodesicData e = Geodesic.WGS84.Direct(CANTO.getY(), CANTO.getX(), 90, leste);
        GeodesicData n = Geodesic.WGS84.Direct(e.lat2, e.lon2, 0, norte);
        return new Point(n.lon2, n.lat2, SpatialReference.create(4326));
    }
}
