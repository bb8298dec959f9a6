/*
 * Tests the file explorer under the legacy API, with SYNC_CENTER written as N in the licence. A
 * map on the server and a downloaded copy with a local geodatabase are shown, updated and deleted
 * in one flow. The update is checked by the geodatabase text changing from local to servidor, and
 * the deletion by the row leaving the screen and the runtime map table.
 */
package br.evvotec.gisagri.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** B8 (legacy API: update is offered without the Sync Center): the file explorer shows a downloaded map's info, updates it from the server and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class ExploradorArquivosTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Cenario cenario;

    @Before
    public void setUp() throws Exception {
        // false turns the Sync Center off, so the update is offered through the legacy API.
        cenario = new Cenario(pasta.newFolder("servidor"), false);
    }

    @After
    public void tearDown() throws Exception {
        cenario.parar();
    }

    @Test
    public void mostraAtualizaEApagaUmMapa() throws Exception {
        cenario.mapa("10", "Fazenda Boa Vista");
        AppDriver app = cenario.entrar();
        // The downloaded map is recorded after the login; its geodatabase file is kept to compare
        // its content after the update.
        File geodatabase = new File(cenario.mapaBaixado("10", "Fazenda Boa Vista", -5300000).getUnZipPath(), "data/10.geodatabase");

        app.act("click:nav_fileExplorer");
        // Clicking the first shown group_item opens the map's info dialog.
        Cenario.naTela(app, "group_item").performClick();
        app.settle();
        List<String> info = Cenario.textos(app);
        // Starting at Nome, the four texts are label and value pairs for the map's name and its
        // type.
        assertEquals(Arrays.asList("Nome", "Fazenda Boa Vista", "Tipo", "Mapas"), info.subList(info.indexOf("Nome"), info.indexOf("Nome") + 4));

        // Update
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        cenario.esperar(app, () -> Cenario.textos(app).contains("Sincronização concluída com sucesso."));
        // servidor is the text that Cenario.mapa put in the server's geodatabase, so the device's
        // file was replaced.
        assertEquals("servidor", new String(Files.readAllBytes(geodatabase.toPath())));

        // A left swipe on the list asks for the deletion.
        Cenario.deslizar((RecyclerView) AppDriver.find(app.current(), "rcvwContainer"), 1, ItemTouchHelper.LEFT);
        assertTrue(Cenario.textos(app).contains("Deseja excluir o arquivo selecionado?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertFalse(Cenario.textos(app).contains("Fazenda Boa Vista"));
        // The map's row is gone from the runtime map table, not only from the screen.
        assertNull(Database.TABLE_GIS_MAPA_RUNTIME.getRuntimeMapByCd("10"));
    }
}
