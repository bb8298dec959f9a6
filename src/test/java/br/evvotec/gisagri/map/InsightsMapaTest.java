/*
 * Checks the insights over the map. setUp writes an insights database with two insights and their
 * types, a point for each, and one event with its drawing. It then points the PathInsights
 * preference at that file and opens the map's insights entry. tocarNoPonto selects an insight's
 * tab and taps a field's centre; an event point fills the bottom sheet, and a cube point starts
 * the cube record screen. Point 100 is tied to "Pragas" through GIS_INSIGHT_OCORRENCIA, and point
 * 200 is listed in GIS_INSIGHT_OCORRENCIA_2.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTesteRede.LADO;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.InsightCuboDetailActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** C13: insights over the map: a tab draws its points, a tapped point shows its event or opens its cube record. */
@RunWith(RobolectricTestRunner.class)
public class InsightsMapaTest {
    private AppDriver app;
    private MapActivity tela;

    /**
     * The insights database as the insights download leaves it (PathInsights): "Pragas" (events) with an
     * event in field 11, and "Produção" (cube 7) with field 12's record.
     */
    @Before
    public void setUp() throws Exception {
        MapaDeTesteRede.preparar("http://127.0.0.1:1/");
        File arquivo = new File(MapaDeTesteRede.pastaDeTrabalho(), "insights/insights.db");
        arquivo.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        db.execSQL("CREATE TABLE GIS_TIPO_INSIGHT (CD_TIPO_INSIGHT INTEGER, DCR_TIPO_INSIGHT TEXT, ABREV_TIPO_INSIGHT TEXT)");
        // In the tests, the type 1 insight's point shows an event and the type 2 insight's point
        // opens a cube record.
        db.execSQL("INSERT INTO GIS_TIPO_INSIGHT VALUES (1, 'Eventos', 'EVENTO'), (2, 'Cubos', 'CUBO')");
        db.execSQL("CREATE TABLE GIS_INSIGHT (CD_INSIGHT INTEGER, DCR_INSIGHT TEXT, CD_TIPO_INSIGHT INTEGER, CD_ORIGEM INTEGER,"
                + " DCR_ICONE TEXT, EST_REG TEXT)");
        // For the cube insight, CD_ORIGEM is the cube code 7, later sent as PARAM_CD_RELATORIO.
        db.execSQL("INSERT INTO GIS_INSIGHT VALUES (1, 'Pragas', 1, 0, '', 'A'), (2, 'Produção', 2, 7, '', 'A')");
        db.execSQL("CREATE TABLE GIS_INSIGHT_ITEM (CD_INSIGHT_ITEM INTEGER, CEN_X REAL, CEN_Y REAL, CD_ITEM INTEGER)");
        db.execSQL("CREATE TABLE GIS_INSIGHT_OCORRENCIA (CD_INSIGHT_ITEM INTEGER, CD_INSIGHT INTEGER)");
        db.execSQL("CREATE TABLE GIS_INSIGHT_OCORRENCIA_2 (CD_INSIGHT_ITEM INTEGER)");
        // The field centres are given in the same metres as the taps; graus turns them into the X
        // and Y stored on the items.
        double[] talhao11 = MapaDeTesteRede.graus(LADO / 2, LADO / 2), talhao12 = MapaDeTesteRede.graus(1.5 * LADO, LADO / 2);
        // CD_ITEM depends on the type: 500 is item 100's event code, and 12 is item 200's field
        // code, later sent as PARAM_CD_CAMPO_IDENTIFICADOR.
        db.execSQL("INSERT INTO GIS_INSIGHT_ITEM VALUES (100, ?, ?, 500), (200, ?, ?, 12)",
                new Object[]{talhao11[0], talhao11[1], talhao12[0], talhao12[1]});
        db.execSQL("INSERT INTO GIS_INSIGHT_OCORRENCIA VALUES (100, 1)");
        db.execSQL("INSERT INTO GIS_INSIGHT_OCORRENCIA_2 VALUES (200)");
        db.execSQL("CREATE TABLE CFG_EVENTO (CD_EVENTO INTEGER, DCR_EVENTO TEXT, CD_REGIAO INTEGER, CD_PROJETO INTEGER,"
                + " CD_TIPO_EVENTO INTEGER, CD_USUARIO INTEGER, DCR_USUARIO TEXT, DATA_INI_EVENTO TEXT, CD_DESENHO INTEGER)");
        db.execSQL("INSERT INTO CFG_EVENTO VALUES (500, 'Lagarta na borda', 0, 0, 0, 7, 'Ana', '2024-03-01', 50)");
        db.execSQL("CREATE TABLE GIS_DESENHO (CD_DESENHO INTEGER, ABREV_DESENHO TEXT, TIP_GEOMETRIA TEXT, DCR_PROJECAO INTEGER)");
        // Drawing 50's ABREV_DESENHO is the title the event sheet shows, and its one coordinate is
        // field 11's centre.
        db.execSQL("INSERT INTO GIS_DESENHO VALUES (50, 'Foco de lagarta', 'PTO', 4326)");
        db.execSQL("CREATE TABLE GIS_COORDENADAS (CD_DESENHO INTEGER, VLR_X REAL, VLR_Y REAL, NUM_COORDENADA INTEGER)");
        db.execSQL("INSERT INTO GIS_COORDENADAS VALUES (50, ?, ?, 0)", new Object[]{talhao11[0], talhao11[1]});
        db.close();
        // Set before the map opens, so the insights entry reads this file.
        PreferenceManager.getInstance().setEnvironmentPreference("PathInsights", arquivo.getPath());
        app = MapaDeTesteRede.abrir(MapaDeTesteRede.mapa());
        tela = (MapActivity) app.current();
        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_insights, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The insight's tab, then a tap on its point in the field dx metres along. */
    private void tocarNoPonto(String insight, double dx) {
        TabLayout abas = (TabLayout) AppDriver.find(tela, "tab_insights");
        for (int i = 0; i < abas.getTabCount(); i++) {
            // Tabs are matched by their text; contentEquals compares it with the CharSequence that
            // getText returns.
            if (insight.contentEquals(abas.getTabAt(i).getText())) abas.getTabAt(i).select();
        }
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(dx, LADO / 2));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oPontoDeUmEventoMostraOEventoNaFolhaDeBaixo() {
        // The search card is shown before any point is tapped.
        assertEquals(View.VISIBLE, AppDriver.find(tela, "tab_cardbox_map_search").getVisibility());

        tocarNoPonto("Pragas", LADO / 2);

        assertEquals(View.VISIBLE, AppDriver.find(tela, "insight_result_bottom_sheet").getVisibility());
        assertEquals("Foco de lagarta", texto("detail_evt_txt_nm"));
        assertEquals("Lagarta na borda", texto("detail_evt_txt_dsc"));
        assertEquals("Ana", texto("detail_evt_txt_user"));
    }

    @Test
    public void oPontoDeUmCuboAbreORegistroDoCubo() {
        tocarNoPonto("Produção", 1.5 * LADO);

        // The cube point starts InsightCuboDetailActivity instead of filling the sheet, passing
        // the cube code and the tapped field's code.
        Intent aberta = Shadows.shadowOf(tela).getNextStartedActivity();
        assertEquals(InsightCuboDetailActivity.class.getName(), aberta.getComponent().getClassName());
        assertEquals(7, aberta.getIntExtra(InsightCuboDetailActivity.PARAM_CD_RELATORIO, 0));
        assertEquals("12", aberta.getStringExtra(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR));
    }

    @Test
    public void oMenuDePanoramasEscolheAsAbas() {
        app.act("click:img_insight_menu");
        ViewGroup lista = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_insight_menu_list);
        // Toggles the first entry's check; the positive button below applies the choice.
        lista.getChildAt(0).findViewById(R.id.insight_menu_check).performClick();
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        TabLayout abas = (TabLayout) AppDriver.find(tela, "tab_insights");
        // Two tabs remain after the toggle, with the cube insight second.
        assertEquals(2, abas.getTabCount());
        assertEquals("Produção", abas.getTabAt(1).getText().toString());
    }

