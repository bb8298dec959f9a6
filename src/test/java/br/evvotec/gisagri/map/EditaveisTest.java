/*
 * Tests the editable layers screen against a local GIS REST server: downloading an edit group's
 * replica, sending local edits back, going past a group whose service does not sync, and sending a
 * feature's photo with the edits. setUp publishes group 5's geodatabase and metadata JSON, adds a
 * user, prepares a downloaded map with that user's login and password in preferences, then runs
 * Download maps until group 5's metadata is in the local edit table and only then opens the
 * editable layers menu. sincronizar presses the sync button, confirms, and waits on a condition
 * each test supplies; the tests then check the screen, preferences and the server's "edicoes"
 * records.
 */
package br.evvotec.gisagri.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.fragments.tools.EditTool;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.data.Geodatabase;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.geometry.Geometry;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** B5: the editable layers menu downloads an edit group's replica from its feature service and sends its edits back. */
@RunWith(RobolectricTestRunner.class)
public class EditaveisTest {
    /**
     * Holds the server's files and the geodatabases built for it; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private final ServidorGisRest servidor = new ServidorGisRest();
    private AppDriver app;
    /**
     * The server's base URL, as returned by start; the metadata files build their feature service
     * URLs from it, so it is set before they are written.
     */
    private String base;

