/*
 * Runs the workflow list screen under Robolectric against the in-process test server that
 * CenarioWorkflow prepares in a temporary folder for each test and stops afterwards. Each test
 * writes editions straight into the app database with edicao, opens the list through the drawer,
 * and sends with the FAB via enviar. It then checks three things: the records the server stored,
 * the statuses saved in the database (through status), and the texts on each edition's card
 * (through cartao). The last test scrolls a long list to check that error views follow the edition
 * and not the recycled holder.
 */
package br.evvotec.gisagri.workflow;

import static br.evvotec.gisagri.workflow.CenarioWorkflow.clicarTexto;
import static br.evvotec.gisagri.workflow.CenarioWorkflow.procurarTexto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowGeometria;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowResposta;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * B7: the workflow list (drawer entry "Workflow") and its FAB, which sends the closed editions to
 * the server (start a process, or complete the task of one) and then refreshes their statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowEnvioTest {
    /**
     * A fresh folder per test keeps the server's store and files from one test out of the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private CenarioWorkflow cenario;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this scenario, and its servidor is what the assertions read the
        // stored workflow records from.
        cenario = new CenarioWorkflow(temp.getRoot()).preparar("insert");
    }

    @After
    public void tearDown() {
        // JUnit runs this after each test, including failed ones, so the server never outlives its
        // test.
        cenario.parar();
    }

    /** An edition of one item, as the workflow tool saves it: a new request, or the answer to a server task. */
    private static long edicao(String processo, String nome, String status, String workflowId, String taskKey, String campo, String resposta) {
        // Every edition gets one polygon in Web Mercator (wkid 3857), since both the request and
        // the task answer carry geometries.
        WorkflowGeometria geometria = new WorkflowGeometria(0, 0, "{\"rings\":[[[0,0],[0,10],[10,10],[0,0]]],\"spatialReference\":{\"wkid\":3857}}", null);
        List<WorkflowGeometria> geometrias = new ArrayList<>(List.of(geometria));
        List<WorkflowResposta> respostas = new ArrayList<>(List.of(new WorkflowResposta(0, 0, campo, resposta, null)));
        // A null workflowId marks a new request and leaves the value beside it null as well. An
        // answer to a task carries the server instance's Id, plus the taskKey of the task it
        // completes.
        WorkflowItemEdicao item = new WorkflowItemEdicao(0, 0, "", workflowId, workflowId == null ? null : "000001", "", null, "A", "S",
                null, null, taskKey, geometrias, respostas);
        WorkflowEdicao edicao = new WorkflowEdicao(0, processo, 1, CenarioWorkflow.PROCESSO_KEY, CenarioWorkflow.CD_USUARIO,
                nome, status, null, "A", new ArrayList<>(List.of(item)), null, CenarioWorkflow.PROCESSO_NOME);
        // The returned key is what status() later uses to read the saved status back.
        return Database.TABLE_WORKFLOW_EDICAO.insertWorkflowEdicao(edicao, null, true, true);
    }

    private static AppDriver abrirLista() {
        // The list is reached as a user would reach it: the main activity, then the drawer's
        // nav_event item, then settle so the list is bound before any lookup.
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), GISagriMobileActivity.class));
        ((NavigationView) AppDriver.find(app.current(), "nav_view")).getMenu().performIdentifierAction(R.id.nav_event, 0);
        app.settle();
        return app;
    }

    /** The FAB, yes to "sync the workflow?", and the wait for the sync and the status refresh. */
    private static void enviar(AppDriver app) {
        app.act("click:fab");
        clicarTexto(app, "Sim");
        // Sending ends when the latest dialog closes, which covers the sync and the status refresh
        // that follows it.
        CenarioWorkflow.esperar(app, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The card of this edition in the list. */
    private static View cartao(AppDriver app, String nome) {
        // procurarTexto returns null when the name is not on screen, and the loop below then
        // throws NullPointerException.
        View v = procurarTexto(app.current().getWindow().getDecorView(), nome);
        while (((View) v.getParent()).getId() != R.id.workflow_edicao_recycler_view) v = (View) v.getParent();
        return v;
    }

    private static String status(long cdEdicao) {
        return Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByCdWorkflowEdicao(cdEdicao).getStatus();
    }

    @Test
    public void theFabStartsNewRequestsCompletesTasksAndShowsTheirStatus() throws Exception {
        long nova = edicao(CenarioWorkflow.PROCESSO_ID, "Coleta 1", "CLOSED", null, null, "cep", "12345-678");
        // Only the CLOSED edition should be sent; the OPENED one must stay untouched.
        long aberta = edicao(CenarioWorkflow.PROCESSO_ID, "Coleta 2", "OPENED", null, null, "cep", "87654-321");
        AppDriver app = abrirLista();
        assertNotNull(procurarTexto(cartao(app, "Coleta 1"), "Fechado"));

        enviar(app);
        List<JsonObject> instancias = cenario.servidor.records("workflows");
        // One instance, not two, shows that the OPENED edition was skipped.
        assertEquals(1, instancias.size());
        JsonObject instancia = instancias.get(0);
        assertEquals(CenarioWorkflow.PROCESSO_ID, instancia.get("processDefinitionId").getAsString());
        // The item's single answer, cep, reaches the server as the first scope's value.
        assertEquals("12345-678", instancia.getAsJsonArray("scopes").get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("SYNCRONIZED", status(nova));
        assertEquals("OPENED", status(aberta));
        assertNotNull(procurarTexto(cartao(app, "Coleta 1"), "Sincronizado"));
        assertNotNull(procurarTexto(cartao(app, "Coleta 2"), "Aberto"));
        // its item: the server's identification and its current task
        cartao(app, "Coleta 1").findViewById(R.id.item_workflow_expand).performClick();
        app.settle();
        // The server numbers instances by order, so the first one is shown as 000001.
        assertNotNull(procurarTexto(cartao(app, "Coleta 1"), instancia.get("Identification").getAsString()));
        assertNotNull(procurarTexto(cartao(app, "Coleta 1"), "Vistoria"));

        // the answer to the task "vistoria" of that instance
        long tarefa = edicao(CenarioWorkflow.PROCESSO_ID, "Vistoria 1", "CLOSED", instancia.get("Id").getAsString(), "vistoria", "parecer", "ok");
        ((NavigationView) AppDriver.find(app.current(), "nav_view")).getMenu().performIdentifierAction(R.id.nav_event, 0);
        app.settle();
        enviar(app);
        instancia = cenario.servidor.records("workflows").get(0);
        // Completing task 0 moves the instance's current task index from 0 to 1.
        assertEquals(1, instancia.get("tarefaAtual").getAsInt());
        JsonObject concluida = instancia.getAsJsonArray("concluidas").get(0).getAsJsonObject();
        assertEquals("vistoria", concluida.get("taskKey").getAsString());
        assertEquals("ok", concluida.getAsJsonObject("variables").get("parecer").getAsString());
        assertEquals("SYNCRONIZED", status(tarefa));
        // the refreshed status goes to the first item of that instance: the request's
        cartao(app, "Coleta 1").findViewById(R.id.item_workflow_expand).performClick();
        app.settle();
        // After the refresh, the request's item shows the instance's next task rather than
        // Vistoria.
        assertNotNull(procurarTexto(cartao(app, "Coleta 1"), "Aprovação"));
    }

    @Test
    public void anEditionTheServerRefusesStaysClosedWithItsMessage() throws Exception {
        // The server knows no such process, so it refuses the start with "Processo
        // desconhecido:1:1 não encontrado" and stores nothing.
        long recusada = edicao("desconhecido:1:1", "Coleta 3", "CLOSED", null, null, "cep", "12345-678");
        AppDriver app = abrirLista();

        enviar(app);
        assertEquals(0, cenario.servidor.records("workflows").size());
        assertEquals("CLOSED", status(recusada));
        assertNotNull(procurarTexto(cartao(app, "Coleta 3"), "Processo desconhecido:1:1 não encontrado"));
    }

    @Test
    public void theErrorOfARefusedEditionStaysOnItsOwnCardAsTheListScrolls() throws Exception {
        long recusada = edicao(CenarioWorkflow.PROCESSO_ID, "Recusada", "CLOSED", null, null, "cep", "12345-678");
        // The error is written directly, so this test does not depend on a send.
        Database.TABLE_WORKFLOW_EDICAO.updateWorkflowEdicaoStatus(recusada, "CLOSED", "Processo não encontrado");
        // Twenty more cards make the list longer than the screen, so holders get recycled while
        // scrolling.
        for (int i = 1; i <= 20; i++) edicao(CenarioWorkflow.PROCESSO_ID, "Coleta " + i, "OPENED", null, null, "cep", "12345-678");
        AppDriver app = abrirLista();
        RecyclerView lista = (RecyclerView) AppDriver.find(app.current(), "workflow_edicao_recycler_view");

        // scrolled down a card at a time: the refused card's holder is bound again to cards without an error
        for (int passo = 0; passo < 20; passo++) {
            // Each step scrolls by one card's height, so every holder is rebound to several
            // different editions over the 20 steps.
            lista.scrollBy(0, lista.getChildAt(0).getHeight());
            for (int i = 0; i < lista.getChildCount(); i++) {
                View cartao = lista.getChildAt(i);
                // Only the card showing "Recusada" may show the error icon and the error text;
                // every other card must have both GONE.
                int erro = procurarTexto(cartao, "Recusada") != null ? View.VISIBLE : View.GONE;
                assertEquals(erro, cartao.findViewById(R.id.imgvw_card_view_workflow_edicao_error).getVisibility());
                assertEquals(erro, cartao.findViewById(R.id.item_workflow_error).getVisibility());
            }
        }
    }
}
