/*
 * Checks that the drawer's events item draws the user's own records on the map's first graphics
 * overlay and clears them when toggled off. The map is opened through MapaDeTesteRede after
 * records are written straight to the local database, the way the app's forms save them. eventos
 * toggles the item and returns it for its checked state and title. desenhos reads the overlay.
 * With the workflow setting on, the same item is titled for workflows, and drawing waits for the
 * filter dialog's confirm.
 */
package br.evvotec.gisagri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Evento;
import br.evvotec.gisagri.models.Geometria;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;

import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.google.android.material.navigation.NavigationView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** C12: the user's own events (or, with the workflow tool, the workflows ticked in its filter) drawn on the map. */
@RunWith(RobolectricTestRunner.class)
public class MeusEventosNoMapaTest {
    private AppDriver app;
    private MapActivity tela;

    private void abrir(GISagriMap mapa) {
        app = MapaDeTesteRede.abrir(mapa);
        tela = (MapActivity) app.current();
    }

    /**
     * Each call toggles the item, so calling it twice turns the events layer off again; idling the
     * looper runs the posted drawing.
     */
    private MenuItem eventos() {
        NavigationView menu = (NavigationView) AppDriver.find(tela, "nav_view");
        menu.getMenu().performIdentifierAction(R.id.nav_events, 0);
        ShadowLooper.idleMainLooper();
        return menu.getMenu().findItem(R.id.nav_events);
    }

    /** The graphics of the map's first overlay, the one of the user's events. */
    private List<Graphic> desenhos() {
        // Index 0 is the overlay the events item fills.
        GraphicsOverlay eventos = tela.getCurrentMapView().getGraphicsOverlays().get(0);
        return eventos.getGraphics();
    }

    @Test
    public void oMenuMostraEEscondeAsOcorrenciasDoUsuarioNesteMapa() throws Exception {
        MapaDeTesteRede.preparar("http://127.0.0.1:1/");
        GISagriMap mapa = MapaDeTesteRede.mapa();
        // an event saved as the new event form saves it: the event, then its vertices in WGS84
        Evento evento = new Evento();
        evento.setCdMapa(mapa.getId());
        evento.setCdUsuario(1);
        evento.setTipoGeometria("POL");
        evento.setNomeDesenho("Falha de plantio");
        evento.setDataMedicao(new Date());
        // The returned key links each vertex row to the event.
        long cdEvento = Database.TABLE_CFG_EVENTO.insertEvento(evento);
        // Three WGS84 vertices, longitude then latitude, stored with increasing coordinate numbers
        // 0, 1, 2.
        double[][] vertices = {{-47.059, -22.899}, {-47.058, -22.899}, {-47.058, -22.898}};
        for (int i = 0; i < vertices.length; i++) {
            Geometria g = new Geometria();
            g.setCdEvento(cdEvento);
            g.setNumCoordenada(i);
            g.setVlrX(vertices[i][0]);
            g.setVlrY(vertices[i][1]);
            g.setWkid(4326);
            Database.TABLE_GIS_GEOMETRIA.insertGeometria(g);
        }
        // Opened only after the inserts, so the map reads the event when it loads.
        abrir(mapa);

        assertTrue(eventos().isChecked());
        // One polygon event yields two graphics, the polygon first; its extent's XMin equal to
        // -47.059 shows the westmost vertex was read back as given.
        assertEquals(2, desenhos().size());
        assertTrue(desenhos().get(0).getGeometry() instanceof Polygon);
        assertEquals(-47.059, desenhos().get(0).getGeometry().getExtent().getXMin(), 1e-9);

        eventos();
        assertEquals(0, desenhos().size());
    }

    @Test
    public void comOWorkflowOFiltroDesenhaOsWorkflowsMarcados() throws Exception {
        // The extra arguments set GISAGRI_WORKFLOW_TOOL to S, which renames the events item to
        // label_my_workflows and gives it a workflow filter.
        MapaDeTesteRede.preparar("http://127.0.0.1:1/", "GISAGRI_WORKFLOW_TOOL", "S");
        GISagriMap mapa = MapaDeTesteRede.mapa();
        // a closed workflow request, as the workflow tool saves it
        WorkflowItemEdicao item = new WorkflowItemEdicao(0, 0, "11", null, null, "CLOSED", new Date(), "A", "S", null, null, null,
                Collections.singletonList(new WorkflowGeometria(0, 0, MapaDeTesteRede.quadrado(0, 0, 100), null)), null);
        // A closed request whose only item carries one 100-metre square geometry at the origin of
        // MapaDeTesteRede.quadrado.
        Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(new WorkflowEdicao(0, "p1", 1, "plantio", 1, "Replantio do talhão 11",
                "CLOSED", new Date(), "A", Collections.singletonList(item), null, null), null, false, true);
        abrir(mapa);
        assertEquals(tela.getString(R.string.label_my_workflows), eventos().getTitle().toString());

        // The filter dialog is already open after the map loads, under the tag "Dialog Fragment".
        View filtro = ((DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
        ExpandableListView workflows = filtro.findViewById(R.id.expandable_list_workflow);
        workflows.expandGroup(0);
        ShadowLooper.idleMainLooper();
        // getChildAt counts visible rows, so after expanding group 0 its header is row 0 and its
        // first item is row 1.
        workflows.getChildAt(1).findViewById(R.id.checkbox_workflow_item).performClick();
        filtro.findViewById(R.id.button_workflow_filter_confirmar).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, desenhos().size());
        // The square starts at the origin, so its right edge is X0 + 100.
        assertEquals(MapaDeTesteRede.X0 + 100, desenhos().get(0).getGeometry().getExtent().getXMax(), 0.01);
    }
}
