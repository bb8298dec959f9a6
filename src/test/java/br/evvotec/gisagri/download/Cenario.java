/*
 * Gathers the shared setup and the helpers of the download tests. The constructor clears the app's
 * statics that outlive a test, starts the server, and sets the licence, permissions, GPS, Wi-Fi
 * and free space. The seeding methods fill either the server's folder (mapa, basemap, cadastro) or
 * the device's DAOs and preferences (mapaBaixado, primeiroAcesso). entrar reaches the main screen,
 * esperar moves the app forward until a condition holds, and textos, naTela and deslizar read or
 * act on the current screen. The server must be stopped with parar at the end of each test.
 */
package br.evvotec.gisagri.download;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.SplashScreenActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ProjetoDAO;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.HostDownloads;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.services.DownloadManagerReceiver;
import br.evvotec.gisagri.utils.GISagriApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the download tests start from: the replacement backend with its data folder, a granted
 * licence pointing at it, and the user "joao" (code 7) logged in, as the login screen leaves the
 * app; the app's statics that outlive a test are reset first.
 */
final class Cenario {
    /**
     * The user code is given to the server's user and is also part of the firstAccessDone_ key,
     * which links primeiroAcesso to the licence the constructor writes.
     */
    static final long CD_USUARIO = 7;

    final ServidorGisRest servidor = new ServidorGisRest();
    /**
     * The requests the app enqueues in DownloadManager stay pending until esperar calls
     * completePending.
     */
    final HostDownloads downloads = new HostDownloads();
    final String url;
    private final File servidorPasta;

    Cenario(File pasta, boolean syncCenter) throws Exception {
        // These statics are shared by all tests in the same JVM, so they are cleared before the
        // server and the licence are set up.
        AppDriver.fecharBancos();
        // Clearing the static drops any DownloadManagerReceiver left over from an earlier test.
        ReflectionHelpers.setStaticField(DownloadManagerReceiver.class, "receiver", null);
        // the app leaves cursors open; their warnings would bury the screens printed
        ReflectionHelpers.callStaticMethod(Class.forName("dalvik.system.CloseGuard"), "setEnabled",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        GISagriApplication.GISagriShareParameter = null;

        servidorPasta = pasta;
        // The server starts before the licence is written, because the licence carries its url.
        url = servidor.start(pasta);
        servidor.addUser("joao", "senha", "João", CD_USUARIO);
        // firstAccessDone_7 set to true skips the mandatory first use; primeiroAcesso removes it
        // for the tests that go through that first use.
        LicencaConcedida.gravar("BASIC", url, "SYNC_CENTER", syncCenter ? "S" : "N",
                "firstAccessDone_" + CD_USUARIO, "true");
        // With no logged user, entrar goes through the login screen.
        GISagriApplication.setLoggedUser(null);
        // granted at the start (permission screen), GPS on
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Wi-Fi is the default; tests call rede to switch to mobile data.
        rede(ConnectivityManager.TYPE_WIFI);
        // the device's free space: 1 GB
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 262144, 262144);
    }

    /** Starts the app from the launcher and logs in as joao on the login screen: the main screen. */
    AppDriver entrar() throws Exception {
        AppDriver app = new AppDriver();
        app.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        app.entrar("joao", "senha");
        // The main activity comes only after the login's later steps, so esperar moves the app
        // until GISagriMobileActivity is current, for up to 20 s.
        esperar(app, () -> app.current() instanceof GISagriMobileActivity);
        return app;
    }

