/*
 * Drives the map screen as a user would, to check place search, "what is here" on a long press,
 * and sharing a marked place. Each test opens the screen through MapaDeTeste with a list of places
 * that ends up in the geocode view. It then acts through AppDriver actions, touches and key
 * events, and reads the result as the "|"-joined texts of a panel. Positions are given in metres
 * from the first field's corner and checked back in degrees, so the place boxes below must be read
 * against that farm.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTeste.ponto;
import static br.evvotec.gisagri.map.MapaDeTeste.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.devtools.AppDriver;

import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** C2 search a place or coordinates and "what is here", and C9 share a location link. */
@RunWith(RobolectricTestRunner.class)
public class MapaBuscaTest {
    /**
     * Groups of five: name, then xmin, ymin, xmax and ymax in degrees. Sede lies inside the map,
     * Fazenda Modelo overlaps the map and covers Sede, and Fazenda Distante is about a degree
     * away. The centres a search jumps to are the box midpoints: (-47.059, -22.899) for Sede and
     * (-47.0555, -22.898) for Modelo.
     */
    private static final Object[] LUGARES = {"Sede da Fazenda", -47.0600, -22.9000, -47.0580, -22.8980,
            "Fazenda Modelo", -47.0610, -22.9010, -47.0500, -22.8950, "Fazenda Distante", -48.0, -23.5, -47.9, -23.4};
    /**
     * Set by abrir, or directly by a test, and read by the helpers below, so abrir must run first.
     */
    private AppDriver app;
    private MapActivity mapa;
    private MapView mapView;

    private void abrir() throws Exception {
        app = MapaDeTeste.abrir(LUGARES);
        mapa = (MapActivity) app.current();
        mapView = mapa.getCurrentMapView();
    }

    private void buscar(String texto) {
        app.act("type:map_geocode_txt_search=" + texto);
        // Typing alone does not search; the Enter key on the field starts the search, and settle
        // lets the result reach the panel.
        AppDriver.find(mapa, "map_geocode_txt_search").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.settle();
    }

    /**
     * Reads the result panel; it gives "" while the panel is hidden.
     */
    private String painel() {
        return textos(AppDriver.find(mapa, "map_geocode_result_bottom_sheet"));
    }

    /**
     * The visible area is in map units, so its centre is projected to WGS 84 degrees to compare
     * with the place boxes.
     */
    private Point centro() {
        return (Point) GeometryEngine.project(mapView.getVisibleArea().getExtent().getCenter(), SpatialReference.create(4326));
    }

    @Test
    public void buscaLugarECoordenadasEDizOQueHaAqui() throws Exception {
        abrir();
        ListAdapter sugestoes = ((AutoCompleteTextView) AppDriver.find(mapa, "map_geocode_txt_search")).getAdapter();
        // The far place is not offered, so only the two places near the map are listed, in this
        // order.
        assertEquals(2, sugestoes.getCount());
        assertEquals("Fazenda Modelo", sugestoes.getItem(0));
        assertEquals("Sede da Fazenda", sugestoes.getItem(1));

        // (-50, 350) m is about (-47.0604, -22.8971): inside Fazenda Modelo's box but west of
        // Sede's, so exactly one place holds it.
        MapaDeTeste.toque(mapView, ponto(-50, 350), true);
        assertEquals("Fazenda Modelo|Local exato|", painel());
        // (-180, -180) m is about lon -47.0616, west of every box, so no place is found.
        MapaDeTeste.toque(mapView, ponto(-180, -180), true);
        assertEquals("Local indefinido|Local aproximado|", painel());

        buscar("Sede");
        assertEquals("Sede da Fazenda|Local exato|", painel());
        assertEquals(-47.0590, centro().getX(), 1e-6);
        assertEquals(-22.8990, centro().getY(), 1e-6);

        // a point in two places: the nearest is shown, and the others are one tap away
        buscar("-22.8985, -47.0585");
        // The typed text is latitude first. The point falls in both boxes, and Sede's centre is
        // nearer to it than Modelo's, so Sede is shown, marked approximate, with the other places
        // offered.
        assertEquals("Sede da Fazenda|Local aproximado|Locais encontrados|", painel());
        app.act("click:map_geocode_result_see_locations");
        AlertDialog locais = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, locais.getListView().getCount());
        // Picks the second entry, Fazenda Modelo. It then reads as exact and the view recentres on
        // its midpoint.
        locais.getListView().performItemClick(null, 1, 1);
        app.settle();
        assertEquals("Fazenda Modelo|Local exato|", painel());
        assertEquals(-47.0555, centro().getX(), 1e-6);
    }

    @Test
    public void sugereOLugarQueContemOMapaInteiro() throws Exception {
        // Municipio's box holds the whole map extent as well as Sede's.
        app = MapaDeTeste.abrir("Municipio", -47.2, -23.0, -46.9, -22.7, "Sede da Fazenda", -47.0600, -22.9000, -47.0580, -22.8980);
        mapa = (MapActivity) app.current();
        ListAdapter sugestoes = ((AutoCompleteTextView) AppDriver.find(mapa, "map_geocode_txt_search")).getAdapter();
        assertEquals(2, sugestoes.getCount());
        assertEquals("Municipio", sugestoes.getItem(0));
    }

    @Test
    public void compartilhaOLinkDoLocalMarcado() throws Exception {
        abrir();
        TabLayout abas = (TabLayout) AppDriver.find(mapa, "tab_layout");
        // Tab 3 shares the marked place; with nothing marked yet it only shows the error toast.
        abas.getTabAt(3).select();
        app.settle();
        assertEquals("Erro ao compartilhar.", ShadowToast.getTextOfLatestToast());

        // A long press marks (50, 50) m, which is inside Sede's box.
        MapaDeTeste.toque(mapView, ponto(50, 50), true);
        abas.getTabAt(3).select();

        Intent escolha = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        String link = envio.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://share.maps.example/?q="));
        // The q parameter is Base64 of UTF-8 JSON holding the place's x, y, text and owner.
        JSONObject local = new JSONObject(new String(Base64.decode(Uri.parse(link).getQueryParameter("q"), Base64.DEFAULT), "UTF-8"));
        // x and y come back in map metres and must match the pressed point to within 1 m.
        assertEquals(ponto(50, 50).getX(), local.getDouble("x"), 1);
        assertEquals(ponto(50, 50).getY(), local.getDouble("y"), 1);
        assertEquals("Sede da Fazenda", local.getString("text"));
        assertEquals("Compartilhado por Usuário de teste", local.getString("owner"));
    }
}