    /**
     * The server holds edit group 5 and its replica; the user (sync center), with a downloaded map, opens
     * Download maps, which brings the user's edit groups' metadata, not their replicas.
     */
    @Before
    public void setUp() throws Exception {
        base = servidor.start(pasta.newFolder("servidor"));
        // Group 5's replica: a PLANTIO polygon table with a NOME text column and one row named
        // Antigo with a square geometry.
        servidor.putFile("EDITAVEIS/5.geodatabase", MapaDeTesteRede.geodatabase(pasta.newFile("5.geodatabase"), 0, "PLANTIO", "POLYGON",
                "NOME TEXT", new Object[]{"Antigo", MapaDeTesteRede.quadrado(0, 0, 100)}));
        // The metadata gives the name the list shows and the feature service URL the sync uses, on
        // this same server.
        servidor.putFile("EDITAVEIS/5.json", ("{\"name\": \"Plantio\", \"url\": \"" + base + "FeatureServer/5\"}").getBytes(StandardCharsets.UTF_8));
        // The login and password stored in preferences below must match this user.
        servidor.addUser("teste", "senha", "Usuário de teste", 1);
        MapaDeTesteRede.preparar(base, "SYNC_CENTER", "S", "firstAccessDone_1", "true");
        // what the sync-center login keeps: the token API logs in again with it
        PreferenceManager.getInstance().setUserPreferences("login", "teste");
        PreferenceManager.getInstance().setUserPreferences("password", "senha");
        MapaDeTesteRede.mapa();
        app = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), GISagriMobileActivity.class));
        NavigationView menu = (NavigationView) AppDriver.find(app.current(), "nav_view");
        // Download maps fetches the groups' metadata without waiting, so the next line polls until
        // group 5's row is in the local table.
        menu.getMenu().performIdentifierAction(R.id.nav_download, 0);
        app.settleUntil(() -> !Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeatureByGrupo(5).isEmpty());
        // Opened only after the metadata is in, so the menu starts from group 5 listed on the
        // server but not yet downloaded.
        menu.getMenu().performIdentifierAction(R.id.nav_edit, 0);
        app.settle();
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    /**
     * The menu's button, and yes on its confirmation; then waits (up to 10 s) until the sync, which
     * the map engine runs on its own threads, has come to what the test looks at.
     */
    private void sincronizar(java.util.function.BooleanSupplier feito) {
        // The sync button on the editable layers screen; its confirmation is answered with the
        // positive button.
        app.act("click:fab");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        // Its result is not checked here, so each test asserts its own outcome afterwards.
        app.settleUntil(feito);
    }

    private boolean grupoNaLista() {
        // True once any view in the current window shows the group's name.
        return MapaDeTesteRede.porTexto(app.current().getWindow().getDecorView(), "Plantio") != null;
    }

    /** The picked feature's attachments dialog (the edit tool's attach action). */
    private View anexos(MapActivity mapa) {
        ((Toolbar) AppDriver.find(mapa, "edit_actions")).getMenu().performIdentifierAction(EditTool.EditActions.MENU_ATTACH.ordinal(), 0);
        app.settle();
        // The attachments dialog is taken to be the most recent dialog, which is why settle runs
        // first.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void baixaAReplicaMostraOGrupoEEnviaAsEdicoes() throws Exception {
        View tela = app.current().getWindow().getDecorView();
        // Not listed yet: setUp brought only the metadata, not the replica.
        assertNull(MapaDeTesteRede.porTexto(tela, "Plantio"));

        sincronizar(this::grupoNaLista);

        assertNotNull(MapaDeTesteRede.porTexto(tela, "Plantio"));
        String caminho = PreferenceManager.getInstance().getEditableGeodatabasePath("Plantio");
        // The replica is stored as Geodatabases/<group name>.geodatabase in the work folder.
        assertEquals(new File(MapaDeTesteRede.pastaDeTrabalho(), "Geodatabases/Plantio.geodatabase").getPath(), caminho);

        // a feature added on the replica, as the edit tool adds it
        Geodatabase replica = new Geodatabase(caminho);
        replica.loadAsync();
        GeodatabaseFeatureTable plantio = replica.getGeodatabaseFeatureTables().get(0);
        // get() blocks until the add finishes, so the new feature is in the replica before the
        // sync starts.
        plantio.addFeatureAsync(plantio.createFeature(Collections.singletonMap("NOME", "Novo"),
                Geometry.fromJson(MapaDeTesteRede.quadrado(200, 0, 100)))).get();

        // Waits for both the upload on the server and an empty list of local edits for id 0 in the
        // replica.
        sincronizar(() -> !servidor.records("edicoes").isEmpty()
                && "[]".equals(replica.getLocalEditsJson(Collections.singletonList(0L))));

        List<JsonObject> edicoes = servidor.records("edicoes");
        assertEquals(1, edicoes.size());
        // The first record's first layer entry holds the added feature under adds.
        JsonObject camada = edicoes.get(0).getAsJsonArray("edits").get(0).getAsJsonObject();
        assertEquals("Novo", camada.getAsJsonArray("adds").get(0).getAsJsonObject().getAsJsonObject("attributes").get("NOME").getAsString());
        // The replica no longer reports the uploaded feature as a local edit.
        assertEquals("[]", replica.getLocalEditsJson(Collections.singletonList(0L)));
    }

    @Test
    public void umGrupoCujoServicoNaoSincronizaNaoImpedeOsSeguintes() throws Exception {
        // group 5's service stops syncing, and a group 6 comes after it
        servidor.putFile("EDITAVEIS/5.json", ("{\"name\": \"Plantio\", \"url\": \"" + base + "FeatureServer/5\", \"syncEnabled\": false}")
                .getBytes(StandardCharsets.UTF_8));
        // Group 6 is built like group 5, with a COLHEITA table, and published after it.
        servidor.putFile("EDITAVEIS/6.geodatabase", MapaDeTesteRede.geodatabase(pasta.newFile("6.geodatabase"), 0, "COLHEITA", "POLYGON",
                "NOME TEXT", new Object[]{"Antiga", MapaDeTesteRede.quadrado(0, 0, 100)}));
        servidor.putFile("EDITAVEIS/6.json", ("{\"name\": \"Colheita\", \"url\": \"" + base + "FeatureServer/6\"}").getBytes(StandardCharsets.UTF_8));
        NavigationView menu = (NavigationView) AppDriver.find(app.current(), "nav_view");
        // Download maps runs again so group 6 and group 5's syncEnabled false reach the local
        // table before the menu reopens.
        menu.getMenu().performIdentifierAction(R.id.nav_download, 0);
        app.settleUntil(() -> !Database.TABLE_GIS_FTR_EDIT_RUNTIME.getFeatureByGrupo(6).isEmpty());
        menu.getMenu().performIdentifierAction(R.id.nav_edit, 0);
        app.settle();

        // Waits only for Colheita, which comes after Plantio, so the sync must go past group 5's
        // failure.
        sincronizar(() -> MapaDeTesteRede.porTexto(app.current().getWindow().getDecorView(), "Colheita") != null);

        assertNotNull(MapaDeTesteRede.porTexto(app.current().getWindow().getDecorView(), "Colheita"));
        // An empty path means no replica was stored for group 5.
        assertEquals("", PreferenceManager.getInstance().getEditableGeodatabasePath("Plantio"));
    }

    @Test
    public void oGrupoBaixadoAbreOMapaEmEdicaoEAFotoDeUmaFeicaoVaiComAsEdicoes() throws Exception {
        sincronizar(this::grupoNaLista);

        ((ViewGroup) AppDriver.find(app.current(), "editaveis_recycler_view")).getChildAt(0).performClick();
        // Tapping the group's row opens the map; settle lets that activity start.
        app.settle();

        assertEquals(MapActivity.class, app.current().getClass());
        assertEquals("Plantio", ((Toolbar) AppDriver.find(app.current(), "edit_toolbar")).getTitle().toString());
        assertTrue(AppDriver.find(app.current(), "map_edit_new_feature").isShown());

        // a photo of the old field: the camera writes a JPEG where the app asks it to
        MapActivity mapa = (MapActivity) app.current();
        // Picks the old field that the photo will be attached to.
        MapaDeTesteRede.toque(mapa.getCurrentMapView(), MapaDeTesteRede.ponto(50, 50));
        anexos(mapa).findViewById(R.id.attachment_dialog_camera_button).performClick();
        // The camera button starts an activity for result, and its intent carries in EXTRA_OUTPUT
        // the Uri to write the photo to.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(mapa).getNextStartedActivityForResult();
        Uri destino = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream foto = new ByteArrayOutputStream();
        // An 8x6 JPEG, so the half-size thumbnail checked below is 4x3.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        // The bytes are written to that Uri through the activity's content resolver before the
        // result arrives, as the camera would write them.
        try (OutputStream saida = mapa.getContentResolver().openOutputStream(destino)) {
            foto.writeTo(saida);
        }
        // RESULT_OK for the same intent tells the app the file at that Uri is ready.
        Shadows.shadowOf(mapa).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowDialog.getLatestDialog().dismiss();
        // Saving commits the picked feature's edit with its attachment; the dialogs before and
        // after are dismissed so the next pick starts clean.
        app.act("click:map_edit_save_edit");
        ShadowDialog.getLatestDialog().dismiss();

        // picked again, the field lists the photo, its thumbnail (half size) made from the bytes fetched back
        MapaDeTesteRede.toque(mapa.getCurrentMapView(), MapaDeTesteRede.ponto(50, 50));
        // The attachment's name is the last path segment of the output Uri.
        String nome = destino.getLastPathSegment();
        View lista = anexos(mapa);
        assertEquals(nome, ((TextView) lista.findViewById(R.id.txvwNomeAnexo)).getText().toString());
        Bitmap miniatura = ((BitmapDrawable) ((ImageView) lista.findViewById(R.id.imvwAnexo)).getDrawable()).getBitmap();
        // Halving 8x6 gives 4x3.
        assertEquals("4x3", miniatura.getWidth() + "x" + miniatura.getHeight());
        ShadowDialog.getLatestDialog().dismiss();
        // Cancel leaves edit mode, and the positive button confirms it.
        app.act("click:map_edit_cancel_edit");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);

        // back on the editable layers, the sync sends the photo's bytes with the field's update
        app.act("back");
        // Two back presses and a confirmation return to the editable layers screen, where the sync
        // button is.
        app.act("back");
        MapaDeTesteRede.botaoDoDialogo(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        sincronizar(() -> !servidor.records("edicoes").isEmpty());
        // The photo goes with the first update, since the feature already existed on the server's
        // replica.
        JsonObject atualizada = servidor.records("edicoes").get(0).getAsJsonArray("edits").get(0).getAsJsonObject()
                .getAsJsonArray("updates").get(0).getAsJsonObject();
        JsonObject anexo = atualizada.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals(nome + " image/jpeg", anexo.get("name").getAsString() + " " + anexo.get("contentType").getAsString());
        // The data must be the Base64 of exactly the JPEG bytes written, so the upload sends the
        // file unchanged.
        assertEquals(Base64.getEncoder().encodeToString(foto.toByteArray()), anexo.get("data").getAsString());
    }
}
