package br.evvotec.gisagri.workflow;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.dao.Workflow.WorkflowFormDataDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowFormDataDetailDAO;
import br.evvotec.gisagri.dao.Workflow.WorkflowProcessDefinitionDAO;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessoMapa;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.mapping.view.MapView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A small workflow world for the tests, made in a temp folder: the replacement server with a user
 * and a two-task process, a granted licence with the workflow tool, the logged user, the workflow
 * database (process, its geometry settings, its start form with a masked field, a JS rule and a
 * field from the map, its task's form; optionally the server's tasks), and a workflow map: a
 * stand-in geodatabase with two adjacent parcels (TALHOES, key field CHAVE) and two empty
 * tables; and the user's gestures.
 */
final class CenarioWorkflow {
    static final String PROCESSO_ID = "coleta:1:10";
    static final String PROCESSO_KEY = "coleta";
    static final String PROCESSO_NOME = "Coleta";
    static final String MAPA_ID = "talhoes";
    static final long CD_USUARIO = 5;
    // Parcels A (x 0..100) and B (x 100..200), y 0..100, shifted to X0, Y0 (metres, web mercator)
    static final double X0 = -5300000, Y0 = -2500000;

    final ServidorGisRest servidor = new ServidorGisRest();
    final File pasta;

    CenarioWorkflow(File pasta) {
        this.pasta = pasta;
    }

    /** Everything a user of the workflow tool has after login, for a process with this operation. */
    CenarioWorkflow preparar(String operacao) throws Exception {
        AppDriver.fecharBancos();
        String baseUrl = servidor.start(new File(pasta, "servidor"));
        servidor.addUser("joao", "senha", "João", CD_USUARIO);
        servidor.putFile("evvotechub/" + PROCESSO_ID + ".json", ("{\"tarefas\": [{\"taskKey\": \"vistoria\", \"name\": \"Vistoria\"},"
                + " {\"taskKey\": \"aprovacao\", \"name\": \"Aprovação\"}]}").getBytes(StandardCharsets.UTF_8));
        File banco = bancoWorkflow(new File(pasta, "workflow.sqlite"), operacao);
        LicencaConcedida.gravar("STANDARD", baseUrl, "SYNC_CENTER", "S", "GISAGRI_WORKFLOW_TOOL", "S",
                "PathWorkflow", banco.getPath(), "firstAccessDone_" + CD_USUARIO, "true");
        PreferenceManager.getInstance().setUserPreferences("login", "joao");
        PreferenceManager.getInstance().setUserPreferences("password", "senha");
        Usuario usuario = new Usuario("joao", CD_USUARIO, "João", "senha");
        Database.TABLE_SEG_USUARIO.insertUpdateUsuario(usuario);
        GISagriApplication.setLoggedUser(usuario);

        File mapa = new File(pasta, "mapas/" + MAPA_ID);
        geodatabase(new File(mapa, "talhoes.geodatabase"));
        // as the sync center's download stores a workflow map
        Database.TABLE_WORKFLOW_MAPA.saveUpdateInfo(new br.evvotec.gisagri.models.File().setId(MAPA_ID).setLocalPath(mapa.getPath())
                .setMetadata("{\"id\": \"" + MAPA_ID + "\", \"name\": \"Talhões\", \"dcrLayer\": \"TALHOES\", \"dcrField\": \"CHAVE\"}"));
        Database.TABLE_WORKFLOW_PROC_MAPA.insertWorkflowProcessoMapa(new WorkflowProcessoMapa(PROCESSO_KEY, MAPA_ID, ""));
        return this;
    }

    /** Lets the app work (main looper and its background tasks) until feito holds, for up to 20 s. */
    static void esperar(AppDriver app, BooleanSupplier feito) {
        long fim = System.currentTimeMillis() + 20000;
        do {
            app.settle();
        } while (!feito.getAsBoolean() && System.currentTimeMillis() < fim);
    }

