/*
 * Checks the cube flow from the map. setUp links two cubes to the test map and writes cube 7's
 * data file. escolherCubo opens the CUBE tab, taps a field and picks a cube in the spinner, and
 * the tests then follow the detail, statistics, filter and record screens. Field 12 has two
 * records and field 11 has one, so the counts asserted depend on where the tap lands. Cube 8 gets
 * no data file, and its identifier COD_FAZENDA is the field no map layer has.
 */
package br.evvotec.gisagri.map;

import static br.evvotec.gisagri.map.MapaDeTesteRede.LADO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.evvotec.gisagri.CuboFilterActivity;
import br.evvotec.gisagri.CuboItemDetailActivity;
import br.evvotec.gisagri.CuboStatisticsActivity;
import br.evvotec.gisagri.InsightCuboDetailActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Cubo;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** C7: the cube of a place, from the map's CUBE tab to the detail table, its filter, statistics and a row. */
@RunWith(RobolectricTestRunner.class)
public class CuboMapaTest {
    private AppDriver app;
    private MapActivity mapa;

    /**
     * The map with two cubes, as the cube download leaves them: production per field and harvest, and
     * costs per farm (a field no layer of the map has).
     */
    @Before
    public void setUp() throws Exception {
        MapaDeTesteRede.preparar("http://127.0.0.1:1/");
        app = MapaDeTesteRede.abrir(MapaDeTesteRede.mapa());
        mapa = (MapActivity) app.current();
        cubo(7, "Produção por talhão", "COD_TALHAO");
        cubo(8, "Custos da fazenda", "COD_FAZENDA");
        // The folder and file name follow the "cubo" + cd storage name given to
        // insertUpdateCuboInfo, so cube 7's records are read from here; the table is PRODUCAO, the
        // name passed to each Cubo.
        File arquivo = new File(MapaDeTesteRede.pastaDeTrabalho(), "cubo7/cubo7.db");
        arquivo.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        db.execSQL("CREATE TABLE PRODUCAO (COD_TALHAO TEXT, SAFRA TEXT, PRODUTIVIDADE TEXT)");
        // Field 11 appears once and field 12 twice (2022 with 50, 2023 with 62); the counts, the
        // 50.0 statistic and the 62 asserted below all come from these rows.
        db.execSQL("INSERT INTO PRODUCAO VALUES ('11', '2023', '40'), ('12', '2022', '50'), ('12', '2023', '62')");
        db.close();
    }

    /**
     * Registers cube cd the way the download would: the cube row, its link to the test map, its
     * info with the identifier field and storage name, and three columns in order 1 to 3, with
     * only SAFRA flagged "F".
     */
    private static void cubo(int cd, String nome, String campoIdentificador) {
        Database.TABLE_GIS_CUBO.insertGisCubo(new Cubo(cd, 1, nome, "PRODUCAO"));
        Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa(MapaDeTesteRede.CD_MAPA, cd);
        Database.TABLE_CUBO_INFO.insertUpdateCuboInfo(cd, "", campoIdentificador, 1, "cubo" + cd);
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(cd, 1, campoIdentificador, "Talhão", "VARCHAR", "D");
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(cd, 2, "SAFRA", "Safra", "VARCHAR", "F");
        Database.TABLE_COLUNA_CUBO.insertUpdateColunaCubo(cd, 3, "PRODUTIVIDADE", "Produtividade", "NUMBER", "D");
    }

    /** CUBE tab, a tap on a field, then the cube picked in the tool's list (a snackbar it shows lasts seconds). */
    private void escolherCubo(double dx, String nome) {
        ((TabLayout) AppDriver.find(mapa, "tab_layout")).getTabAt(1).select();
        app.settle();
        // The height is fixed at LADO / 2, so dx alone picks the field: LADO / 2 lands in field 11
        // and 1.5 * LADO in field 12.
        MapaDeTesteRede.toque(mapa.getCurrentMapView(), MapaDeTesteRede.ponto(dx, LADO / 2));
        Spinner cubos = (Spinner) AppDriver.find(mapa, "cubo_spinner_cubos");
        for (int i = 0; i < cubos.getCount(); i++) {
            // With no matching name, the spinner keeps its current entry.
            if (nome.equals(cubos.getItemAtPosition(i).toString())) cubos.setSelection(i);
        }
        // Idles the main looper without settling, so a snackbar shown by the tool is still there
        // for the caller to find.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oCuboMostraOsRegistrosDoTalhaoTocado() {
        escolherCubo(1.5 * LADO, "Produção por talhão");
        app.settle();

        assertEquals(InsightCuboDetailActivity.class, app.current().getClass());
        assertEquals("COD_TALHAO 12", texto("insight_cubo_txt_value"));
        assertEquals("2 registros", texto("insight_cubo_txt_qtd_regs"));
    }

    @Test
    public void umCuboSemCampoNasCamadasDoMapaAvisa() {
        // No settle follows, because the warning is a snackbar that is checked while it is still
        // shown.
        escolherCubo(LADO / 2, "Custos da fazenda");

        assertEquals(MapActivity.class, app.current().getClass());
        assertNotNull(MapaDeTesteRede.porTexto(mapa.getWindow().getDecorView(),
                mapa.getString(R.string.erro_ly_cubo_invisivel, "COD_FAZENDA")));
    }

    @Test
    public void filtroEstatisticaEDetalheDeUmRegistro() {
        escolherCubo(1.5 * LADO, "Produção por talhão");
        app.settle();

        app.act("click:insight_cubo_statistics");
        assertEquals(CuboStatisticsActivity.class, app.current().getClass());
        assertEquals("50.0", texto("statistics_text_value"));
        app.act("back");

        app.act("click:insight_cubo_filter");
        assertEquals(CuboFilterActivity.class, app.current().getClass());
        // Choosing 2023 and applying leaves only field 12's 2023 record.
        MapaDeTesteRede.porTexto(app.current().getWindow().getDecorView(), "2023").performClick();
        app.act("click:cubo_filter_apply");
        assertEquals("1 registro", texto("insight_cubo_txt_qtd_regs"));

        ((ViewGroup) AppDriver.find(app.current(), "insight_cubo_result_list")).getChildAt(0).performClick();
        app.settle();
        assertEquals(CuboItemDetailActivity.class, app.current().getClass());
        ViewGroup campos = (ViewGroup) AppDriver.find(app.current(), "cubo_item_detail_list");
        // The detail list's second row is Produtividade, holding 62 from the 2023 record the
        // filter left.
        assertEquals("Produtividade", ((TextView) campos.getChildAt(1).findViewById(R.id.cubo_row_field)).getText().toString());
        assertEquals("62", ((TextView) campos.getChildAt(1).findViewById(R.id.cubo_row_value)).getText().toString());
    }

    private String texto(String id) {
        return ((TextView) AppDriver.find(app.current(), id)).getText().toString();
    }
}
