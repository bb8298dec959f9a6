/*
 * Builds the fixture the map tests open. It writes the offline map package and basemap files into
 * the work folder, registers them through the app's DAOs for a logged user, and imports a base
 * registry holding the places to search. preparar calls criar while it builds the intent, and
 * criar runs AppDriver.fecharBancos and logs the user in before any DAO write, so baseCadastro's
 * import always comes after that. abrir starts the map screen with that intent. The geometry,
 * touch and view-text helpers are shared by the tests and all work in Web Mercator metres from X0,
 * Y0.
 */
package br.evvotec.gisagri.map;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.ProjetoDAO;
import br.evvotec.gisagri.dao.RegiaoDAO;
import br.evvotec.gisagri.dao.TipoAcaoDAO;
import br.evvotec.gisagri.dao.TipoEventoDAO;
import br.evvotec.gisagri.dao.UnidadeMedidaDAO;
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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The test map: a downloaded offline map (a small .mmpk holding a geodatabase with a layer of fields and one of
 * traps, and its own .tpk basemap) in the work folder, registered with the app's DAOs as a download registers it,
 * for a logged user; and the base registry the base download imports. Coordinates are Web Mercator metres around
 * a farm at lat -22.9, lon -47.06: fields are 200 m (on the map) squares side by side from (X0, Y0).
 */
public final class MapaDeTeste {
    /**
     * Map code; it is also the name of the map's folder under the work folder.
     */
    public static final String CD_MAPA = "101";
    /**
     * Basemap code; it names the basemap's folder and links the basemap to the map in the relation
     * table.
     */
    private static final int CD_BASEMAP = 7;
    /**
     * Example: X0 = merc(-47.06, 0) is about -5,238,695 m.
     */
    public static final double X0 = merc(-47.06, 0), Y0 = merc(-22.9, 1), LADO = 200;

    private MapaDeTeste() {
    }

    /** Longitude (i = 0) or latitude (i = 1) in Web Mercator metres. */
    private static double merc(double graus, int i) {
        // Spherical Mercator on the 6378137 m radius: x = R·λ and y = R·ln(tan(π/4 + φ/2)), both
        // with the angle in radians. Any i other than 0 takes the latitude branch.
        double r = Math.toRadians(graus);
        return 6378137 * (i == 0 ? r : Math.log(Math.tan(Math.PI / 4 + r / 2)));
    }

    /** A point on the map, in map metres from the first field's lower left corner. */
    public static Point ponto(double dx, double dy) {
        // No conversion is done: dx and dy are added in map metres, and at this latitude these are
        // about cos(22.9°) ≈ 0.92 times as long on the ground.
        return new Point(X0 + dx, Y0 + dy, SpatialReference.create(102100));
    }

    /**
     * Behind a granted licence, with the test map downloaded and the base registry imported (places as in
     * baseCadastro): the intent with which "My maps" opens the map screen.
     */
    public static Intent preparar(Object... lugares) throws Exception {
        // The licence and permissions come first, so the screen opens without asking for either.
        LicencaConcedida.gravar("STANDARD", "http://127.0.0.1:1/");
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // criar runs here, before baseCadastro, so the base import follows its database close and
        // login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra(MapActivity.PARAM_MAP, criar());
        baseCadastro(lugares);
        return intent;
    }

    /** Prepares as above and opens the map screen. */
    public static AppDriver abrir(Object... lugares) throws Exception {
        return new AppDriver().start(preparar(lugares));
    }

