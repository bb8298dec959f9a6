/*
 * Builds the map for the route, edit, cube and insight tests, and holds the helpers those tests
 * use to act on it. Calls go in the order preparar, mapa, abrir. preparar writes the licence,
 * closes the app's databases through AppDriver and logs user 1 in. mapa writes the geodatabase and
 * basemap folder and registers them, and abrir starts the map screen with the map that mapa
 * returns. All geometry is given in metres from the first field's corner (X0, Y0); graus turns
 * such offsets back into degrees for GPS locations. The touch and dialog helpers idle the main
 * looper after acting, so the result is ready to read.
 */
package br.evvotec.gisagri.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.Basemap;
import br.evvotec.gisagri.models.Map;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The map of the route, edit, cube and insight tests: a downloaded map (a local geodatabase with a layer of
 * two fields side by side, COD_TALHAO 11 and 12, and one of roads; a tile package folder as basemap), registered with the
 * app's DAOs as a download registers it, for logged user 1. Web Mercator metres around lon -47.06, lat -22.9.
 */
final class MapaDeTesteRede {
    static final String CD_MAPA = "301";
    /**
     * Same corner as MapaDeTeste: X0 is about -5,238,695 m.
     */
    static final double X0 = merc(-47.06, false), Y0 = merc(-22.9, true), LADO = 200;

    private MapaDeTesteRede() {
    }

    static double merc(double graus, boolean latitude) {
        double r = Math.toRadians(graus);
        // false gives x = R·λ and true gives y = R·ln(tan(π/4 + φ/2)), with the angle in radians.
        return 6378137 * (latitude ? Math.log(Math.tan(Math.PI / 4 + r / 2)) : r);
    }

    /** Longitude and latitude of the point dx, dy metres from the first field's corner. */
    static double[] graus(double dx, double dy) {
        // Inverse of merc: lon = x/R and lat = atan(sinh(y/R)), both turned into degrees. Example:
        // graus(0, 0) gives back about (-47.06, -22.9).
        return new double[]{Math.toDegrees((X0 + dx) / 6378137), Math.toDegrees(Math.atan(Math.sinh((Y0 + dy) / 6378137)))};
    }

    /** A point dx, dy metres from the first field's lower left corner. */
    static Point ponto(double dx, double dy) {
        return new Point(X0 + dx, Y0 + dy, SpatialReference.create(102100));
    }

    /** Behind a granted licence (env settings as key, value...), with fresh DAOs and the test user logged in. */
    static void preparar(String urlGisRest, String... ambiente) {
        // Environment settings pass through to the licence as key, value pairs.
        LicencaConcedida.gravar("STANDARD", urlGisRest, ambiente);
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Closes the app's databases before logging in, so mapa must be called after this.
        AppDriver.fecharBancos();
        GISagriApplication.setLoggedUser(new Usuario("teste", 1, "Usuário de teste", ""));
    }

