package br.evvotec.gisagri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;

import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** C10: a route on the offline network, from the GPS position to a tapped place, then navigation by GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class RotaMapaTest {
    private AppDriver app;
    private MapActivity tela;

    @Before
    public void setUp() throws Exception {
        MapaDeTesteRede.preparar("http://127.0.0.1:1/");
        // the device plays the app's sounds (the speed alert)
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(500, 0));
        app = MapaDeTesteRede.abrir(MapaDeTesteRede.mapa());
        tela = (MapActivity) app.current();
    }

    /** The network as the network download unpacks it into the work folder: the roads' geodatabase and the schema folder. */
    private static void rede() throws Exception {
        File pasta = new File(MapaDeTesteRede.pastaDeTrabalho(), "network");
        new File(pasta, "Ruas").mkdirs();
        new File(pasta, "Ruas/Ruas_schema").createNewFile();
        MapaDeTesteRede.geodatabase(new File(pasta, "Ruas.geodatabase"), 0, "Ruas", "POLYLINE", "NOME TEXT, MAX_SPEED INTEGER",
                MapaDeTesteRede.estradas());
    }

    /**
     * GPS at the start of Estrada A, route tool from the main button, destination tapped 30 m beside Estrada B,
     * 50 m before its end: the route runs to the tapped place's point on the road, not to the road's end.
     */
    private void rotaAteOLadoDaEstradaB() throws Exception {
        rede();
        MapaDeTesteRede.gps(-100, -100, 0);
        app.act("click:map_action_navigation");
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(530, 250));
        app.settle();
    }

    @Test
    public void rotaDoGpsAoLugarTocadoENavegacaoAteODestino() throws Exception {
        rotaAteOLadoDaEstradaB();
        assertEquals("870 m", texto("route_distance"));
        assertEquals("2", texto("route_time"));

        app.act("click:route_start_navigation");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        assertEquals(tela.getString(R.string.route_txt_route_ini_pos), texto("navigation_orientation_text"));

        MapaDeTesteRede.gps(-100, -100, 5);
        assertEquals("Siga por 550 m", texto("navigation_orientation_text"));
        MapaDeTesteRede.gps(500, -100, 10);
        assertEquals("Siga por 320 m", texto("navigation_orientation_text"));
        assertEquals("20", texto("txvwSpeedLimit"));
        assertEquals("36km/h", texto("txvwCurrentSpeed"));
        assertEquals(View.VISIBLE, AppDriver.find(tela, "lnltPanelSpeedLimitText").getVisibility());
        MapaDeTesteRede.gps(500, 250, 0);
        MapaDeTesteRede.gps(500, 250, 0);
        assertEquals(tela.getString(R.string.route_msg_dst_alcancado), texto("navigation_orientation_text"));
        assertEquals(tela.getString(R.string.route_msg_dst_alcancado), MapaDeTesteRede.textoDoDialogo(R.id.dlg_txt_success));
    }

    @Test
    public void aRotaSaiDaPosicaoQueChegaDepoisDeAbrirAFerramenta() throws Exception {
        rede();
        app.act("click:map_action_navigation");
        MapaDeTesteRede.gps(-100, -100, 0);
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(530, 250));
        app.settle();

        assertEquals("870 m", texto("route_distance"));
    }

    @Test
    public void umaBarreiraNaEstradaDaRotaFechaOCaminho() throws Exception {
        rotaAteOLadoDaEstradaB();

        // a line drawn across Estrada A, then finished: the network has no other way to the destination
        app.act("click:map_route_barrier_line");
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(200, -150));
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(200, -50));
        ((Toolbar) AppDriver.find(tela, "route_toolbar_edition")).getMenu().performIdentifierAction(0, 0);
        app.settle();

        assertEquals("Rota não encontrada.", texto("route_no_route"));
        assertEquals(null, texto("route_distance"));
    }

    @Test
    public void umLugarEscolhidoNoMapaViraODestino() throws Exception {
        rede();
        MapaDeTesteRede.gps(-100, -100, 0);
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(500, 300), 800);

        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_route, 0);
        app.settle();

        assertEquals("910 m", texto("route_distance"));
    }

    @Test
    public void foraDaRotaANavegacaoRecalculaDaPosicaoAtual() throws Exception {
        rotaAteOLadoDaEstradaB();
        app.act("click:route_start_navigation");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        MapaDeTesteRede.gps(-100, -100, 0);

        MapaDeTesteRede.gps(-150, 250, 0);
        app.settle();

        assertEquals(tela.getString(R.string.route_text_recalculating), ShadowToast.getTextOfLatestToast());
        assertEquals("1.2 km", texto("route_distance"));
        assertEquals(tela.getString(R.string.route_txt_route_ini_pos), texto("navigation_orientation_text"));
    }

    @Test
    public void aTelaQueGiraDuranteANavegacaoSegueAberta() throws Exception {
        rotaAteOLadoDaEstradaB();
        app.act("click:route_start_navigation");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        app.settle();

        tela.recreate();
        app.settle();
        tela = (MapActivity) app.current();

        // the map is set up again; recreated without its route, the navigation panel leaves it
        assertNotNull(tela.getCurrentMapView());
        assertEquals(null, texto("navigation_orientation_text"));
    }

    @Test
    public void semARedeAsRotasNaoAbrem() {
        app.act("click:map_action_navigation");

        assertEquals(String.format(tela.getString(R.string.arquivo_nao_encontrado_info), tela.getString(R.string.menu_route)),
                MapaDeTesteRede.textoDoDialogo(R.id.dlg_txt_alert));
    }

    /** The text of the view with that id that is on screen (the route tool and the navigation both have some ids). */
    private String texto(String id) {
        return texto(tela.getWindow().getDecorView(), tela.getResources().getIdentifier(id, "id", tela.getPackageName()));
    }

    private static String texto(View v, int id) {
        if (v.getId() == id && v.isShown()) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texto(((ViewGroup) v).getChildAt(i), id);
            if (t != null) return t;
        }
        return null;
    }
}
