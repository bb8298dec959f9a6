/*
 * Exercises the GISagriLink entry point that another app launches for a result:
 * AplicacaoLink.chamar starts the call with a JSON parameter built by AplicacaoLink.parametro, and
 * resposta reads the JSON the calling activity returns. Each test gets a fresh Sessao in setUp
 * that is stopped in tearDown, and keeps its latest call in link for resposta to read. Error cases
 * check the answer straight after the call; the map cases go through abrir, which marks the
 * application as synced, waits for MapActivity in external map mode, and then check layers,
 * labels, camera, dialogs and toasts before confirming or closing to read the answer.
 */
package br.evvotec.gisagri.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.map.MapaDeTeste;
import br.evvotec.gisagri.sync.Sessao;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** D2 the GISagriLink API: another app calls for a result with its JSON parameter and gets a JSON answer. */
@RunWith(RobolectricTestRunner.class)
public class GISagriLinkTest {
    /**
     * Fresh for each test; its app driver runs every call and is stopped in tearDown.
     */
    private Sessao sessao;
    /**
     * The latest call; resposta always reads this one, so each test reassigns it before asking for
     * an answer.
     */
    private AplicacaoLink link;

    @Before
    public void setUp() throws Exception {
        sessao = new Sessao();
    }

    @After
    public void tearDown() {
        sessao.parar();
    }

    /**
     * Requires the calling activity to be finishing with RESULT_OK, including the error answers,
     * so errors are told apart only by the JSON. Returns null when no result intent was set, and
     * otherwise the string extra under the given key.
     */
    private String resposta(String extra) {
        assertTrue(link.chamada.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(link.chamada).getResultCode());
        Intent dados = Shadows.shadowOf(link.chamada).getResultIntent();
        return dados == null ? null : dados.getStringExtra(extra);
    }