    static File pastaDeTrabalho() {
        // Made if missing, so the map and basemap folders below can be created inside it.
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead());
        pasta.mkdirs();
        return pasta;
    }

    /** Writes the map's files, registers the download and returns the map as "My maps" lists it. */
    static GISagriMap mapa() throws Exception {
        File pasta = new File(pastaDeTrabalho(), CD_MAPA);
        pasta.mkdirs();
        // Fields 11 (Soja) at (0, 0) and 12 (Milho) at (200, 0), each a 200 m square. The file
        // name matches the geodatabase name set on the map row below.
        File gdb = geodatabase(new File(pasta, "fazenda.geodatabase"), 0, "TALHOES", "POLYGON", "COD_TALHAO INTEGER, CULTURA TEXT",
                new Object[]{11, "Soja", quadrado(0, 0, LADO)}, new Object[]{12, "Milho", quadrado(LADO, 0, LADO)});
        // The roads go into the same file as table id 1 and share its catalogue.
        tabela(gdb, 1, "ESTRADAS", "POLYLINE", "NOME TEXT, MAX_SPEED INTEGER", estradas());
        // The basemap is a folder, 9/fazenda, holding only tilecache.json with the map's extent.
        // The 9 is its basemap code below.
        File tpk = new File(pastaDeTrabalho(), "9/fazenda");
        tpk.mkdirs();
        try (FileWriter w = new FileWriter(new File(tpk, "tilecache.json"))) {
            w.write("{\"extent\": " + extent() + "}");
        }
        Map map = new Map();
        map.setCdMapaRuntime(CD_MAPA);
        map.setName("Fazenda Rede");
        map.setDescription("Mapa de teste");
        map.setDataCriacaoArquivo(new Date());
        map.setDataDownload(new Date());
        map.setUnZipPath(pasta.getPath());
        map.setGeoDatabaseName("fazenda.geodatabase");
        map.setLlX(X0 - LADO);
        map.setLlY(Y0 - LADO);
        map.setUrX(X0 + 3 * LADO);
        map.setUrY(Y0 + 2 * LADO);
        // Here the map row is inserted before its user relation.
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(CD_MAPA);
        Basemap basemap = new Basemap();
        basemap.setCdBasemap(9);
        basemap.setNome("Imagem");
        basemap.setDataCriacao(new Date());
        basemap.setPathUnZip(tpk.getPath());
        Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);
        Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(CD_MAPA, 9);
        // Returns the first listed map, so the setup expects this map to be the user's only
        // download.
        return Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser().get(0);
    }

    /** Opens the map screen on the map, as "My maps" does. */
    static AppDriver abrir(GISagriMap mapa) {
        return new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.PARAM_MAP, mapa));
    }

    /**
     * A geodatabase file in the map stand-in's format with one feature table (service layer id): OBJECTID,
     * the given columns ("NAME TYPE, ..." in SQLite types TEXT, INTEGER, REAL) and SHAPE; each row is
     * the columns' values then the geometry's Esri JSON.
     */
    static File geodatabase(File arquivo, int id, String tabela, String geometria, String colunas, Object[]... linhas) {
        arquivo.getParentFile().mkdirs();
        // Deleting first makes the file start with only this table, because tabela appends to
        // whatever file it is given.
        arquivo.delete();
        return tabela(arquivo, id, tabela, geometria, colunas, linhas);
    }

    /** Adds a feature table (with one template, named as the table, and attachments) to a geodatabase file (see geodatabase). */
    static File tabela(File arquivo, int id, String tabela, String geometria, String colunas, Object[]... linhas) {
        StringBuilder campos = new StringBuilder("{\"name\": \"OBJECTID\", \"type\": \"OID\"}");
        // colunas must hold at least one "NAME TYPE" pair. An empty string gives one part with no
        // type and fails on c[1].
        for (String coluna : colunas.split(",\\s*")) {
            String[] c = coluna.split(" ");
            // SQLite types map to field types: TEXT stays TEXT, REAL becomes DOUBLE, DATE stays
            // DATE, and anything else becomes INTEGER. Example: "COD_TALHAO INTEGER, CULTURA TEXT"
            // gives the fields OBJECTID, COD_TALHAO, CULTURA and SHAPE.
            String tipo = c[1].equals("TEXT") ? "TEXT" : c[1].equals("REAL") ? "DOUBLE" : c[1].equals("DATE") ? "DATE" : "INTEGER";
            campos.append(", {\"name\": \"").append(c[0]).append("\", \"type\": \"").append(tipo).append("\"}");
        }
        campos.append(", {\"name\": \"SHAPE\", \"type\": \"GEOMETRY\"}");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        // IF NOT EXISTS lets a second table join the first table's catalogue. The feature table
        // itself has no such guard, so adding the same table twice fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS GDB_ServiceItems (DatasetName TEXT, ItemInfo TEXT)");
        db.execSQL("CREATE TABLE " + tabela + " (OBJECTID INTEGER PRIMARY KEY, " + colunas + ", SHAPE TEXT)");
        db.execSQL("INSERT INTO GDB_ServiceItems VALUES (?, ?)", new Object[]{tabela, "{\"id\": " + id + ", \"name\": \"" + tabela
                + "\", \"description\": \"\", \"defaultVisibility\": true, \"geometryType\": \"" + geometria
                + "\", \"wkid\": 102100, \"fields\": [" + campos + "], \"templates\": [{\"name\": \"" + tabela + "\"}], \"hasAttachments\": true}"});
        // One placeholder per value of the first row, so every row must have that length. Example:
        // {11, "Soja", shape} gives "?, ?, ?". With no rows the string goes unused.
        String marcas = "?" + ", ?".repeat(linhas.length == 0 ? 0 : linhas[0].length - 1);
        // OBJECTID is inserted as NULL, so SQLite numbers the rows 1, 2, and so on.
        for (Object[] linha : linhas) db.execSQL("INSERT INTO " + tabela + " VALUES (NULL, " + marcas + ")", linha);
        db.close();
        return arquivo;
    }

    /** The farm's roads (name, speed limit in km/h, line): A east below the fields, B north from its end, C north from its start. */
    static Object[][] estradas() {
        // All three run 100 m outside the fields, which span 0 to 400 by 0 to 200. A runs along y
        // = -100 from x = -100 to 500. B runs up x = 500 and C up x = -100, both to y = 300.
        return new Object[][]{{"Estrada A", 20, linha(-100, -100, 500, -100)}, {"Estrada B", 20, linha(500, -100, 500, 300)},
                {"Estrada C", 20, linha(-100, -100, -100, 300)}};
    }

    static String quadrado(double dx, double dy, double lado) {
        // Unlike MapaDeTeste.quadrado, dx and dy are offsets from the corner, not map coordinates.
        double x = X0 + dx, y = Y0 + dy;
        return String.format(Locale.ROOT, "{\"rings\": [[[%f, %f], [%f, %f], [%f, %f], [%f, %f], [%f, %f]]],"
                + " \"spatialReference\": {\"wkid\": 102100}}", x, y, x, y + lado, x + lado, y + lado, x + lado, y, x, y);
    }

    /** A polyline through the points dx0, dy0, dx1, dy1, ... */
    static String linha(double... d) {
        StringBuilder s = new StringBuilder("{\"paths\": [[");
        // Reads d in pairs; an odd count fails on d[i + 1].
        for (int i = 0; i < d.length; i += 2) {
            s.append(i == 0 ? "" : ", ").append(String.format(Locale.ROOT, "[%f, %f]", X0 + d[i], Y0 + d[i + 1]));
        }
        return s.append("]], \"spatialReference\": {\"wkid\": 102100}}").toString();
    }

    private static String extent() {
        // The same box as the map row's corners: a 200 m margin around both fields.
        return String.format(Locale.ROOT, "{\"xmin\": %f, \"ymin\": %f, \"xmax\": %f, \"ymax\": %f, \"spatialReference\": {\"wkid\": 102100}}",
                X0 - LADO, Y0 - LADO, X0 + 3 * LADO, Y0 + 2 * LADO);
    }

    /** A GPS fix at dx, dy metres from the first field's corner, at that speed (m/s), a second after the last. */
    static void gps(double dx, double dy, float velocidade) {
        // Advancing the clock by a second first means the location's times, read afterwards, fall
        // a second after the last one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(graus(dx, dy)[0]);
        fix.setLatitude(graus(dx, dy)[1]);
        fix.setAccuracy(3);
        fix.setSpeed(velocidade);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(gps).simulateLocation(fix);
        // Delivers the simulated location to listeners before returning.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the view with that id in the dialog on screen. */
    static String textoDoDialogo(int id) {
        // Requires the latest alert dialog to hold a TextView with that id.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    /** The user presses that button (DialogInterface.BUTTON_...) of the dialog on screen. */
    static void botaoDoDialogo(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        // Runs what the click posts, before the caller looks again.
        ShadowLooper.idleMainLooper();
    }

    /** The first text view under root showing that text. */
    static TextView porTexto(View root, String texto) {
        // contentEquals compares the characters whatever CharSequence the view holds, so styled
        // text also matches. The search is depth first and returns null when nothing matches.
        if (root instanceof TextView && texto.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView v = porTexto(((ViewGroup) root).getChildAt(i), texto);
            if (v != null) return v;
        }
        return null;
    }

    /** A finger's tap on the map view at a map point. */
    static void toque(MapView mapView, Point ponto) {
        // 50 ms is a plain tap, well under the 800 ms of a long press.
        toque(mapView, ponto, 50);
    }

    /** A finger on the map view at a map point for that long (800 ms is a long press). */
    static void toque(MapView mapView, Point ponto, long ms) {
        android.graphics.Point tela = mapView.locationToScreen(ponto);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tela.x, tela.y, 0));
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        // The up event's time is t + ms, computed here rather than read from the clock, so the
        // held time is exact.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, tela.x, tela.y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }
}
