/*
 * Robolectric tests of the full base sync offered when connectivity changes, and of the action log
 * it sends. Each test builds a Sessao and places the server's files in its folder or on its
 * server. It logs in with entrar, fires a connectivity change with mudarConexao and answers the
 * sync question with responder; esperarDialogo then waits for the closing summary. BaseSync's
 * static flags are reset before each test and the session is stopped after it. The assertions
 * check the local database, the preferences, the downloaded files and the records the server
 * received.
 */
package br.evvotec.gisagri.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ProjetoDAO;
import br.evvotec.gisagri.dao.RelLocalidadeUsoSoloDAO;
import br.evvotec.gisagri.dao.TipoAcaoDAO;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.link.MapaBaixado;
import br.evvotec.gisagri.map.MapaDeTeste;
import br.evvotec.gisagri.models.Workflow.WorkflowMapa;
import br.evvotec.gisagri.utils.LogAcoes;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** B4 legacy full base sync, offered on a connectivity change, with E2 the action log it sends. */
@RunWith(RobolectricTestRunner.class)
public class BaseSyncTest {
    private Sessao sessao;

    @Before
    public void setUp() throws Exception {
        // BaseSync keeps these in static fields that outlive a single test, so each test resets
        // them to start as if no sync had run and no error had been collected.
        ReflectionHelpers.setStaticField(BaseSync.class, "wasSyncCalled", false);
        ReflectionHelpers.setStaticField(BaseSync.class, "erros", new ArrayList<>());
        sessao = new Sessao();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so no session is left running.
        sessao.parar();
    }

    /** The files of a whole base sync on the server: base registry with one project, places, support map and route network. */
    private ProjetoDAO arquivosDaBase() throws Exception {
        // Paths are relative to the session's folder, which holds the server-side base files named
        // in the javadoc above.
        File base = sqlite("basecadastro/basecadastro.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(base, null);
        ProjetoDAO projetos = new ProjetoDAO();
        projetos.create(db);
        // The four values fill the project table's columns in order; the name Projeto Norte is
        // what the sync must bring back into the local project table.
        db.execSQL("insert into " + projetos.TABLE_NAME + " values (?, ?, ?, ?)", new Object[]{1, 1, "Projeto Norte", "PN"});
        db.close();
        SQLiteDatabase localidades = SQLiteDatabase.openOrCreateDatabase(sqlite("localidade/localidade.db"), null);
        new RelLocalidadeUsoSoloDAO().create(localidades);
        localidades.close();
        // The support map and the route network only need to exist; one byte is enough for the
        // sync to produce a file.
        sessao.servidor.putFile("mapaapoio/apoio.geodatabase", new byte[]{1});
        sessao.servidor.putFile("network/rede.geodatabase", new byte[]{1});
        return projetos;
    }

    @Test
    public void aSincronizacaoAceitaTrazABaseDoServidorEEnviaAsAcoesDoUsuario() throws Exception {
        ProjetoDAO projetos = arquivosDaBase();
        // User code 7 is what the sent action must carry, and the ha preference must reach the
        // logged user's preferences.
        sessao.servidor.addUser("joao", "senha1", "João", 7).preferencia("UNIDADE_AREA", "ha");
        // an edit group with its feature service's replica, and a map downloaded before that the server still offers
        SQLiteDatabase replica = MapaDeTeste.geodatabase(new File(sessao.pasta, "EDITAVEIS/8.geodatabase"));
        MapaDeTeste.tabela(replica, 0, "COLHEITA", "POLYGON", "", "TALHAO TEXT");
        replica.close();
        // The edit group's json points at the test server's own FeatureServer/8, which matches the
        // replica 8.geodatabase written above.
        sessao.servidor.putFile("EDITAVEIS/8.json", ("{\"name\": \"Colheita\", \"url\": \"" + sessao.servidor.baseUrl()
                + "FeatureServer/8\"}").getBytes(StandardCharsets.UTF_8));
        sessao.servidor.putFile("MAPA/71.json", "{\"name\": \"Fazenda Buriti\"}".getBytes(StandardCharsets.UTF_8));
        sessao.entrar();
        MapaBaixado.criar("71", "Fazenda Buriti");
        // a map seen on this device, with the action type an earlier sync brought
        new Database().getWritableDatabase().execSQL("insert into " + new TipoAcaoDAO().TABLE_NAME
                + " (cd_tipo_acao, abrev_tipo_acao) values (?, ?)", new Object[]{3, "VISUALIZACAO_MAPA_RUNTIME"});
        // The viewing is logged under type 3, the row inserted just before, and the server must
        // receive it as cdTipoAcao.
        LogAcoes.registerVisualizacaoMapaRuntime("Mapa da fazenda");

        // The connectivity change is what offers the sync; answering yes runs the whole base sync.
        sessao.mudarConexao();
        assertTrue(AppDriver.textoDoDialogo().contains("Deseja sincronizar agora?"));
        sessao.responder(Sessao.SIM);

        assertTrue(sessao.esperarDialogo("Sincronização concluída com sucesso.").contains("Sincronização concluída com sucesso."));
        List<JsonObject> acoes = sessao.servidor.records("acoes");
        assertEquals(1, acoes.size());
        assertEquals(3, acoes.get(0).get("cdTipoAcao").getAsInt());
        assertEquals(7, acoes.get(0).get("cdUsuario").getAsInt());
        // The action table returns null, not an empty list, once nothing is left to send.
        assertNull(Database.TABLE_GIS_ACAO.getAllAcoesToSync());
        assertEquals("Projeto Norte", projetos.getAllProjeto().get(0).getNomProjeto());
        assertEquals("ha", new UserPreferenceDAO().getLoggedUserPreference().get(0).getPreferenceValues().get(0));
        // The support map and the network land in folders stored as environment preferences, so
        // the files are looked up through those paths.
        assertTrue(new File(PreferenceManager.getInstance().getEnvironmentPreference("PathMapaApoio"), "apoio.geodatabase").isFile());
        assertEquals("apoio.geodatabase", PreferenceManager.getInstance().getEnvironmentPreference("GDBMapaApoio"));
        assertTrue(new File(PreferenceManager.getInstance().getEnvironmentPreference("PathNetwork"), "rede.geodatabase").isFile());
        // the edit group, with its replica for the editable layers
        assertEquals("Colheita", Database.TABLE_GIS_GRP_EDIT_RUNTIME.getGrupoEdicao(8).getNmGrpEdit());
        assertTrue(new File(PreferenceManager.getInstance().getEditableGeodatabasePath("Colheita")).isFile());
    }

    @Test
    public void comAFerramentaDeFluxoVemOBancoEOsMapasDoFluxoAntesDasEdicoes() throws Exception {
        // The license grants the workflow tool and points the hub URL at the test server, so the
        // workflow database and maps download from it.
        LicencaConcedida.gravar("BASIC", sessao.servidor.baseUrl(), "GISAGRI_WORKFLOW_TOOL", "S",
                "URL_EVVOTEC_HUB", sessao.servidor.baseUrl(), "EVVOTEC_HUB_CD_EMPRESA", "4");
        arquivosDaBase();
        // The workflow database's content is a plain string, so the copy can be checked against it
        // exactly.
        sessao.servidor.putFile("evvotechub/workflow.sqlite", "banco do fluxo".getBytes(StandardCharsets.UTF_8));
        // The workflow map json gives its layer and field, and its geodatabase sits beside it
        // under the same id, pastagens.
        sessao.servidor.putFile("WORKFLOW/pastagens.json", ("{\"name\": \"Pastagens\", \"dcrLayer\": \"PASTOS\", \"dcrField\": \"COD\","
                + " \"processos\": [\"vistoria\"]}").getBytes(StandardCharsets.UTF_8));
        sessao.servidor.putFile("WORKFLOW/pastagens.geodatabase", new byte[]{1});
        sessao.entrar();

        sessao.mudarConexao();
        sessao.responder(Sessao.SIM);

        assertTrue(sessao.esperarDialogo("Sincronização concluída com sucesso.").contains("Sincronização concluída com sucesso."));
        File banco = new File(PreferenceManager.getWorkflowDbPath());
        assertEquals("banco do fluxo", new String(Files.readAllBytes(banco.toPath()), StandardCharsets.UTF_8));
        WorkflowMapa mapa = Database.TABLE_WORKFLOW_MAPA.getWorkflowMapByIdWorkflowMapa("pastagens");
        assertEquals("PASTOS", mapa.getDcrLayer());
        assertTrue(new File(mapa.getDcrPathMapa(), "pastagens.geodatabase").isFile());
        // the download receiver the workflow sync registered is let go
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver.getClass().getName().startsWith(WorkflowSync.class.getName()));
    }

