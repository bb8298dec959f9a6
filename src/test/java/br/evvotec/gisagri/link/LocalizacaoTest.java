/*
 * Checks that a shared location opens a downloaded map on the point, through four entries. These
 * are the share link after login, a geo: URI when two maps exist, the share link started directly
 * in GISagriShareActivity, and another app's Google Maps link through ExternalCallActivity. Each
 * test creates its own Sessao and its maps with MapaBaixado before starting; tearDown stops the
 * session. The helpers read the current activity's geocode panel, its map centre, and the point it
 * was asked to show.
 */
package br.evvotec.gisagri.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriShareActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.sync.Sessao;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** D1 a location link opens the downloaded map on the point: after login, from the share link, from another app. */
@RunWith(RobolectricTestRunner.class)
public class LocalizacaoTest {
    private Sessao sessao;

    @After
    public void tearDown() {
        sessao.parar();
    }

    private static String linkCompartilhado() throws Exception {
        // The point is 100 m east and 200 m north of MapaBaixado's centre, inside the ±1000 m
        // initial view that class writes.
        String local = String.format(Locale.ROOT, "{\"x\": %f, \"y\": %f, \"text\": \"Sede da fazenda\", \"owner\": \"Compartilhado por Maria\"}",
                MapaBaixado.X + 100, MapaBaixado.Y + 200);
        // The JSON is Base64-encoded and then URL-encoded into the q parameter. Base64.DEFAULT can
        // add a line break and the characters +, / and =, and URLEncoder escapes them so the value
        // survives Uri parsing.
        return "https://mobile.gisagri.com.br/?q=" + URLEncoder.encode(Base64.encodeToString(local.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "UTF-8");
    }

    /**
     * GPS off: "My maps" then waits for the user's answer before loading its list, so the selection
     * the link opens is the only reader of the maps table (with GPS on, the list's background load
     * and the selection share one DAO connection, and either may close it under the other).
     */
    private static void semGps() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is switched off; other providers keep their state.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    private String painel() {
        // Name and info are joined by | so one assertion checks both lines of the panel.
        return texto("map_geocode_result_location_name") + "|" + texto("map_geocode_result_location_info");
    }

    private String texto(String id) {
        return ((TextView) AppDriver.find(sessao.app.current(), id)).getText().toString();
    }

    private Point centro() {
        MapView mapView = ((MapActivity) sessao.app.current()).getCurrentMapView();
        return mapView.getVisibleArea().getExtent().getCenter();
    }

    private JSONObject pontoPedido() throws Exception {
        // The requested point travels as JSON text in an intent extra, and each call parses it
        // again.
        return new JSONObject(sessao.app.current().getIntent().getStringExtra(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT));
    }

    @Test
    public void oLinkCompartilhadoAbreDepoisDoLoginOMapaBaixadoNoPonto() throws Exception {
        sessao = new Sessao();
        MapaBaixado.criar("101", "Fazenda Modelo");
        semGps();

        // entrar logs in and waits for MapActivity, so the link must survive the login step.
        sessao.entrar(new Intent(Intent.ACTION_VIEW, Uri.parse(linkCompartilhado())), MapActivity.class);

        assertEquals("MAP_MODE_GOOGLE_MAPS", sessao.app.current().getIntent().getStringExtra(MapActivity.PARAM_MAP_MODE));
        assertEquals("Sede da fazenda|Compartilhado por Maria", painel());
        assertEquals(MapaBaixado.X + 100, centro().getX(), 0.01);
        assertEquals(MapaBaixado.Y + 200, centro().getY(), 0.01);
        assertEquals(10000, ((MapActivity) sessao.app.current()).getCurrentMapView().getMapScale(), 0.01);
    }

    @Test
    public void umLinkGeoComDoisMapasPerguntaEmQualAbrir() throws Exception {
        sessao = new Sessao();
        MapaBaixado.criar("101", "Fazenda Modelo");
        MapaBaixado.criar("102", "Fazenda Sul");
        semGps();

        // In a geo: URI the latitude comes first, so -22.9 becomes y and -47.06 becomes x, and
        // z=15 becomes zoom 15 in the requested point.
        sessao.entrar(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-22.9,-47.06?z=15")), br.evvotec.gisagri.GISagriMobileActivity.class);
        Dialog abrirCom = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.textoDoDialogo().startsWith("Abrir com\nSelecione o mapa para abrir o local compartilhado.\n"));
        RecyclerView mapas = abrirCom.findViewById(br.evvotec.gisagri.R.id.dlg_open_with_map_list);
        // Both downloaded maps are listed. The loop finds the second map by its text, not by its
        // row position.
        assertEquals(2, mapas.getChildCount());
        for (int i = 0; i < 2; i++)
            if (AppDriver.textos(mapas.getChildAt(i)).contains("Fazenda Sul")) mapas.getChildAt(i).performClick();
        sessao.esperar(MapActivity.class);

        // The chosen map reaches MapActivity in PARAM_MAP.
        assertEquals("102", ((GISagriMap) sessao.app.current().getIntent().getSerializableExtra(MapActivity.PARAM_MAP)).getId());
        assertEquals(-47.06, pontoPedido().getDouble("x"), 1e-9);
        assertEquals(-22.9, pontoPedido().getDouble("y"), 1e-9);
        assertEquals(15, pontoPedido().getInt("zoom"));
        // The geo: URI carries no text or owner, so the panel shows fixed labels.
        assertEquals("Local indefinido|Local aproximado", painel());
    }

    @Test
    public void oLinkCompartilhadoAbertoDiretoVaiAoPrimeiroMapa() throws Exception {
        sessao = new Sessao();
        MapaBaixado.criar("101", "Fazenda Modelo");

        // Starting GISagriShareActivity directly skips login. With one map downloaded, it opens
        // that map without a choice dialog.
        sessao.app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(linkCompartilhado()))
                .setClass(RuntimeEnvironment.getApplication(), GISagriShareActivity.class));
        sessao.esperar(MapActivity.class);

        assertEquals("Sede da fazenda|Compartilhado por Maria", painel());
        assertEquals(MapaBaixado.X + 100, centro().getX(), 0.01);
    }

    @Test
    public void outroAppPedeUmPontoDoGoogleMapsEReceberOkAoFecharOMapa() throws Exception {
        sessao = new Sessao();
        MapaBaixado.criar("101", "Fazenda Modelo");

        // In q=loc:-22.9,-47.06 the latitude also comes first, so x is -47.06 and y is -22.9.
        AplicacaoLink link = AplicacaoLink.chamar(sessao.app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=loc:-22.9,-47.06&z=12")));
        sessao.esperar(MapActivity.class);
        assertEquals(-47.06, pontoPedido().getDouble("x"), 1e-9);
        assertEquals(-22.9, pontoPedido().getDouble("y"), 1e-9);

        // Two backs and a SIM answer to the confirmation close the map; the calling activity must
        // then be finishing with RESULT_OK.
        sessao.app.act("back");
        sessao.app.act("back");
        sessao.responder(Sessao.SIM);
        sessao.app.settle();

        assertTrue(link.chamada.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(link.chamada).getResultCode());
    }
}