    /** An insight whose type is not in the type table is kept, and the insights read after it still get their tabs. */
    @Test
    public void umInsightDeTipoDesconhecidoNaoEscondeOsOutros() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(MapaDeTesteRede.pastaDeTrabalho(), "insights/insights.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // rowid 0 puts the unknown-type insight ahead of rows 1 and 2, so it is read first; type 9
        // is in no row of GIS_TIPO_INSIGHT.
        db.execSQL("INSERT INTO GIS_INSIGHT (rowid, CD_INSIGHT, DCR_INSIGHT, CD_TIPO_INSIGHT, CD_ORIGEM, DCR_ICONE, EST_REG)"
                + " VALUES (0, 3, 'Armadilhas', 9, 0, '', 'A')");
        db.close();
        // The map is opened again so the insights are read from the changed file.
        app = MapaDeTesteRede.abrir(MapaDeTesteRede.mapa());
        tela = (MapActivity) app.current();
        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_insights, 0);
        ShadowLooper.idleMainLooper();

        TabLayout abas = (TabLayout) AppDriver.find(tela, "tab_insights");
        // Four tabs: the unknown insight keeps one, and Pragas and Produção still follow at 2 and
        // 3.
        assertEquals(4, abas.getTabCount());
        assertEquals("Pragas", abas.getTabAt(2).getText().toString());
        assertEquals("Produção", abas.getTabAt(3).getText().toString());
    }

    private String texto(String id) {
        return ((TextView) AppDriver.find(tela, id)).getText().toString();
    }
}
