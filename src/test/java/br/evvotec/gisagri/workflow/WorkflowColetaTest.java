/*
 * Tests collecting workflow data on a workflow map under Robolectric, on a screen tall enough to
 * show every tool. abrirColeta builds a CenarioWorkflow in a temporary folder, adds extra process
 * settings to its workflow database and grants camera and location. It then walks from the main
 * screen through the workflow map to the process, ending on MapActivity. Each test acts like a
 * user, tapping map coordinates (tocarMapa), picking tools by label (ferramenta) and editing the
 * form, then checks the graphics on the map (areasNoMapa) or the open editions finalizar leaves in
 * the database, with their geometry, origins and answers. Every test opens through abrirColeta,
 * which creates the scenario that tearDown stops.
 */
package br.evvotec.gisagri.workflow;

import static br.evvotec.gisagri.workflow.CenarioWorkflow.clicarTexto;
import static br.evvotec.gisagri.workflow.CenarioWorkflow.procurarTexto;
import static br.evvotec.gisagri.workflow.CenarioWorkflow.tocarMapa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.WorkflowMapActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometriaOrigem;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.google.android.material.navigation.NavigationView;
import com.vicmikhailau.maskededittext.MaskedEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * C15: workflow data collection on a workflow map, from the user's map list: the Collect tab opens
 * the workflow tool, which draws or edits the request geometry, fills the dynamic form and saves.
 * A tall screen, so that the tool panel shows all its tools.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WorkflowColetaTest {
    /**
     * Holds the scenario's files (server folder, workflow database and map); JUnit removes it
     * after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Created only inside abrirColeta; tearDown stops its server.
     */
    private CenarioWorkflow cenario;

    @After
    public void tearDown() {
        cenario.parar();
    }

    /** My maps → the workflow map → Collect → the process: the workflow tool on the map. */
    private AppDriver abrirColeta(String operacao, String... detalhes) throws Exception {
        // The operation becomes the process's geometry_operation setting: "insert" in the tests
        // that draw a new shape, "update" in those that start by tapping an existing parcel.
        cenario = new CenarioWorkflow(temp.getRoot()).preparar(operacao);
        // more settings of the process, as name, value...
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(PreferenceManager.getWorkflowDbPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Reads details as name, value pairs; a trailing name without a value is skipped
            // because i + 1 must be in range. E.g. ("flag_affected_area", "true") adds one row.
            for (int i = 0; i + 1 < detalhes.length; i += 2) {
                db.execSQL("insert into processDefinitionDetail (idProcessDefinition, propertyName, propertyValue) values (?, ?, ?)",
                        new Object[]{CenarioWorkflow.PROCESSO_ID, detalhes[i], detalhes[i + 1]});
            }
        }
        // Both permissions are granted up front, so no permission prompt interrupts the steps
        // below.
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), GISagriMobileActivity.class));
        // "Talhões" is the map's name from its metadata; clicking it opens WorkflowMapActivity,
        // where the process is then chosen by its name.
        clicarTexto(app, "Talhões");
        assertEquals(WorkflowMapActivity.class, app.current().getClass());
        clicarTexto(app, CenarioWorkflow.PROCESSO_NOME);
        assertEquals(MapActivity.class, app.current().getClass());
        return app;
    }

    private static void ferramenta(AppDriver app, String nome) {
        // Opens the tools menu and clicks the entry showing nome, so nome must match the label on
        // screen.
        app.act("click:workflow_tool_tools");
        clicarTexto(app, nome);
    }

    /** The form's text fields on screen, by the answers they show. */
    private static List<String> campos(AppDriver app) {
        // Only visible MaskedEditText views count, in drawing order, so a field hidden by its JS
        // rule drops out of the list.
        List<String> textos = new ArrayList<>();
        for (View v : CenarioWorkflow.visiveis(app.current().getWindow().getDecorView(), MaskedEditText.class)) {
            textos.add(((MaskedEditText) v).getText().toString());
        }
        return textos;
    }

    /** Finishes the workflow under its proposed name; returns the user's open editions. */
    private static List<WorkflowEdicao> finalizar(AppDriver app) {
        // Finalizar, then Salvar under the proposed name; the wait lasts until the latest dialog
        // shows OK, and only then is the user's OPENED edition list read.
        ferramenta(app, "Finalizar");
        clicarTexto(app, "Salvar");
        CenarioWorkflow.esperar(app, () -> procurarTexto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK") != null);
        clicarTexto(app, "OK");
        return Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(CenarioWorkflow.CD_USUARIO, "OPENED", true);
    }

    private static Map<String, String> respostas(WorkflowItemEdicao item) {
        // Keyed by question id; if an id repeats, the last answer read wins.
        Map<String, String> respostas = new HashMap<>();
        for (WorkflowResposta r : Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta(item.getCdWorkflowItemEdicao())) {
            respostas.put(r.getIdQuestao(), r.getResposta());
        }
        return respostas;
    }

    @Test
    public void aDrawnRequestWithItsFormIsSavedAsADraft() throws Exception {
        // Taps at (10,10), (10,90) and (90,90) draw a right triangle with legs of 80 m, area 80 ×
        // 80 / 2 = 3200 m², inside parcel A (x 0..100).
        AppDriver app = abrirColeta("insert");
        // a triangle inside parcel A, whose attributes the user copies
        tocarMapa(app, 10, 10);
        tocarMapa(app, 10, 90);
        tocarMapa(app, 90, 90);
        // Confirming finds the single parcel under the drawing and offers to copy its attributes;
        // Sim copies parcel A's NOME.
        app.act("click:fragment_workflow_tool_ib_confirm");
        assertNotNull(procurarTexto(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "1 geometrias encontradas. Selecione uma para copiar as propriedades."));
        clicarTexto(app, "Sim");

        ferramenta(app, "Editar atributos");
        // "area" is hidden by its JS rule while "cep" is empty; NOME comes from the parcel
        assertEquals(List.of("", "Talhão A"), campos(app));
        ((MaskedEditText) CenarioWorkflow.visiveis(app.current().getWindow().getDecorView(), MaskedEditText.class).get(0)).setText("12345678");
        // Settling lets the mask and the visibility rule react: 12345678 becomes 12345-678, and
        // "area" appears, empty, between the two fields.
        app.settle();
        assertEquals(List.of("12345-678", "", "Talhão A"), campos(app));
        clicarTexto(app, "Salvar");

        // A single open edition, whose item sits at the Start task.
        List<WorkflowEdicao> abertas = finalizar(app);
        assertEquals(1, abertas.size());
        WorkflowItemEdicao item = abertas.get(0).getWorkflowItemEdicaoList().get(0);
        assertEquals("Start", item.getTaskKey());
        Geometry desenhada = Geometry.fromJson(item.getGeometriaJsonList().get(0).getGeometriaJson(), SpatialReference.create(3857));
        // The saved geometry is the 3200 m² triangle, within 1 m².
        assertEquals(3200, GeometryEngine.area(desenhada), 1);
        // The answers keep the masked CEP and the parcel name copied from A.
        Map<String, String> respostas = respostas(item);
        assertEquals("12345-678", respostas.get("cep"));
        assertEquals("Talhão A", respostas.get("NOME"));

        // the map's workflow entry again: the Drafts tab lists it
        ((NavigationView) AppDriver.find(app.current(), "nav_view")).getMenu().performIdentifierAction(R.id.nav_workflow, 0);
        // After the navigation menu reopens the workflow entry, the Drafts tab must list the new
        // edition by its description.
        app.settle();
        app.act("click:workflow_map_draft");
        assertNotNull(procurarTexto(app.current().getWindow().getDecorView(), abertas.get(0).getDcrWorkflowEdicao()));
    }

    /** The areas of the geometries drawn on the map, largest first. */
    private static List<Double> areasNoMapa(AppDriver app) {
        // Gathers the graphics of every overlay and rounds each area with Math.rint, so they
        // compare to whole values such as 10000.0.
        List<Double> areas = new ArrayList<>();
        for (GraphicsOverlay overlay : ((MapView) AppDriver.find(app.current(), "map_view")).getGraphicsOverlays()) {
            for (Graphic g : overlay.getGraphics()) areas.add(Math.rint(GeometryEngine.area(g.getGeometry())));
        }
        // Sorted largest first, so index 0 and index 1 are stable whatever order the overlays hold
        // them in.
        areas.sort((a, b) -> Double.compare(b, a));
        return areas;
    }

    /** Merges parcel B into the selected parcel; the attributes of the request come from parcel B. */
    private static void unirB(AppDriver app) {
        // Unir: a tap on parcel B's centre (150, 50), confirm and OK merge it; the second tap on
        // B, confirm and Confirmar pick B as the source of the request's attributes.
        ferramenta(app, "Unir");
        tocarMapa(app, 150, 50);
        app.act("click:fragment_workflow_tool_ib_confirm");
        clicarTexto(app, "OK");
        tocarMapa(app, 150, 50);
        app.act("click:fragment_workflow_tool_ib_confirm");
        clicarTexto(app, "Confirmar");
    }

    @Test
    public void parcelsMergedThenSplitAreShownAndSavedAsOneRequest() throws Exception {
        AppDriver app = abrirColeta("update");
        // The tap at (50, 50) selects parcel A, a 100 × 100 square, so the map shows 10000.
        tocarMapa(app, 50, 50);
        assertEquals(List.of(10000.0), areasNoMapa(app));

        unirB(app);
        // A and B merged make one 200 × 100 polygon: 20000.
        assertEquals(List.of(20000.0), areasNoMapa(app));

        // a cut along x = 50
        ferramenta(app, "Dividir");
        // The cut runs from y −20 to y 120 at x = 50, past both edges, splitting 20000 into 150 ×
        // 100 = 15000 and 50 × 100 = 5000.
        tocarMapa(app, 50, -20);
        tocarMapa(app, 50, 120);
        app.act("click:fragment_workflow_tool_ib_confirm");
        // Waits until the map actually holds two graphics before checking their areas.
        CenarioWorkflow.esperar(app, () -> areasNoMapa(app).size() == 2);
        assertEquals(List.of(15000.0, 5000.0), areasNoMapa(app));

        ferramenta(app, "Editar atributos");
        // The copied attributes come from B, as unirB chose.
        assertTrue(campos(app).contains("Talhão B"));
        clicarTexto(app, "Salvar");
        List<WorkflowEdicao> abertas = finalizar(app);
        WorkflowItemEdicao item = abertas.get(0).getWorkflowItemEdicaoList().get(0);
        Geometry salva = Geometry.fromJson(item.getGeometriaJsonList().get(0).getGeometriaJson(), SpatialReference.create(3857));
        // Saved as one request whose first geometry keeps the full 20000 m².
        assertEquals(20000, GeometryEngine.area(salva), 1);
        assertEquals("Talhão B", respostas(item).get("NOME"));
    }

    @Test
    public void mergedParcelsStayTheOriginsOfARequestSavedThenFinished() throws Exception {
        AppDriver app = abrirColeta("update");
        tocarMapa(app, 50, 50);
        unirB(app);
        ferramenta(app, "Editar atributos");
        clicarTexto(app, "Salvar");
        ferramenta(app, "Salvar item");

        // Saving the item before finishing keeps the keys of both merged parcels as origins: CHAVE
        // 101 for A, then 102 for B.
        WorkflowItemEdicao item = finalizar(app).get(0).getWorkflowItemEdicaoList().get(0);
        List<String> origens = new ArrayList<>();
        for (WorkflowGeometriaOrigem o : item.getGeometriaJsonList().get(0).getWorkflowGeometriaOrigemList()) origens.add(o.getChaveGeometria());
        assertEquals(List.of("101", "102"), origens);
    }

    @Test
    public void aParcelMergedIntoASavedRequestUpdatesItsSavedGeometry() throws Exception {
        AppDriver app = abrirColeta("update");
        tocarMapa(app, 50, 50);
        ferramenta(app, "Editar atributos");
        clicarTexto(app, "Salvar");
        ferramenta(app, "Salvar item");
        unirB(app);
        ferramenta(app, "Editar atributos");
        clicarTexto(app, "Salvar");
        ferramenta(app, "Salvar item");

        // An item saved with A alone, then merged with B and saved again, still has a single
        // geometry, now the 20000 m² union.
        WorkflowItemEdicao item = finalizar(app).get(0).getWorkflowItemEdicaoList().get(0);
        assertEquals(1, item.getGeometriaJsonList().size());
        Geometry salva = Geometry.fromJson(item.getGeometriaJsonList().get(0).getGeometriaJson(), SpatialReference.create(3857));
        assertEquals(20000, GeometryEngine.area(salva), 1);
    }

    @Test
    public void switchingTheAffectedAreaCollectModeDropsTheAreaBeingDrawn() throws Exception {
        // flag_affected_area set to true makes the affected-area collect mode available from the
        // menu.
        AppDriver app = abrirColeta("insert", "flag_affected_area", "true");
        tocarMapa(app, 10, 10);
        tocarMapa(app, 10, 90);
        tocarMapa(app, 90, 90);
        assertEquals(3200, areasNoMapa(app).get(0), 0);

        // Switching the mode clears the 3200 m² triangle that was still being drawn.
        app.act("menu:action_workflow_affected_area_collect_mode");
        assertEquals(List.of(), areasNoMapa(app));
    }

    @Test
    public void cancellingAutoCollectInTheIntersectToolKeepsIntersecting() throws Exception {
        AppDriver app = abrirColeta("update");
        tocarMapa(app, 50, 50);
        ferramenta(app, "Interseção");
        tocarMapa(app, 10, 10);
        tocarMapa(app, 10, 90);
        tocarMapa(app, 90, 90);
        // Parcel A's 10000 is first in the largest-first list, so the intersect tool's triangle is
        // at index 1.
        double triangulo = areasNoMapa(app).get(1);
        // the GPS's last fix, at the triangle's first corner
        Point gps = (Point) GeometryEngine.project(new Point(CenarioWorkflow.X0 + 10, CenarioWorkflow.Y0 + 10, SpatialReference.create(3857)),
                SpatialReference.create(4326));
        // Location takes latitude and longitude, so the corner is first projected to WGS84 (4326)
        // and then set as the GPS provider's last known fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(gps.getY());
        fix.setLongitude(gps.getX());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Starts auto collect and then cancels it, before the intersection is confirmed.
        app.act("click:fragment_workflow_tool_intersect_ib_auto_collect");
        clicarTexto(app, "Iniciar");
        app.act("click:fragment_workflow_tool_ib_cancel");

        // After confirming and answering Não, the map ends with a single graphic whose area equals
        // the triangle's, so cancelling auto collect did not end the intersection.
        app.act("click:fragment_workflow_tool_ib_confirm");
        clicarTexto(app, "Não");
        CenarioWorkflow.esperar(app, () -> areasNoMapa(app).size() == 1);
        assertEquals(List.of(triangulo), areasNoMapa(app));
    }

    @Test
    public void autoCollectBeforeTheGpsHasAFixAddsNoPoint() throws Exception {
        AppDriver app = abrirColeta("update");
        tocarMapa(app, 50, 50);
        ferramenta(app, "Interseção");
        app.act("click:fragment_workflow_tool_intersect_ib_auto_collect");
        clicarTexto(app, "Iniciar");
        app.act("click:fragment_workflow_tool_ib_cancel");
        // With no last known fix set, starting and then cancelling auto collect leaves only parcel
        // A on the map.
        assertEquals(1, areasNoMapa(app).size());
    }

    @Test
    public void anUpdateClosedOnAMapOfSeveralTablesLeavesNoOverlayBehind() throws Exception {
        AppDriver app = abrirColeta("update");
        MapView mapa = (MapView) AppDriver.find(app.current(), "map_view");
        // Counts the overlays with the tool open; closing with back and Sim, then reopening from
        // the navigation menu, must leave the same MapView with the same count.
        int overlays = mapa.getGraphicsOverlays().size();
        app.act("back");
        clicarTexto(app, "Sim");
        // the workflow tool again, on the same map
        ((NavigationView) AppDriver.find(app.current(), "nav_view")).getMenu().performIdentifierAction(R.id.nav_workflow, 0);
        app.settle();
        clicarTexto(app, CenarioWorkflow.PROCESSO_NOME);
        assertEquals(overlays, mapa.getGraphicsOverlays().size());
    }

    @Test
    public void closingTheWorkflowToolFromIntersectAutoCollectStopsTheGps() throws Exception {
        AppDriver app = abrirColeta("update");
        tocarMapa(app, 50, 50);
        ferramenta(app, "Interseção");
        app.act("click:fragment_workflow_tool_intersect_ib_auto_collect");
        clicarTexto(app, "Iniciar");
        // once the GPS is calibrated, back leaves the tool, back again and "Sim" close the workflow tool
        CenarioWorkflow.esperar(app, () -> !ShadowDialog.getLatestDialog().isShowing());
        app.act("back");
        app.act("back");
        clicarTexto(app, "Sim");
        assertFalse(((MapView) AppDriver.find(app.current(), "map_view")).getLocationDisplay().isStarted());
    }
}