    /**
     * Lets the app work, the download service completing what it enqueues, until the condition
     * holds (up to 20 s). The main looper moves on only while the app's own threads are idle: its
     * DAOs share one connection per table that each call opens and closes.
     */
    void esperar(AppDriver app, BooleanSupplier condicao) throws Exception {
        // One deadline covers the whole wait. A condition that never holds ends the loop after 20
        // s without an error here, and the caller's assertions then fail.
        long fim = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean() && System.currentTimeMillis() < fim) {
            AppDriver.awaitAppThreads(fim);
            // Each pass moves the main looper's clock by one second, so the app's countdowns
            // advance at that pace; a 5 s countdown takes about five passes.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppDriver.awaitAppThreads(fim);
            // the completion broadcast is delivered at once, before any timer of the app runs
            if (downloads.completePending() > 0) ShadowLooper.idleMainLooper();
            // the driver follows the screens the app opens
            if (Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || app.current().isFinishing()) app.settle();
        }
        // This also runs when the condition already held, so the caller always sees the app's
        // threads idle.
        AppDriver.awaitAppThreads(fim);
        // what is due now, without moving the clock: the app's timers stay pending
        ShadowLooper.idleMainLooper();
    }

    /** The texts on the current screen and its open dialog, in screen order. */
    static List<String> textos(AppDriver app) {
        List<String> textos = new ArrayList<>();
        juntar(app.current().getWindow().getDecorView(), textos);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) juntar(dialogo.getWindow().getDecorView(), textos);
        return textos;
    }

    /**
     * It walks depth-first in child order; a view that is not VISIBLE hides its whole subtree, and
     * empty texts are skipped.
     */
    private static void juntar(View v, List<String> textos) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) textos.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), textos);
    }

    /** The first shown view with that id on the current screen, or null. */
    static View naTela(AppDriver app, String id) {
        Activity a = app.current();
        // The id name is turned into a resource id in the app's package before the tree is
        // searched.
        return achar(a.getWindow().getDecorView(), a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    /**
     * The first match in depth-first order is returned; a hidden parent hides its subtree, so a
     * view inside it is not found even when the id matches.
     */
    private static View achar(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        View achado = null;
        // The loop stops at the first child subtree that holds the id.
        for (int i = 0; achado == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            achado = achar(((ViewGroup) v).getChildAt(i), id);
        }
        return achado;
    }

    /** Stops the server once the app's threads are done with it, so none carries over to the next test. */
    void parar() throws InterruptedException {
        AppDriver.awaitAppThreads(System.currentTimeMillis() + 10000);
        servidor.stop();
    }

    /**
     * A map for the server: MAPA/&lt;id&gt;.json, and in MAPA/&lt;id&gt;/ its package &lt;id&gt;.mmpk (sync
     * center) and its geodatabase data/&lt;id&gt;.geodatabase (legacy API).
     */
    void mapa(String id, String nome, String... basemaps) throws Exception {
        // The map's JSON holds the name, the description "Talhões de " + nome, a fixed extent, and
        // the basemap ids joined with commas: mapa("10", "X", "3") gives "basemaps":[3], and no
        // ids give an empty array.
        servidor.putFile("MAPA/" + id + ".json", ("{\"name\":\"" + nome + "\",\"description\":\"Talhões de " + nome + "\","
                + "\"extent\":{\"xMin\":-5300000,\"yMin\":-2500000,\"xMax\":-5290000,\"yMax\":-2490000},"
                + "\"basemaps\":[" + String.join(",", basemaps) + "]}").getBytes(StandardCharsets.UTF_8));
        // The .mmpk is a zip with a single map.json whose layers list is empty.
        servidor.putFile("MAPA/" + id + "/" + id + ".mmpk", zip("map.json", "{\"layers\":[]}"));
        // The geodatabase holds the text servidor; tests compare it with the device copy's text
        // local to tell whether an update replaced the file.
        servidor.putFile("MAPA/" + id + "/data/" + id + ".geodatabase", "servidor".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A map the logged user downloaded the day before, as the download screens record it (the
     * app's DAOs) with its geodatabase in the work folder; its extent is 10 km wide from xMin
     * (Web Mercator; -5300000 is near 47.6° W), at 21.9° S.
     */
    Map mapaBaixado(String id, String nome, double xMin) throws Exception {
        // This is the same folder layout the download test asserts: the external files folder,
        // then GISagri Mobile/PRD/<id>/.
        File pastaMapa = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "GISagri Mobile/PRD/" + id);
        new File(pastaMapa, "data").mkdirs();
        Files.write(new File(pastaMapa, "data/" + id + ".geodatabase").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        // 24 * 3600 * 1000 is 86,400,000 ms, within int range, so the product is exact before it
        // is widened to long.
        Date ontem = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
        // The extent goes in as xMin + 10000, -2490000, xMin, -2500000; for xMin -5300000 that is
        // -5290000, -2490000, -5300000, -2500000, the server's xMax, yMax, xMin and yMin.
        Map mapa = new Map(id, nome, "Talhões de " + nome, url + "api/Legacy/Files/MAPA/" + id + ".zip", ontem,
                xMin + 10000, -2490000, xMin, -2500000);
        mapa.setUnZipPath(pastaMapa.getPath() + "/");
        mapa.setDataDownload(ontem);
        mapa.setGeoDatabaseName(id + ".geodatabase");
        // The map is linked to the logged user by id, then stored with the unzip path, download
        // date and geodatabase name set above.
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(id);
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(mapa);
        return mapa;
    }

    /** Swipes the list's row at that position, as the finger does: ItemTouchHelper.LEFT or RIGHT. */
    static void deslizar(RecyclerView lista, int posicao, int direcao) {
        // It finds the ItemTouchHelper among the item decorations, reads its private mCallback by
        // reflection and calls onSwiped directly, with no touch events. A list without one is left
        // unchanged, and the row at posicao must be laid out to have a view holder.
        for (int i = 0; i < lista.getItemDecorationCount(); i++) {
            if (lista.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback callback = ReflectionHelpers.getField(lista.getItemDecorationAt(i), "mCallback");
                callback.onSwiped(lista.findViewHolderForAdapterPosition(posicao), direcao);
            }
        }
    }

    /** The device's network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    static void rede(int tipo) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected one of that type, with subtype 0.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, tipo, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** The user has not synced yet on this device: the Sync Center's first use comes first. */
    void primeiroAcesso() {
        // apply writes to disk later but updates the in-memory preferences at once, so the next
        // login already sees the key gone.
        RuntimeEnvironment.getApplication().getSharedPreferences("GISagriPreferences_PRD", Context.MODE_PRIVATE).edit()
                .remove("firstAccessDone_" + CD_USUARIO).apply();
    }

    /** The client's register (METADADO_DB/basecadastro.db), made with the app's DAO: one project. */
    void cadastro(String projeto) throws Exception {
        // The file sits in the server's folder, so the server can serve it under
        // METADADO_DB/basecadastro.db.
        File db = new File(servidorPasta, "METADADO_DB/basecadastro.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
        ProjetoDAO projetos = new ProjetoDAO();
        // The projects table gets the app's own schema; CentralSincronizacaoTest later adds a
        // column to create a mismatch.
        projetos.create(sql);
        // The bound arguments fill the four columns in order; the third is the project name that
        // tests read back with getNomProjeto.
        sql.execSQL("insert into " + projetos.TABLE_NAME + " values (?, ?, ?, ?)", new Object[]{1, 1, projeto, "P1"});
        sql.close();
    }

    /** A basemap for the server: BASEMAP/&lt;id&gt;.json and BASEMAP/&lt;id&gt;.tpk. */
    void basemap(String id, String nome) throws Exception {
        // The .tpk is a zip holding tilecache.json with the same extent that mapa gives the maps.
        servidor.putFile("BASEMAP/" + id + ".json", ("{\"name\":\"" + nome + "\"}").getBytes(StandardCharsets.UTF_8));
        servidor.putFile("BASEMAP/" + id + ".tpk", zip("tilecache.json", "{\"extent\":{\"xmin\":-5300000,\"ymin\":-2500000,"
                + "\"xmax\":-5290000,\"ymax\":-2490000,\"spatialReference\":{\"wkid\":102100}}}"));
    }

    /**
     * It builds a one-entry zip in memory; the try-with-resources closes the stream, writing the
     * zip's end records before the bytes are taken.
     */
    static byte[] zip(String nome, String conteudo) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(nome));
            zip.write(conteudo.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
