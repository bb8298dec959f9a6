/*
 * Drives the map's edit tool against a small replica. setUp registers group 5 and its feature
 * class, writes a PLANTIO replica with two squares and opens the edit entry. desenharNovo, tocar
 * and acao press buttons and tap map points, and consulta reads the replica file back to see what
 * the tool wrote. Feature 1 ("Antigo") is the square tapped at (50, 50), and feature 2 ("Vizinho")
 * lies below it. Each test checks the PLANTIO rows and the GDB_Edits log, which holds a feature id
 * and an operation per edited feature.
 */
package br.evvotec.gisagri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.fragments.tools.EditTool.EditActions;
import br.evvotec.gisagri.models.FeatureEdicao;
import br.evvotec.gisagri.models.GrupoEdicao;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** C11: editing features of a downloaded edit group's replica, from the map's edit entry. */
@RunWith(RobolectricTestRunner.class)
public class EdicaoMapaTest {
    private AppDriver app;
    private MapActivity tela;
    private File replica;

    /** An edit group downloaded as the editable layers' download leaves it: the group, its class and its replica. */
    @Before
    public void setUp() throws Exception {
        MapaDeTesteRede.preparar("http://127.0.0.1:1/");
        app = MapaDeTesteRede.abrir(MapaDeTesteRede.mapa());
        tela = (MapActivity) app.current();
        // The group's name, Plantio, is the key that saveEditableGeodatabasePath uses below to
        // point at the replica file.
        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(new GrupoEdicao(5, 1, "Plantio", "http://127.0.0.1:1/FeatureServer/5"));
        Database.TABLE_GIS_FTR_EDIT_RUNTIME.insertUpdateFeatureEdt(new FeatureEdicao().setCdGrpEdit(5).setNmFClass("SDE.PLANTIO"));
        // The two features get OBJECTIDs 1 and 2, so a feature drawn later becomes 3.
        replica = MapaDeTesteRede.geodatabase(new File(MapaDeTesteRede.pastaDeTrabalho(), "Geodatabases/Plantio.geodatabase"), 0,
                "PLANTIO", "POLYGON", "NOME TEXT, SAFRA INTEGER", new Object[]{"Antigo", 2022, MapaDeTesteRede.quadrado(0, 0, 100)},
                new Object[]{"Vizinho", 2022, MapaDeTesteRede.quadrado(0, -200, 100)});
        PreferenceManager.getInstance().saveEditableGeodatabasePath("Plantio", replica.getPath());
        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_edit, 0);
        app.settle();
    }

    /** New feature button, then the group's layer picked in the features dialog, then the vertices tapped. */
    private void desenharNovo(double... d) {
        app.act("click:map_edit_new_feature");
        // The features dialog is found by the tag it is shown under; the first entry in its legend
        // list is the group's only layer.
        DialogFragment feicoes = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
        ((ViewGroup) feicoes.getView().findViewById(R.id.feature_edit_pager_legend_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Takes pairs of (dx, dy), so an odd count makes d[i + 1] run past the end. For example,
        // (220, 20, 280, 20, 250, 80) taps three vertices clear of both squares.
        for (int i = 0; i < d.length; i += 2) tocar(d[i], d[i + 1]);
    }

    private void tocar(double dx, double dy) {
        MapaDeTesteRede.toque(tela.getCurrentMapView(), MapaDeTesteRede.ponto(dx, dy));
    }

    /**
     * Menu items are found by the EditActions ordinal, so the order of the enum decides which
     * action runs.
     */
    private void acao(EditActions acao) {
        ((Toolbar) AppDriver.find(tela, "edit_actions")).getMenu().performIdentifierAction(acao.ordinal(), 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the replica read-only on each call, so it sees whatever the tool has saved so far.
     * Each row becomes its columns joined by spaces and ended by ';': rows (1, update) and (2,
     * delete) give "1 update;2 delete;", and no rows give "".
     */
    private String consulta(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(replica.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : " ").append(c.getString(i));
                s.append(';');
            }
        }
        db.close();
        return s.toString();
    }

    @Test
    public void novaFeicaoComAtributosVaiParaAReplica() {
        desenharNovo(220, 20, 280, 20, 250, 80);
        acao(EditActions.MENU_ATTR);
        // The dialog lists the fields in order: child 0 is NOME and child 1 is SAFRA.
        ViewGroup atributos = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_list_edt_attrs);
        ((TextView) atributos.getChildAt(0).findViewById(R.id.field_value_txt)).setText("Novo");
        ((TextView) atributos.getChildAt(1).findViewById(R.id.field_value_txt)).setText("2024");
        // Confirms the attributes, which reach the replica only with the save below.
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        app.act("click:map_edit_save_edit");

        assertEquals(tela.getString(R.string.edit_ftr_txt_msg_success), MapaDeTesteRede.textoDoDialogo(R.id.dlg_txt_success));
        assertEquals("Novo 2024;", consulta("SELECT NOME, SAFRA FROM PLANTIO WHERE OBJECTID = 3"));
        // The shape is stored as JSON, and a polygon's JSON has "rings".
        assertTrue(consulta("SELECT SHAPE FROM PLANTIO WHERE OBJECTID = 3").contains("rings"));
        // Only the add of feature 3 is logged; the features written in setUp are not.
        assertEquals("3 add;", consulta("SELECT FeatureId, Operation FROM GDB_Edits"));
    }

    @Test
    public void geometriaEditadaEFeicaoExcluida() {
        // the tap that picks the field is not a vertex; the next one is, after the field's last corner
        tocar(50, 50);
        // dy = -60 puts the new vertex 60 below the field's lower edge, which lies at Y0.
        tocar(50, -60);
        app.act("click:map_edit_save_edit");
        // consulta ends the single row with ';', which is removed so the text parses as geometry
        // JSON.
        Geometry editada = Geometry.fromJson(consulta("SELECT SHAPE FROM PLANTIO WHERE OBJECTID = 1").replace(";", ""));
        assertEquals(MapaDeTesteRede.Y0 - 60, editada.getExtent().getYMin(), 0.01);
        // The square's 100 × 100 = 10000, plus the triangle the vertex adds with base 100 and
        // height 60, which is 3000: 13000 in all.
        assertEquals(100 * 100 + 100 * 60 / 2, GeometryEngine.area(editada), 0.1);
        assertEquals("1 update;", consulta("SELECT FeatureId, Operation FROM GDB_Edits"));

        // the neighbour, tapped within reach of the edited field, is the one deleted
        tocar(50, -110);
        acao(EditActions.MENU_DELETE);
        // Yes on the confirmation deletes the feature picked by the last tap.
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        assertEquals("1;", consulta("SELECT OBJECTID FROM PLANTIO"));
        // The log keeps feature 1's update and appends feature 2's delete.
        assertEquals("1 update;2 delete;", consulta("SELECT FeatureId, Operation FROM GDB_Edits"));
    }

    @Test
    public void aVerificacaoApontaASobreposicaoComOutraFeicao() {
        // a vertex added below the old field reaches into its neighbour
        tocar(50, 50);
        tocar(50, -150);

        acao(EditActions.MENU_CHECK);

        View verificacao = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The geometry and extent checks pass; only the intersection check fails, on the overlap
        // with feature 2.
        assertEquals(View.VISIBLE, verificacao.findViewById(R.id.edit_geometry_check_img_success).getVisibility());
        assertEquals(View.VISIBLE, verificacao.findViewById(R.id.edit_extent_check_img_success).getVisibility());
        assertEquals(View.VISIBLE, verificacao.findViewById(R.id.edit_intersect_check_img_error).getVisibility());
    }

    @Test
    public void intervaloVazioNaColetaAutomaticaNaoFechaOApp() {
        desenharNovo(220, 20, 280, 20, 250, 80);
        acao(EditActions.MENU_GPS_AUTO);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_gps_auto_time_value)).setText("");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        // with no interval the automatic mode is not entered: the edit toolbar stays
        assertEquals(View.VISIBLE, AppDriver.find(tela, "edit_actions").getVisibility());
        // Besides the edit toolbar staying, the automatic collection toolbar stays hidden.
        assertEquals(View.GONE, AppDriver.find(tela, "edit_toolbar_gps_auto").getVisibility());
    }

    @Test
    public void dataEscolhidaNosAtributosEGravadaComoEscolhida() {
        // the group's replica with a date field, opened anew in the edit tool
        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_edit, 0);
        app.settle();
        // geodatabase() rewrites the same replica file with NOME and a DATE field PLANTADO,
        // holding one feature with a stored timestamp that has a time of day.
        replica = MapaDeTesteRede.geodatabase(replica, 0, "PLANTIO", "POLYGON", "NOME TEXT, PLANTADO DATE",
                new Object[]{"Antigo", new GregorianCalendar(2022, Calendar.OCTOBER, 1, 8, 0).getTimeInMillis(), MapaDeTesteRede.quadrado(0, 0, 100)});
        ((NavigationView) AppDriver.find(tela, "nav_view")).getMenu().performIdentifierAction(R.id.nav_edit, 0);
        app.settle();

        tocar(50, 50);
        acao(EditActions.MENU_ATTR);
        ViewGroup atributos = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_list_edt_attrs);
        // Child 1 is PLANTADO, and its date button opens the date picker.
        atributos.getChildAt(1).findViewById(R.id.field_date_btn).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        data.updateDate(2024, Calendar.MARCH, 5);
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        // the time picker that follows opens at 00:00
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        // The third positive button confirms the attributes dialog itself.
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        app.act("click:map_edit_save_edit");

        // GregorianCalendar uses the default time zone, so the expected millis are midnight of the
        // picked day in that zone; the ';' is consulta's row end.
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5, 0, 0).getTimeInMillis() + ";",
                consulta("SELECT PLANTADO FROM PLANTIO WHERE OBJECTID = 1"));
    }
}
