/*
 * Builds the partner app's side of a GISagriLink call for the tests and seeds the device with an
 * application that a previous sync left behind. A test first calls sincronizada when the map must
 * already exist. It then builds the JSON call with parametro and passes it to chamar, which starts
 * ExternalCallActivity and keeps that instance in chamada so the result can be read afterwards.
 * The lifecycle observer is registered only while the activity starts, so activities opened later,
 * such as the map screen, never replace chamada.
 */
package br.evvotec.gisagri.link;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import br.evvotec.gisagri.ExternalCallActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkAppConfig;
import br.evvotec.gisagri.utils.FileManager;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

/**
 * The partner app's side of GISagriLink: its call (the JSON parameter in EXTRA_TEXT) and the screen
 * that receives the answer; and application APP1 as an earlier SYNC left it on this device: its
 * config and its map, a geodatabase in the map stand-in's format with two fields (TALHOES, code
 * T-01 and T-02, 200 m squares side by side from X, Y in Web Mercator) and a road (ESTRADAS).
 */
final class AplicacaoLink {
    /**
     * Lower-left corner of the first field and its side, in Web Mercator metres (wkid 102100). The
     * second field starts at X + LADO, so both fields together span X to X + 400 and Y to Y + 200.
     */
    static final double X = -5238778.9, Y = -2620060.3, LADO = 200;

    /** The ExternalCallActivity the call started, whose result the partner app gets. */
    Activity chamada;

    private AplicacaoLink() {
    }

    /**
     * Fixed credentials and display title with the action spliced in. extras is appended raw after
     * the tools array, so it must be empty or start with a comma. Tests remove a key with
     * String.replace on the exact text written here, so editing this text can break them.
     */
    static String parametro(String acao, String extras) {
        return "{\"application_id\": \"APP1\", \"application_key\": \"K1\", \"client_key\": \"CLI-1\", \"user_id\": 7,"
                + " \"environment\": \"PRD\", \"action\": \"" + acao + "\", \"login\": \"joao\", \"password\": \"c2VuaGEx\","
                + " \"display\": {\"title\": \"Escolha o talhão\"}, \"tools\": []" + extras + "}";
    }

    /** The call as the partner app sends it; the activity it starts is kept in chamada. */
    static AplicacaoLink chamar(br.evvotec.gisagri.devtools.AppDriver app, Intent intent) {
        AplicacaoLink link = new AplicacaoLink();
        // Only the first ExternalCallActivity created is kept; the null check stops a later one
        // from overwriting it.
        Application.ActivityLifecycleCallbacks observador = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof ExternalCallActivity && link.chamada == null) link.chamada = a;
            }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(observador);
        // setClass names ExternalCallActivity directly, so the intent's action and type do not
        // choose the activity. The passed intent itself is modified.
        app.start(intent.setClass(RuntimeEnvironment.getApplication(), ExternalCallActivity.class));
        // Unregistered as soon as start returns, so activities created later in the test are not
        // observed.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(observador);
        return link;
    }

    static AplicacaoLink chamar(br.evvotec.gisagri.devtools.AppDriver app, String parametro) {
        // Sends the JSON the way a share does: ACTION_SEND, type text/plain, JSON in EXTRA_TEXT.
        return chamar(app, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, parametro));
    }

    /**
     * Creates link/APP1 under the work folder and writes app1.geodatabase there, then records the
     * app and its map in the DAOs. The CREATE TABLE statements have no IF NOT EXISTS, so a second
     * call on the same folder throws.
     */
    static void sincronizada() throws Exception {
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "link/APP1");
        pasta.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(pasta, "app1.geodatabase"), null);
        db.execSQL("CREATE TABLE GDB_ServiceItems (DatasetName TEXT, ItemInfo TEXT)");
        db.execSQL("CREATE TABLE TALHOES (OBJECTID INTEGER PRIMARY KEY, CODIGO TEXT, SHAPE TEXT)");
        db.execSQL("CREATE TABLE ESTRADAS (OBJECTID INTEGER PRIMARY KEY, SHAPE TEXT)");
        // GDB_ServiceItems describes each table by id, geometry type and fields. TALHOES gets the
        // extra CODIGO text field; ESTRADAS has only OBJECTID and SHAPE.
        tabela(db, 0, "TALHOES", "POLYGON", ", {\"name\": \"CODIGO\", \"alias\": \"Código\", \"type\": \"TEXT\"}");
        tabela(db, 1, "ESTRADAS", "POLYLINE", "");
        // i = 0 gives OBJECTID 1, code T-01, a closed ring from (X, Y) to (X + 200, Y + 200). i =
        // 1 shifts x by 200 for OBJECTID 2, code T-02. Locale.ROOT keeps a dot as the decimal
        // separator whatever the default locale.
        for (int i = 0; i < 2; i++) {
            double x = X + i * LADO;
            db.execSQL("INSERT INTO TALHOES VALUES (?, ?, ?)", new Object[]{i + 1, "T-0" + (i + 1), String.format(Locale.ROOT,
                    "{\"rings\": [[[%f, %f], [%f, %f], [%f, %f], [%f, %f], [%f, %f]]], \"spatialReference\": {\"wkid\": 102100}}",
                    x, Y, x, Y + LADO, x + LADO, Y + LADO, x + LADO, Y, x, Y)});
        }
        // The road runs 10 m below both fields, from X to X + 400 at Y - 10.
        db.execSQL("INSERT INTO ESTRADAS VALUES (1, ?)", new Object[]{String.format(Locale.ROOT,
                "{\"paths\": [[[%f, %f], [%f, %f]]], \"spatialReference\": {\"wkid\": 102100}}", X, Y - 10, X + 2 * LADO, Y - 10)});
        db.close();
        // The same 31, Colheita, APP1 and K1 are passed to insertMap below. APP1 and K1 are also
        // the application_id and application_key that parametro sends.
        Database.TABLE_GISAGRI_LINK_APP.insertApp(new GISagriLinkAppConfig("APP1", "K1", "Colheita", 31, 0,
                "TALHOES", "Talhões", "ESTRADAS", "Estradas"));
        Database.TABLE_GISAGRI_LINK_MAP.insertMap(31, "Colheita", pasta.getPath(), "APP1", "K1", new Date());
    }

    /**
     * Writes one GDB_ServiceItems row. campos is spliced between OBJECTID and SHAPE, so it must be
     * empty or start with a comma.
     */
    private static void tabela(SQLiteDatabase db, int id, String nome, String geometria, String campos) {
        db.execSQL("INSERT INTO GDB_ServiceItems VALUES (?, ?)", new Object[]{nome, "{\"id\": " + id + ", \"name\": \"" + nome
                + "\", \"description\": \"" + nome + "\", \"defaultVisibility\": true, \"geometryType\": \"" + geometria
                + "\", \"wkid\": 102100, \"fields\": [{\"name\": \"OBJECTID\", \"alias\": \"Id\", \"type\": \"OID\"}" + campos
                + ", {\"name\": \"SHAPE\", \"alias\": \"Shape\", \"type\": \"GEOMETRY\"}]}"});
    }
}