    @Test
    public void semParametrosOuSemUmObrigatorioAChamadaVoltaComErro() {
        link = AplicacaoLink.chamar(sessao.app, new Intent(Intent.ACTION_SEND).putExtra("outro", "x"));
        // Invalid-parameter errors are read from the "RETURN" extra, while the other answers in
        // these tests come under Intent.EXTRA_TEXT.
        assertEquals("{\"success\":false,\"status\":\"ERROR\",\"value\":\"Parâmetros inválidos.\"}", resposta("RETURN"));

        // Removing the client_key field from an otherwise valid parameter makes the error value
        // name the missing key.
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro("VIEW", "").replace("\"client_key\": \"CLI-1\", ", ""));
        assertEquals("{\"success\":false,\"status\":\"ERROR\",\"value\":\"client_key\"}", resposta("RETURN"));
    }

    @Test
    public void umaAcaoDesconhecidaVoltaComErro() {
        // An action outside those the link handles gives an error whose value is "action".
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro("EDIT", ""));
        sessao.app.settle();
        assertEquals("{\"success\":false,\"status\":\"ERROR\",\"value\":\"action\"}", resposta("RETURN"));
    }

    @Test
    public void sincronizarEntraComOUsuarioDaChamadaEOServidorDeLicencasMudoDaClienteInvalido() {
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro("SYNC", ""));
        sessao.app.settle();

        assertEquals("{\"success\":false,\"status\":\"ERROR\",\"value\":\"Cliente inválido.\"}", resposta(Intent.EXTRA_TEXT));
        // The call's user is recorded as the last user even though the license server refused the
        // client.
        assertEquals("joao", PreferenceManager.getInstance().getLastUser());

        // VIEW of an application never synced goes through the same refused sync, then the map
        // screen opens without a map: only its error dialog shows, also after its background tasks;
        // the partner app gets the refused sync's answer once the user leaves the map
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro("VIEW", ""));
        sessao.esperar(MapActivity.class);
        sessao.app.settle();
        // Waits up to ten seconds for app threads, then settles again so results they posted to
        // the main thread are applied before the dialog check.
        AppDriver.awaitAppThreads(System.currentTimeMillis() + 10000);
        sessao.app.settle();
        assertTrue(AppDriver.textoDoDialogo(), AppDriver.textoDoDialogo().contains("Mapa não encontrado."));
        // Closes the error dialog; going back then raises one more dialog, which is also answered
        // with its positive button before the answer is read.
        sessao.responder(DialogInterface.BUTTON_POSITIVE);
        sessao.app.act("back");
        sessao.responder(DialogInterface.BUTTON_POSITIVE);
        sessao.app.settle();
        assertEquals("{\"success\":false,\"status\":\"ERROR\",\"value\":\"Cliente inválido.\"}", resposta(Intent.EXTRA_TEXT));
    }

    @Test
    public void umaSenhaRecusadaNaoFicaComoUltimoUsuario() {
        // Replacing the encoded password in the parameter makes the login fail, and the last user
        // must stay empty.
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro("SYNC", "").replace("c2VuaGEx", "ZXJyYWRh")); // "errada"
        sessao.app.settle();
        assertEquals("", PreferenceManager.getInstance().getLastUser());
    }

    private MapActivity abrir(String acao, String extras) throws Exception {
        // Marks the application as synced first, so the call goes straight to the map instead of
        // through the refused sync seen above.
        AplicacaoLink.sincronizada();
        link = AplicacaoLink.chamar(sessao.app, AplicacaoLink.parametro(acao, extras));
        MapActivity mapa = (MapActivity) sessao.esperar(MapActivity.class);
        sessao.app.settle();
        // Every map case starts from this external mode; a different mode means the call did not
        // open the link's map.
        assertEquals("MAP_MODE_EXTERNAL", mapa.getIntent().getStringExtra(MapActivity.PARAM_MAP_MODE));
        return mapa;
    }

    @Test
    public void verAbreOMapaDaAplicacaoComAsCamadasPedidasEFecharVoltaSemDados() throws Exception {
        MapActivity mapa = abrir("VIEW", ", \"primary_layer\": {\"visible\": \"S\"}, \"additional_layer\": {\"visible\": \"N\"}");

        assertTrue(AppDriver.textos(AppDriver.find(mapa, "external_map_toolbar")).startsWith("Escolha o talhão\n"));
        List<String> camadas = new ArrayList<>();
        for (Layer camada : mapa.getCurrentMapView().getMap().getOperationalLayers())
            camadas.add(camada.getName() + (camada.isVisible() ? "" : " (oculta)"));
        // Going by this assertion, the primary layer is TALHOES and the additional one ESTRADAS,
        // each shown or hidden by its visible flag.
        assertTrue(camadas.toString(), camadas.containsAll(List.of("TALHOES", "ESTRADAS (oculta)")));

        Shadows.shadowOf(mapa).clickMenuItem(br.evvotec.gisagri.R.id.action_external_map_close);
        sessao.app.settle();
        // Closing the map still returns RESULT_OK, checked in resposta, but with no text in the
        // answer.
        assertEquals(null, resposta(Intent.EXTRA_TEXT));
    }

    @Test
    public void verAbertoComOMapaAindaDesenhandoNaoFicaNoCarregando() throws Exception {
        abrir("VIEW", ", \"primary_layer\": {\"visible\": \"S\"}, \"additional_layer\": {\"visible\": \"N\"}");

        // Every dialog shown so far must be closed by now; a failure prints the open dialog's
        // text.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(AppDriver.textos(d.getWindow().getDecorView()), d.isShowing());
    }

    @Test
    public void selecionarMostraOTalhaoPedidoEDevolveOValorConfirmado() throws Exception {
        MapActivity mapa = abrir("SELECT", ", \"primary_layer\": {\"visible\": \"S\", \"where_clause\": \"1 = 1\","
                + " \"cdParcelaSelecionada\": \"CODIGO = 'T-02'\"}, \"additional_layer\": {\"visible\": \"S\"},"
                + " \"select_option\": {\"return_field\": \"CODIGO\", \"label\": \"Talhão {CODIGO}\"}");
        sessao.app.settle();

        Point centro = mapa.getCurrentMapView().getVisibleArea().getExtent().getCenter();
        // The camera centres on parcel T-02, at X + 300 and Y + 100 in map units, within 0.01.
        assertEquals(AplicacaoLink.X + 300, centro.getX(), 0.01);
        assertEquals(AplicacaoLink.Y + 100, centro.getY(), 0.01);
        // The label template takes the return field, so "Talhão {CODIGO}" becomes "Talhão T-02".
        assertEquals("Talhão T-02", ((TextView) AppDriver.find(mapa, "bs_gisagri_link_tit")).getText().toString());

        AppDriver.find(mapa, "bs_gisagri_link_action").performClick();
        sessao.app.settle();
        // The confirmed value comes back as a one-item array of the return field.
        assertEquals("{\"success\":true,\"status\":\"OK\",\"value\":[\"T-02\"]}", resposta(Intent.EXTRA_TEXT));
    }

    @Test
    public void tocarUmTalhaoSemValorNoCampoDeRetornoMostraEDevolveNulo() throws Exception {
        MapActivity mapa = abrir("SELECT", ", \"primary_layer\": {\"visible\": \"S\"}, \"additional_layer\": {\"visible\": \"S\"},"
                + " \"select_option\": {\"return_field\": \"CODIGO\"}");
        File gdb = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "link/APP1/app1.geodatabase");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gdb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Clears the return field of the parcel with OBJECTID 1 straight in the geodatabase file,
        // before the tap reaches it.
        db.execSQL("UPDATE TALHOES SET CODIGO = NULL WHERE OBJECTID = 1");
        db.close();

        // A tap at X + 100, Y + 100 in Web Mercator, which by the assertions lands on the parcel
        // just cleared.
        MapaDeTeste.toque(mapa.getCurrentMapView(), new Point(AplicacaoLink.X + 100, AplicacaoLink.Y + 100, SpatialReference.create(3857)), false);
        sessao.app.settle();
        assertEquals(View.VISIBLE, AppDriver.find(mapa, "gisagri_link_select_result").getVisibility());
        // With no label template and a null value, the title shows an empty string.
        assertEquals("", ((TextView) AppDriver.find(mapa, "bs_gisagri_link_tit")).getText().toString());

        AppDriver.find(mapa, "bs_gisagri_link_action").performClick();
        sessao.app.settle();
        assertEquals("{\"success\":true,\"status\":\"OK\",\"value\":[null]}", resposta(Intent.EXTRA_TEXT));
    }

    @Test
    public void selecionarComValidacaoEspacialEscondeAConfirmacaoEMantemOGps() throws Exception {
        MapActivity mapa = abrir("SELECT", ", \"primary_layer\": {\"visible\": \"S\"}, \"additional_layer\": {\"visible\": \"S\"},"
                + " \"select_option\": {\"return_field\": \"CODIGO\", \"spatial_validation\": \"S\", \"spatial_validation_tolerance\": 10}");

        // With spatial validation the confirm button starts hidden.
        assertEquals(View.GONE, AppDriver.find(mapa, "bs_gisagri_link_action").getVisibility());
        AppDriver.find(mapa, "external_map_gps").performClick();
        // The GPS button cannot turn GPS off while validation needs the location; it shows a toast
        // and the screen stays.
        assertEquals("Não é possível desativar o GPS durante esta operação.", ShadowToast.getTextOfLatestToast());
    }

    /** SELECT of parcel T-02, the confirmation allowed only near the device's location. */
    private static final String T02_COM_VALIDACAO = ", \"primary_layer\": {\"visible\": \"S\", \"where_clause\": \"1 = 1\", \"cdParcelaSelecionada\": \"CODIGO = 'T-02'\"},"
            + " \"additional_layer\": {\"visible\": \"S\"}, \"select_option\": {\"return_field\": \"CODIGO\", \"spatial_validation\": \"S\", \"spatial_validation_tolerance\": 10}";

    @Test
    public void comValidacaoEspacialOTalhaoPedidoAntesDaLocalizacaoAbreSemConfirmacao() throws Exception {
        MapActivity mapa = abrir("SELECT", T02_COM_VALIDACAO);
        sessao.app.settle();

        assertEquals("T-02", ((TextView) AppDriver.find(mapa, "bs_gisagri_link_tit")).getText().toString());
        // T-02 is chosen before any location fix arrives, so its title shows but the confirm
        // button stays hidden.
        assertEquals(View.GONE, AppDriver.find(mapa, "bs_gisagri_link_action").getVisibility());
    }

    @Test
    public void comValidacaoEspacialALocalizacaoNoTalhaoPedidoMantemATela() throws Exception {
        MapActivity mapa = abrir("SELECT", T02_COM_VALIDACAO);
        sessao.app.settle();

        // X + 300 is T-02's centre by the camera check above, so the fix falls inside the
        // requested parcel.
        localizar(mapa, AplicacaoLink.X + 300);
        assertEquals(mapa, sessao.app.current());
        assertEquals("T-02", ((TextView) AppDriver.find(mapa, "bs_gisagri_link_tit")).getText().toString());
    }

    /** A GPS fix at x (Web Mercator) in the row of parcels. */
    private void localizar(MapActivity mapa, double x) {
        // The fix is given in Web Mercator (3857) and projected to WGS 84 (4326), because Location
        // takes longitude and latitude.
        Point local = (Point) GeometryEngine.project(new Point(x, AplicacaoLink.Y + 100, SpatialReference.create(3857)), SpatialReference.create(4326));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(local.getX());
        fix.setLatitude(local.getY());
        // Stamps the fix with the current elapsed-realtime clock so it carries a current time.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf((LocationManager) mapa.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Settles so the screen has handled the simulated fix before the caller checks it.
        sessao.app.settle();
    }

    @Test
    public void comValidacaoEspacialOMapaMostraSoOBufferDaUltimaLocalizacao() throws Exception {
        MapActivity mapa = abrir("SELECT", T02_COM_VALIDACAO);
        localizar(mapa, AplicacaoLink.X + 100);
        // The second fix must replace the first one's drawing rather than add to it.
        localizar(mapa, AplicacaoLink.X + 300);

        List<Geometry> desenhos = new ArrayList<>();
        for (GraphicsOverlay overlay : mapa.getCurrentMapView().getGraphicsOverlays())
            for (Graphic g : overlay.getGraphics()) desenhos.add(g.getGeometry());
        assertEquals(1, desenhos.size());
        Point ultima = (Point) GeometryEngine.project(new Point(AplicacaoLink.X + 300, AplicacaoLink.Y + 100, SpatialReference.create(3857)), SpatialReference.create(4326));
        // Only the x coordinate is compared, in degrees within 1e-6, against the last fix
        // projected the same way.
        assertEquals(ultima.getX(), desenhos.get(0).getExtent().getCenter().getX(), 1e-6);
    }

    @Test
    public void comValidacaoEspacialEACamadaPrincipalSemConfiguracaoALocalizacaoMantemATela() throws Exception {
        MapActivity mapa = abrir("SELECT", ", \"primary_layer\": {\"visible\": \"N\"}, \"additional_layer\": {\"visible\": \"S\"},"
                + " \"select_option\": {\"return_field\": \"CODIGO\", \"spatial_validation\": \"S\", \"spatial_validation_tolerance\": 10}");
        // The primary layer is hidden and has no where clause or parcel; a fix then must not close
        // the screen.
        localizar(mapa, AplicacaoLink.X + 100);
        assertEquals(mapa, sessao.app.current());
    }

    @Test
    public void umToqueCujaIdentificacaoFalhaAvisaEMantemATela() throws Exception {
        // The where clause filters on SAFRA; with it the tap's identification fails, shown by the
        // error toast asserted below.
        MapActivity mapa = abrir("SELECT", ", \"primary_layer\": {\"visible\": \"S\", \"where_clause\": \"SAFRA = '2024'\"},"
                + " \"additional_layer\": {\"visible\": \"S\"}, \"select_option\": {\"return_field\": \"CODIGO\"}");
        MapaDeTeste.toque(mapa.getCurrentMapView(), new Point(AplicacaoLink.X + 100, AplicacaoLink.Y + 100, SpatialReference.create(3857)), false);
        sessao.app.settle();
        assertEquals(mapa, sessao.app.current());
        assertEquals("Erro ao identificar no mapa.", ShadowToast.getTextOfLatestToast());
    }
}