    @Test
    public void comUnidadeDeGestaoABaseEDaUnidadeEOResumoListaCadaPassoQueFaltou() throws Exception {
        // With a management unit, the base files carry the unit prefix, here 12_; only the
        // registry base is supplied, so the other steps find no file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(sqlite("12_basecadastro/12_basecadastro.db"), null);
        ProjetoDAO projetos = new ProjetoDAO();
        projetos.create(db);
        db.execSQL("insert into " + projetos.TABLE_NAME + " values (?, ?, ?, ?)", new Object[]{2, 1, "Projeto da unidade 12", "P12"});
        db.close();
        sessao.servidor.addUser("joao", "senha1", "João", 7).unidadeGestao(12);
        sessao.entrar();
        sessao.mudarConexao();
        sessao.responder(Sessao.SIM);

        // Each missing file takes an error code line and a message line, in the order shown, and
        // the summary ends with OK.
        String resumo = sessao.esperarDialogo("arquivo não encontrado");
        assertEquals("GM901\nMapa de apoio: arquivo não encontrado no servidor.\n"
                + "GM901\nRede de rotas: arquivo não encontrado no servidor.\n"
                + "GM901\nLocalidades: arquivo não encontrado no servidor.\nOK\n", resumo);
        assertEquals("Projeto da unidade 12", projetos.getAllProjeto().get(0).getNomProjeto());
        // The unit of the last sync is stored as the string 12.
        assertEquals("12", PreferenceManager.getInstance().getGeneralPreferences("lastCdUnidadeGestaoSync"));
    }

    @Test
    public void recusadaASincronizacaoNadaEEnviadoENaoSePerguntaDeNovo() throws Exception {
        sessao.entrar();
        new Database().getWritableDatabase().execSQL("insert into " + new TipoAcaoDAO().TABLE_NAME
                + " (cd_tipo_acao, abrev_tipo_acao) values (?, ?)", new Object[]{3, "VISUALIZACAO_MAPA_RUNTIME"});
        LogAcoes.registerVisualizacaoMapaRuntime("Mapa da fazenda");

        sessao.mudarConexao();
        // After a no, a second connectivity change must not ask again, nothing reaches the server,
        // and the logged action stays pending.
        sessao.responder(Sessao.NAO);
        sessao.mudarConexao();

        assertNull(Sessao.dialogo());
        assertTrue(sessao.servidor.records("acoes").isEmpty());
        assertFalse(Database.TABLE_GIS_ACAO.getAllAcoesToSync() == null);
    }

    private File sqlite(String caminho) {
        // Parent folders are made first, because openOrCreateDatabase creates only the file and
        // fails if its folder is missing.
        File f = new File(sessao.pasta, caminho);
        f.getParentFile().mkdirs();
        return f;
    }
}