    /** A finger's tap (or long press) on the map view at a map point, and the time the gesture takes. */
    public static void toque(MapView mapView, Point ponto, boolean longo) {
        // The screen position comes from the view's current viewpoint, so the view must already be
        // laid out with the point on screen.
        android.graphics.Point tela = mapView.locationToScreen(ponto);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tela.x, tela.y, 0));
        // For a long press the main looper idles 800 ms while the finger is down. The up event's
        // time is read after that, so it lands 800 ms after the down event.
        if (longo) ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tela.x, tela.y, 0));
        // Runs what is posted in the 400 ms after the gesture, so callers can read its effect at
        // once.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** The texts of the shown text views under a view, in order, each followed by "|". */
    public static String textos(View v) {
        // A hidden view gives nothing for itself and everything under it, even children that are
        // set visible.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty text views add no separator. Example: "Sede da Fazenda", an empty view and "Local
        // exato" give "Sede da Fazenda|Local exato|".
        if (v instanceof TextView) return ((TextView) v).length() > 0 ? ((TextView) v).getText() + "|" : "";
        StringBuilder sb = new StringBuilder();
        // The loop condition also screens out views that are not groups; those give "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(textos(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Clicks the clickable view that holds the text view showing this text, under a view. */
    public static boolean clicar(View raiz, String texto) {
        // The search is depth first, and the first text view whose whole text equals texto wins.
        if (raiz instanceof TextView && texto.equals(((TextView) raiz).getText().toString())) {
            View v = raiz;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return true;
        }
        for (int i = 0; raiz instanceof ViewGroup && i < ((ViewGroup) raiz).getChildCount(); i++) {
            if (clicar(((ViewGroup) raiz).getChildAt(i), texto)) return true;
        }
        return false;
    }

    /** Writes the map's files, registers them and returns the map as "My maps" lists it. */
    public static GISagriMap criar() throws Exception {
        // Runs before the user is set and before any DAO write below.
        AppDriver.fecharBancos();
        GISagriApplication.setLoggedUser(new Usuario("teste", 1, "Usuário de teste", ""));
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead(), CD_MAPA);
        File gdb = new File(pasta, "dados.geodatabase");
        // geodatabase deletes any earlier file, so each call starts with an empty catalogue.
        SQLiteDatabase db = geodatabase(gdb);
        // The extra JSON is appended after the fields, so it must begin with a comma. Here it
        // makes CULTURA the type field, with a Soja type and a Milho type.
        tabela(db, 0, "TALHOES", "POLYGON", ", \"typeIdField\": \"CULTURA\", \"types\": [" + tipo("Soja") + ", " + tipo("Milho") + "]",
                "NOME TEXT", "CULTURA TEXT", "CD_PROJETO INTEGER");
        tabela(db, 1, "ARMADILHAS", "POINT", "", "CODIGO TEXT");
        for (int i = 0; i < 2; i++) {
            // Values go in the order OBJECTID, NOME, CULTURA, CD_PROJETO, SHAPE. CD_PROJETO 50 is
            // the project baseCadastro inserts. Field 1 is Soja at X0 and field 2 is Milho at X0 +
            // 200.
            db.execSQL("INSERT INTO TALHOES VALUES (?, ?, ?, 50, ?)",
                    new Object[]{i + 1, "Talhão " + (i + 1), i == 0 ? "Soja" : "Milho", quadrado(X0 + i * LADO, Y0, LADO, LADO)});
        }
        // The trap sits at the first field's centre, (100, 100) m from the corner.
        db.execSQL("INSERT INTO ARMADILHAS VALUES (1, 'ARM-01', ?)", new Object[]{String.format(Locale.ROOT,
                "{\"x\": %f, \"y\": %f, \"spatialReference\": {\"wkid\": 102100}}", X0 + LADO / 2, Y0 + LADO / 2)});
        db.close();
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so the
        // JSON stays valid. The box is both fields with a 200 m margin: x from -200 to 600 m and y
        // from -200 to 400 m around the corner.
        String extent = String.format(Locale.ROOT, "{\"xmin\": %f, \"ymin\": %f, \"xmax\": %f, \"ymax\": %f, \"spatialReference\":"
                + " {\"wkid\": 102100}}", X0 - LADO, Y0 - LADO, X0 + 3 * LADO, Y0 + 2 * LADO);
        // The package holds map.json, naming both tables and the initial viewpoint, and the
        // geodatabase under its own file name.
        zip(new File(pasta, "fazenda.mmpk"), "map.json", "{\"layers\": [{\"geodatabase\": \"dados.geodatabase\", \"table\":"
                + " \"TALHOES\", \"name\": \"Talhões\"}, {\"geodatabase\": \"dados.geodatabase\", \"table\": \"ARMADILHAS\", \"name\":"
                + " \"Armadilhas\"}], \"initialViewpoint\": " + extent + "}", gdb);
        // Only the copy inside the package stays in the map folder.
        gdb.delete();
        File tpk = new File(FileManager.getCurrentWorkFolderOnlyToRead(), CD_BASEMAP + "/fazenda.tpk");
        // The basemap archive holds only its tile cache description, with the same extent and a
        // single level.
        zip(tpk, "tilecache.json", "{\"extent\": " + extent + ", \"levels\": [{\"level\": 0, \"scale\": 72223.8}]}", null);

        // The map row carries the same box as the extent above.
        Map map = new Map();
        map.setCdMapaRuntime(CD_MAPA);
        map.setName("Fazenda Modelo");
        map.setDescription("Mapa de teste");
        map.setDataCriacaoArquivo(new Date());
        map.setUnZipPath(pasta.getPath());
        map.setGeoDatabaseName("");
        map.setLlX(X0 - LADO);
        map.setLlY(Y0 - LADO);
        map.setUrX(X0 + 3 * LADO);
        map.setUrY(Y0 + 2 * LADO);
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario(CD_MAPA);
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(map);
        Basemap basemap = new Basemap();
        basemap.setCdBasemap(CD_BASEMAP);
        basemap.setNome("Imagem da fazenda");
        basemap.setDataCriacao(new Date());
        basemap.setPathUnZip(tpk.getPath());
        Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);
        Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel(CD_MAPA, CD_BASEMAP);
        // Returns the first listed map, so the fixture expects this map to be the user's only
        // download.
        return Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser().get(0);
    }

    /**
     * Imports a small base registry DB as the base download does (BaseDAO.saveBaseToDB): the map-view action type,
     * a region with a project, units, an event type per geometry, and places to search, each given as name, xmin,
     * ymin, xmax, ymax in degrees.
     */
    public static void baseCadastro(Object... lugares) throws Exception {
        // A fixed file in the cache folder. It is deleted first so no earlier run's tables clash
        // with the CREATE TABLE statements.
        File arquivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "base.db");
        arquivo.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        // The DAOs create their own tables, so the inserts below must follow their column order.
        new TipoAcaoDAO().create(db);
        new RegiaoDAO().create(db);
        new ProjetoDAO().create(db);
        new UnidadeMedidaDAO().create(db);
        new TipoEventoDAO().create(db);
        db.execSQL("CREATE TABLE VW_GIS_GEOCODE (DCR_GEOCODE TEXT, ENV_XMIN REAL, ENV_YMIN REAL, ENV_XMAX REAL, ENV_YMAX REAL,"
                + " CEN_X REAL, CEN_Y REAL)");
        db.execSQL("INSERT INTO GIS_TIPO_ACAO VALUES (1, 'Visualização de mapa', 'VISUALIZACAO_MAPA_RUNTIME', 'GIS_MAPA_RUNTIME',"
                + " NULL, 'A')");
        db.execSQL("INSERT INTO CFG_REGIAO VALUES (5, 'R5', 'Região Sul')");
        db.execSQL("INSERT INTO CFG_PROJETO VALUES (50, 5, 'Fazenda Modelo', 'P50')");
        db.execSQL("INSERT INTO CFG_UNIDADE_MEDIDA VALUES (1, 'Metros'), (2, 'Hectares')");
        // One event type per geometry, codes 1 to 3. Code 3, the area type, is the one a drawn
        // polygon is saved with.
        db.execSQL("INSERT INTO CFG_TIPO_EVENTO VALUES (1, 'Praga', 'PTO'), (2, 'Erosão', 'LIN'), (3, 'Falha de plantio', 'POL')");
        // Reads the places in groups of five and ignores a trailing incomplete group. The bounds
        // must be Double values, since an Integer fails the cast. Example: Sede's -47.06, -22.9,
        // -47.058, -22.898 gives the centre (-47.059, -22.899).
        for (int i = 0; i + 4 < lugares.length; i += 5) {
            double x0 = (Double) lugares[i + 1], y0 = (Double) lugares[i + 2], x1 = (Double) lugares[i + 3], y1 = (Double) lugares[i + 4];
            db.execSQL("INSERT INTO VW_GIS_GEOCODE VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{lugares[i], x0, y0, x1, y1, (x0 + x1) / 2, (y0 + y1) / 2});
        }
        db.close();
        Database.TABLE_CFG_BASE_CADASTRO.saveBaseToDB(arquivo.getPath());
    }

    /** A new geodatabase file in the map stand-in's format (see its Geodatabase class), open for tables. */
    public static SQLiteDatabase geodatabase(File arquivo) {
        // Parent folders are made and any earlier file deleted, so the table creation does not
        // meet existing tables.
        arquivo.getParentFile().mkdirs();
        arquivo.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        db.execSQL("CREATE TABLE GDB_ServiceItems (DatasetName TEXT, ItemInfo TEXT)");
        return db;
    }

    /** A feature table: OBJECTID, the given "NAME TYPE" columns (TEXT or INTEGER) and SHAPE, in 102100. */
    public static void tabela(SQLiteDatabase db, int id, String nome, String geometria, String extra, String... colunas) {
        // Example: colunas {"NOME TEXT"} gives the fields OBJECTID (OID), NOME (TEXT) and SHAPE
        // (GEOMETRY). Column types go into the catalogue exactly as written.
        StringBuilder campos = new StringBuilder(campo("OBJECTID", "OID"));
        for (String c : colunas) campos.append(", ").append(campo(c.split(" ")[0], c.split(" ")[1]));
        campos.append(", ").append(campo("SHAPE", "GEOMETRY"));
        // The comma is added only when there are columns, so a table with none still gets valid
        // SQL. SHAPE holds the geometry JSON as text.
        db.execSQL("CREATE TABLE " + nome + " (OBJECTID INTEGER PRIMARY KEY" + (colunas.length > 0 ? ", " : "")
                + String.join(", ", colunas) + ", SHAPE TEXT)");
        db.execSQL("INSERT INTO GDB_ServiceItems VALUES (?, ?)", new Object[]{nome, "{\"id\": " + id + ", \"name\": \"" + nome
                + "\", \"description\": \"" + nome + "\", \"defaultVisibility\": true, \"geometryType\": \"" + geometria
                + "\", \"wkid\": 102100, \"fields\": [" + campos + "]" + extra + "}"});
    }

    private static String campo(String nome, String tipo) {
        // The first character is kept and the rest lower-cased: OBJECTID gives Objectid and
        // CD_PROJETO gives Cd_projeto. The identify test expects these aliases.
        String alias = nome.charAt(0) + nome.substring(1).toLowerCase();
        return "{\"name\": \"" + nome + "\", \"alias\": \"" + alias + "\", \"type\": \"" + tipo + "\"}";
    }

    private static String tipo(String cultura) {
        // Each culture becomes a type whose single template sets CULTURA to that culture.
        return "{\"id\": \"" + cultura + "\", \"name\": \"" + cultura + "\", \"templates\": [{\"name\": \"" + cultura
                + "\", \"attributes\": {\"CULTURA\": \"" + cultura + "\"}}]}";
    }

    /** A rectangle's Esri JSON, from its lower left corner. */
    static String quadrado(double x, double y, double largura, double altura) {
        // Five points: lower left, upper left, upper right, lower right and the first again. The
        // ring is therefore closed and runs clockwise.
        return String.format(Locale.ROOT, "{\"rings\": [[[%f, %f], [%f, %f], [%f, %f], [%f, %f], [%f, %f]]], \"spatialReference\":"
                + " {\"wkid\": 102100}}", x, y, x, y + altura, x + largura, y + altura, x + largura, y, x, y);
    }

    private static void zip(File zip, String json, String texto, File arquivo) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The text entry always comes first; the file entry, when given, follows under the
            // file's own name.
            out.putNextEntry(new ZipEntry(json));
            out.write(texto.getBytes(StandardCharsets.UTF_8));
            if (arquivo != null) {
                out.putNextEntry(new ZipEntry(arquivo.getName()));
                out.write(Files.readAllBytes(arquivo.toPath()));
            }
        }
    }
}