    /** Clicks the view showing this text, or its nearest clickable ancestor, in the open dialog or else on the screen. */
    static void clicarTexto(AppDriver app, String texto) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        View v = dialogo != null && dialogo.isShowing() ? procurarTexto(dialogo.getWindow().getDecorView(), texto) : null;
        if (v == null) v = procurarTexto(app.current().getWindow().getDecorView(), texto);
        if (v == null) throw new IllegalArgumentException("no view with text " + texto + " on screen");
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        app.settle();
    }

    /** The visible view showing exactly this text in the tree, or null. */
    static View procurarTexto(View v, String texto) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View achado = procurarTexto(((ViewGroup) v).getChildAt(i), texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** The visible views of this type in the tree, in drawing order. */
    static List<View> visiveis(View v, Class<?> tipo) {
        List<View> achados = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return achados;
        if (tipo.isInstance(v)) achados.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) achados.addAll(visiveis(((ViewGroup) v).getChildAt(i), tipo));
        }
        return achados;
    }

    /** A finger's tap on the map view at this map point (x, y in web mercator metres from X0, Y0). */
    static void tocarMapa(AppDriver app, double x, double y) {
        MapView mapa = (MapView) AppDriver.find(app.current(), "map_view");
        android.graphics.Point p = mapa.locationToScreen(new Point(X0 + x, Y0 + y, SpatialReference.create(3857)));
        long t = SystemClock.uptimeMillis();
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        app.settle();
    }

    void parar() {
        servidor.stop();
    }

    /** The workflow database the server hands out, with the tables and columns the workflow DAOs read. */
    static File bancoWorkflow(File arquivo, String operacao) {
        arquivo.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null)) {
            db.execSQL("create table " + WorkflowProcessDefinitionDAO.TABLE_NAME + " (id text, key text, description text, name text, version integer)");
            db.execSQL("create table processDefinitionDetail (id integer primary key, idProcessDefinition text, propertyName text, propertyValue text)");
            db.execSQL("create table " + WorkflowFormDataDAO.TABLE_NAME + " (id integer primary key, processDefinitionKey text, field text,"
                    + " type text, label text, propertyCount integer, taskKey text)");
            db.execSQL("create table " + WorkflowFormDataDetailDAO.TABLE_NAME + " (id integer primary key, idFormData integer,"
                    + " propertyName text, propertyValue text)");
            db.execSQL("create table formDataSource (id integer primary key, idFormData integer, idFormDataSelect text, url text)");
            inserir(db, WorkflowProcessDefinitionDAO.TABLE_NAME, "id", PROCESSO_ID, "key", PROCESSO_KEY, "description", "Coleta de campo",
                    "name", PROCESSO_NOME, "version", 1);
            inserir(db, "processDefinitionDetail", "idProcessDefinition", PROCESSO_ID, "propertyName", "geometry_type", "propertyValue", "polygon");
            inserir(db, "processDefinitionDetail", "idProcessDefinition", PROCESSO_ID, "propertyName", "geometry_operation", "propertyValue", operacao);
            // Field "cep" (masked), and "area" whose visibility a JS rule takes from "cep"
            inserir(db, WorkflowFormDataDAO.TABLE_NAME, "id", 1, "processDefinitionKey", PROCESSO_ID, "field", "cep", "type", "string",
                    "label", "CEP", "propertyCount", 1, "taskKey", "Start");
            inserir(db, WorkflowFormDataDetailDAO.TABLE_NAME, "idFormData", 1, "propertyName", "mask", "propertyValue", "#####-###");
            inserir(db, WorkflowFormDataDAO.TABLE_NAME, "id", 2, "processDefinitionKey", PROCESSO_ID, "field", "area", "type", "string",
                    "label", "Área", "propertyCount", 1, "taskKey", "Start");
            inserir(db, WorkflowFormDataDetailDAO.TABLE_NAME, "idFormData", 2, "propertyName", "visible",
                    "propertyValue", "={ return execution.getVariable('cep') != ''; }");
            // the form of the process's task "vistoria"
            inserir(db, WorkflowFormDataDAO.TABLE_NAME, "id", 4, "processDefinitionKey", PROCESSO_ID, "field", "parecer", "type", "string",
                    "label", "Parecer", "propertyCount", 1, "taskKey", "vistoria");
            inserir(db, WorkflowFormDataDetailDAO.TABLE_NAME, "idFormData", 4, "propertyName", "required", "propertyValue", "true");
            // "NOME" takes the name of the parcel whose attributes are copied
            inserir(db, WorkflowFormDataDAO.TABLE_NAME, "id", 3, "processDefinitionKey", PROCESSO_ID, "field", "NOME", "type", "string",
                    "label", "Talhão", "propertyCount", 1, "taskKey", "Start");
            inserir(db, WorkflowFormDataDetailDAO.TABLE_NAME, "idFormData", 3, "propertyName", "use_geometry_value", "propertyValue", "true");
        }
        return arquivo;
    }

    /**
     * The server's tasks for this user in the workflow database (tables of the Gis* workflow DAOs),
     * each shown by its answer to the process's "tasklist" question: {identification, process id,
     * type name, days ago}.
     */
    void tarefas(String[]... tarefas) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(PreferenceManager.getWorkflowDbPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("create table GIS_WORKFLOW_EDICAO (CD_WORKFLOW_EDICAO integer primary key, PROCESS_ID text, PROCESSVERSION integer,"
                    + " PROCESSKEY text, CDUSUARIO integer, DCR_WORKFLOW_EDICAO text, STATUS text, DATA_ATZ text, EST_REG text,"
                    + " MSGERRO text, TIPONOME text, TASK_KEY text)");
            db.execSQL("create table GIS_WORKFLOW_ITEM_EDICAO (CD_WORKFLOW_ITEM_EDICAO integer primary key, CD_WORKFLOW_EDICAO integer,"
                    + " CD_ITEM text, WORKFLOW_ID text, WORKFLOW_IDENTIFICATION text, STATUS text, PROCESSINSTANCEENDED text,"
                    + " PROCESSINSTANCESUSPENDED text, EST_REG text, DATA_ATZ text, ATIVO text, TASK_KEY text)");
            db.execSQL("create table GIS_WORKFLOW_RESPOSTA (CD_WORKFLOW_RESPOSTA integer primary key, CD_WORKFLOW_ITEM_EDICAO integer,"
                    + " IS_QUESTAO text, RESPOSTA text)");
            db.execSQL("create table GIS_WORKFLOW_GEOMETRIA (CD_WORKFLOW_GEOMETRIA integer primary key, CD_WORKFLOW_ITEM_EDICAO integer,"
                    + " GEOMETRIA_JSON text)");
            inserir(db, WorkflowProcessDefinitionDAO.TABLE_NAME, "id", "inspecao:1:20", "key", "inspecao", "name", "Inspeção", "version", 1);
            for (String id : new String[]{PROCESSO_ID, "inspecao:1:20"}) {
                inserir(db, "processDefinitionDetail", "idProcessDefinition", id, "propertyName", "event_detail_variable_name_in_mobile_tasklist",
                        "propertyValue", "resumo");
            }
            int cd = 0;
            for (String[] t : tarefas) {
                cd++;
                String data = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        .format(new java.util.Date(System.currentTimeMillis() - Long.parseLong(t[3]) * 86400000L));
                // the edition's one item has a code of its own
                inserir(db, "GIS_WORKFLOW_EDICAO", "CD_WORKFLOW_EDICAO", cd, "PROCESS_ID", t[1], "PROCESSVERSION", 1,
                        "PROCESSKEY", t[1].split(":")[0], "CDUSUARIO", (int) CD_USUARIO, "DCR_WORKFLOW_EDICAO", "Pedido " + t[0],
                        "STATUS", "SYNCRONIZED", "DATA_ATZ", data, "EST_REG", "A", "TIPONOME", t[2]);
                inserir(db, "GIS_WORKFLOW_ITEM_EDICAO", "CD_WORKFLOW_ITEM_EDICAO", cd + 10, "CD_WORKFLOW_EDICAO", cd, "WORKFLOW_ID", "instancia-" + t[0],
                        "WORKFLOW_IDENTIFICATION", t[0], "EST_REG", "A", "DATA_ATZ", data, "ATIVO", "S", "TASK_KEY", "vistoria");
                inserir(db, "GIS_WORKFLOW_GEOMETRIA", "CD_WORKFLOW_ITEM_EDICAO", cd + 10, "GEOMETRIA_JSON", quadrado(0));
                inserir(db, "GIS_WORKFLOW_RESPOSTA", "CD_WORKFLOW_ITEM_EDICAO", cd + 10, "IS_QUESTAO", "resumo", "RESPOSTA",
                        "{\"linhas\": [{\"colunas\": [{\"label\": {\"texto\": \"Talhão\"}, \"conteudo\": {\"texto\": \"A" + t[0] + "\"}}]}]}");
            }
        }
    }

    /** The stand-in geodatabase (format at the top of the stand-in Geodatabase) with the two parcels and two empty tables. */
    static File geodatabase(File arquivo) {
        arquivo.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null)) {
            db.execSQL("create table GDB_ServiceItems (DatasetName text, ItemInfo text)");
            db.execSQL("create table TALHOES (OBJECTID integer primary key, CHAVE text, NOME text, SHAPE text)");
            inserir(db, "GDB_ServiceItems", "DatasetName", "TALHOES", "ItemInfo", "{\"id\": 0, \"name\": \"TALHOES\", \"description\": \"\","
                    + " \"defaultVisibility\": true, \"geometryType\": \"POLYGON\", \"wkid\": 3857, \"fields\": ["
                    + "{\"name\": \"OBJECTID\", \"type\": \"OID\"}, {\"name\": \"CHAVE\", \"type\": \"TEXT\", \"length\": 20},"
                    + " {\"name\": \"NOME\", \"type\": \"TEXT\", \"length\": 50}, {\"name\": \"SHAPE\", \"type\": \"GEOMETRY\"}]}");
            // two more tables of the map, empty, that are not the workflow layer
            for (int id = 1; id <= 2; id++) {
                db.execSQL("create table OUTRA" + id + " (OBJECTID integer primary key, SHAPE text)");
                inserir(db, "GDB_ServiceItems", "DatasetName", "OUTRA" + id, "ItemInfo", "{\"id\": " + id + ", \"name\": \"OUTRA" + id + "\","
                        + " \"description\": \"\", \"defaultVisibility\": true, \"geometryType\": \"POLYLINE\", \"wkid\": 3857, \"fields\": ["
                        + "{\"name\": \"OBJECTID\", \"type\": \"OID\"}, {\"name\": \"SHAPE\", \"type\": \"GEOMETRY\"}]}");
            }
            inserir(db, "TALHOES", "CHAVE", "101", "NOME", "Talhão A", "SHAPE", quadrado(0));
            inserir(db, "TALHOES", "CHAVE", "102", "NOME", "Talhão B", "SHAPE", quadrado(100));
        }
        return arquivo;
    }

    private static String quadrado(double dx) {
        double x = X0 + dx, y = Y0;
        return String.format(java.util.Locale.US, "{\"rings\": [[[%f,%f],[%f,%f],[%f,%f],[%f,%f],[%f,%f]]],"
                + " \"spatialReference\": {\"wkid\": 3857}}", x, y, x, y + 100, x + 100, y + 100, x + 100, y, x, y);
    }

    private static void inserir(SQLiteDatabase db, String tabela, Object... colunasValores) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < colunasValores.length; i += 2) {
            Object v = colunasValores[i + 1];
            if (v instanceof Integer) cv.put((String) colunasValores[i], (Integer) v);
            else cv.put((String) colunasValores[i], String.valueOf(v));
        }
        db.insertOrThrow(tabela, null, cv);
    }
}
