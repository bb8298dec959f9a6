/*
 * Drives the Tasks tab under Robolectric on a tall screen. tarefas seeds three server tasks; the
 * test opens the tab and narrows the list through the filter dialog with filtrar. It then opens
 * one task on the map, answers its required field in the workflow tool and saves it. It ends by
 * reading the database, where the answer is an OPENED edition whose item carries the task's
 * instance id and task key. filtrar and naTela both work on whatever activity and dialog are
 * current, so the calls must follow the screens in the order they open.
 */
package br.evvotec.gisagri.workflow;

import static br.evvotec.gisagri.workflow.CenarioWorkflow.clicarTexto;
import static br.evvotec.gisagri.workflow.CenarioWorkflow.procurarTexto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.models.Workflow.WorkflowEdicao;
import br.evvotec.gisagri.models.Workflow.WorkflowItemEdicao;

import com.vicmikhailau.maskededittext.MaskedEditText;

import java.util.List;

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
 * C15, the Tasks tab: the server's tasks (from the workflow database), its filter dialog, and a
 * task answered in the workflow tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WorkflowTarefasTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private CenarioWorkflow cenario;

    @After
    public void tearDown() {
        cenario.parar();
    }

    /**
     * True when any view in the current activity's window shows the text.
     */
    private static boolean naTela(AppDriver app, String texto) {
        return procurarTexto(app.current().getWindow().getDecorView(), texto) != null;
    }

    /** Opens the filter dialog, optionally ticks or unticks an option, clicks these buttons, and filters. */
    private static void filtrar(AppDriver app, String opcao, int... botoes) {
        app.act("click:map_workflow_draft_btn_filter");
        // The dialog the filter button just opened is taken as the latest one shown.
        Dialog filtro = ShadowDialog.getLatestDialog();
        // Clicking an option flips its tick, so the same call both unticks and ticks back.
        if (opcao != null) clicarTexto(app, opcao);
        // Extra buttons, such as the end date's clear button, are clicked in the order given,
        // before the filter is applied.
        for (int botao : botoes) filtro.findViewById(botao).performClick();
        filtro.findViewById(R.id.map_workflow_task_btn_filter).performClick();
        // Lets the list redraw before naTela reads it.
        app.settle();
    }

    @Test
    public void theFilteredTaskListOpensATaskWhoseAnswerIsSaved() throws Exception {
        cenario = new CenarioWorkflow(temp.getRoot()).preparar("update");
        // Two Coleta tasks and one Inspeção task; the first two have "10" as their fourth value,
        // and the third has "100".
        cenario.tarefas(new String[]{"000001", CenarioWorkflow.PROCESSO_ID, "Coleta", "10"},
                new String[]{"000002", "inspecao:1:20", "Inspeção", "10"},
                new String[]{"000003", CenarioWorkflow.PROCESSO_ID, "Coleta", "100"});
        // Granted up front, so no permission prompt comes between the clicks.
        AppDriver.grant(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppDriver app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), GISagriMobileActivity.class));
        clicarTexto(app, "Talhões");
        app.act("click:workflow_map_task");
        // The list fills asynchronously, and the wait ends once A000003 appears.
        CenarioWorkflow.esperar(app, () -> naTela(app, "A000003"));
        assertNotNull(procurarTexto(app.current().getWindow().getDecorView(), "000001"));
        assertNotNull(procurarTexto(app.current().getWindow().getDecorView(), "A000002"));

        // the default dates: the last month
        filtrar(app, null);
        // With the default dates, the two tasks seeded with "10" stay and A000003, seeded with
        // "100", drops out.
        assertEquals(List.of(true, true, false), List.of(naTela(app, "A000001"), naTela(app, "A000002"), naTela(app, "A000003")));
        // a cleared end date sets no end limit (an empty result would show this text)
        filtrar(app, null, R.id.workflow_map_task_filter_dt_end_clear);
        assertFalse(naTela(app, "Nenhuma tarefa encontrada"));
        filtrar(app, "Inspeção");
        // Clicking "Inspeção" unticks that type: A000002 goes, A000001 stays, and A000003 remains
        // out as before.
        assertEquals(List.of(true, false, false), List.of(naTela(app, "A000001"), naTela(app, "A000002"), naTela(app, "A000003")));
        filtrar(app, "Coleta");
        // Unticking "Coleta" as well leaves no type ticked, so the empty-list text shows.
        assertNotNull(procurarTexto(app.current().getWindow().getDecorView(), "Nenhuma tarefa encontrada"));
        // Clicking "Coleta" again ticks it back, so A000001 is listed for the click below.
        filtrar(app, "Coleta");

        clicarTexto(app, "A000001");
        // Opening a task switches to MapActivity, which names the task's number as "Pedido
        // 000001".
        assertEquals(MapActivity.class, app.current().getClass());
        assertNotNull(procurarTexto(app.current().getWindow().getDecorView(), "Pedido 000001"));
        app.act("click:workflow_tool_tools");
        clicarTexto(app, "Editar atributos");
        // the task's form: "parecer" is required
        clicarTexto(app, "Salvar");
        // Saving with parecer empty brings up this confirmation, and "Não" goes back to the form.
        assertNotNull(procurarTexto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Há campos inválidos. Deseja continuar?"));
        clicarTexto(app, "Não");
        ((MaskedEditText) CenarioWorkflow.visiveis(app.current().getWindow().getDecorView(), MaskedEditText.class).get(0)).setText("ok");
        clicarTexto(app, "Salvar");
        app.act("click:workflow_tool_tools");
        // Finalizar and then Salvar save the edition; the wait ends when the dialog with "OK"
        // appears.
        clicarTexto(app, "Finalizar");
        clicarTexto(app, "Salvar");
        CenarioWorkflow.esperar(app, () -> procurarTexto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK") != null);
        clicarTexto(app, "OK");

        List<WorkflowEdicao> abertas = Database.TABLE_WORKFLOW_EDICAO.getWorkflowEdicaoByStatus(CenarioWorkflow.CD_USUARIO, "OPENED", true);
        // There is one OPENED edition for the scenario's user.
        assertEquals(1, abertas.size());
        WorkflowItemEdicao item = abertas.get(0).getWorkflowItemEdicaoList().get(0);
        // Its item ties the answer to the server task: the instance id the scenario gives task
        // 000001, and the task key "vistoria".
        assertEquals("instancia-000001", item.getWorkflowId());
        assertEquals("vistoria", item.getTaskKey());
        assertEquals("ok", Database.TABLE_WORKFLOW_RESPOSTA.getListaResposta("parecer", item.getCdWorkflowItemEdicao()).get(0).getResposta());
    }
}
