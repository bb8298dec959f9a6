/*
 * Checks that storing a workflow map through its DAO both makes it findable by its id and queues a
 * download action for the next sync. The action type row that the logged action refers to is
 * inserted by hand first. The scenario is built inside the test rather than in a @Before method,
 * so the finally block stops it even when an assert fails.
 */
package br.evvotec.gisagri.workflow;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.utils.Constants;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The legacy workflow map download (sync/WorkflowSync.saveDownload) stores a new map through
 * WorkflowMapaDAO.insertWorkflowMapa, which also logs the download in the action log the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowMapaLegadoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void aNewMapIsStoredAndItsDownloadLogged() throws Exception {
        CenarioWorkflow cenario = new CenarioWorkflow(temp.getRoot()).preparar("insert");
        try {
            // the action type, as the base data brings it
            try (SQLiteDatabase db = new Database().getWritableDatabase()) {
                // The action type with cd 7 and the download abbreviation; the logged action must
                // point to cd 7, which ties it to this row, and the try block closes the handle at
                // once.
                db.execSQL("insert into GIS_TIPO_ACAO (cd_tipo_acao, abrev_tipo_acao) values (?, ?)", new Object[]{7, Constants.TP_ACAO_DOWNLOAD_WORKFLOW});
            }
            WorkflowMapa mapa = new WorkflowMapa("pastos", temp.getRoot().getPath(), "TALHOES", "CHAVE");
            mapa.setDataDownload(new Date());

            long cd = Database.TABLE_WORKFLOW_MAPA.insertWorkflowMapa(mapa);
            // The key returned by the insert is the one stored under the id "pastos".
            assertEquals(cd, Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa("pastos").getCdWorkflowMapa());
            // The first action queued for sync is the download log, and its table key is the map's
            // id.
            JSONObject acao = Database.TABLE_GIS_ACAO.getAllAcoesToSync().getJSONArray("acoes").getJSONObject(0);
            assertEquals(7, acao.getInt("cdTipoAcao"));
            assertEquals("pastos", acao.getString("cdChaveTabela"));
        } finally {
            cenario.parar();
        }
    }
}
