/*
 * Drives every screen of the app under Robolectric through AppDriver, opening each with the intent
 * and extras its caller would send and asserting that the named views are shown and no error
 * dialog is up. setUp closes the static DAOs' databases, clears the logged user, reports a
 * connected Wi-Fi network and starts a local ServidorGisRest; tearDown stops it. Each test writes
 * a licence pointing at that server and seeds preferences, database rows and files before opening
 * a screen, because the screens read them while they are created. The helpers mostra, menu and
 * ferramenta share one check, and every failure message carries the driver's printed log.
 */
package br.evvotec.gisagri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.adapters.listview.CuboResultAdapter.CuboItem;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.*;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.Workflow.WorkflowProcessDefinition;
import br.evvotec.gisagri.models.WorkflowTools.CollectMenuOption;
import br.evvotec.gisagri.server.ServidorGisRest;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Every screen opens as the app opens it (its caller's intent and extras, behind the licence where it stands
 * behind it) and shows the views its code looks up; the drawer's items and the map's tools add theirs as picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The Robolectric application of the running test; the intents are built on it and the drawer
     * items are resolved against its resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, started
     * in setUp and stopped in tearDown.
     */
    private final ServidorGisRest servidor = new ServidorGisRest();

    @Before
    public void setUp() throws Exception {
        // The DAOs are static, so without this a test would go on using the database files an
        // earlier test left open.
        AppDriver.fecharBancos();
        // The logged user is set through a static call, so a user left by an earlier test would
        // carry over; the tests that need one set it themselves.
        GISagriApplication.setLoggedUser(null);
        ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi (subtype 0, available), so the app's
        // connectivity checks pass in every test.
        Shadows.shadowOf(rede).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each run serves from a new temporary folder, so nothing an earlier test stored on the
        // server is seen.
        servidor.start(Files.createTempDirectory("servidor").toFile());
    }

    @After
    public void tearDown() {
        servidor.stop();
    }

    @Test
    public void licenceAndLoginScreens() {
        // With no permission granted and no licence stored, the launcher start is expected to stop
        // on the permission screen.
        AppDriver driver = abre(launcher());
        mostra(driver, PermissionsRequiredActivity.class, "permissions_button");
        // AppDriver answers the permission request by granting everything asked, so the licence
        // key screen follows.
        driver.act("click:permissions_button");
        mostra(driver, ClientAuthenticationActivity.class, "client_auth_edt_chave", "client_auth_btn_ativar");
        // after an activation (which the licence server never grants here)
        mostra(abre(new Intent(app, PrivacyPolicyActivity.class).putExtra("needAcceptance", true)), PrivacyPolicyActivity.class,
                "activity_privacy_policy_tv_policy", "activity_privacy_policy_accept", "activity_privacy_policy_decline");

        // A granted licence whose server is the local one; the launcher run after it skips the
        // licence screen and stops on the ESRI login.
        LicencaConcedida.gravar("STANDARD", servidor.baseUrl());
        driver = abre(launcher());
        mostra(driver, EsriLoginActivity.class, "txvw_esri_login_title", "btn_esri_login", "btn_esri_login_cancel");
        // Cancelling the ESRI login is what leads to the app's own login screen.
        driver.act("click:btn_esri_login_cancel");
        mostra(driver, AppLoginActivity.class, "lgn_edt_user", "lgn_edt_pass", "lgn_btn_login");
        // The about panel opens inside the login activity, so the same activity class is expected
        // with the panel's views.
        driver.act("click:img_info_about");
        mostra(driver, AppLoginActivity.class, "about_txt_version_txt", "about_spn_ambiente", "info_licenses");
        driver.act("click:info_licenses");
        // The licences dialog's views live in the dialog's own window, out of reach of
        // AppDriver.find, so the privacy policy entry is clicked through ShadowDialog; settle then
        // follows the activity it starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_licenses_privacy_policy).performClick();
        driver.settle();
        mostra(driver, PrivacyPolicyActivity.class, "activity_privacy_policy_tv_policy", "activity_privacy_policy_decline");

        // a trial's upgrade: with a code, or asking for a licence
        mostra(abre(new Intent(app, ClientAuthenticationActivity.class).putExtra("checkLicense", "N")), ClientAuthenticationActivity.class,
                "client_auth_edt_chave");
        // The licence request screen is opened with no extras at all.
        mostra(abre(new Intent(app, SolicitationActivity.class)), SolicitationActivity.class, "soli_edt_email", "soli_btn_enviar");
    }

    @Test
    public void mainScreenAndItsDrawer() {
        // sync center and workflow tool: the login of a user of two clients
        LicencaConcedida.gravar("BASIC", servidor.baseUrl(), "SYNC_CENTER", "S", "GISAGRI_WORKFLOW_TOOL", "S");
        // Both permissions are granted beforehand, so the start goes on to the login without the
        // permission screen.
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // User "joao" (id 7) belongs to two groups; with more than one, the login is expected to
        // lead to the company selection screen.
        servidor.addUser("joao", "123", "João", 7).grupo(1, "Fazenda A", 10).grupo(2, "Fazenda B", 20);
        AppDriver driver = abre(launcher());
        driver.entrar("joao", "123");
        // The login works on threads of its own, so one settle can return while the login screen
        // is still on top; this waits until another screen replaces it.
        driver.settleUntil(() -> !(driver.current() instanceof AppLoginActivity));
        mostra(driver, MultiCompanyOfflineSelection.class, "recycler_view_empresas", "sw_empresa_selection", "multiclient_confirm_button");
        // The switch is turned before confirming, so a company is chosen when the confirm button
        // is tapped.
        driver.act("click:sw_empresa_selection");
        driver.act("click:multiclient_confirm_button");
        // After confirming, the main screen is expected in its first-sync state, with the first
        // sync panel shown.
        mostra(driver, GISagriMobileActivity.class, "swiperefresh", "painel_first_sync");
        // the first access's search ends before the user can leave it
        driver.settleUntil(() -> !((TextView) AppDriver.find(driver.current(), "txvwTitle")).getText().toString().startsWith("Buscando"));
        // Drawer items like this one swap content inside GISagriMobileActivity, so menu checks the
        // ids on the same activity class it started from.
        menu(driver, "nav_map", "recycler_view", "maps_offline_btn_download_maps");
        menu(driver, "nav_download", "mapview_download_map", "txt_down_maps_geocode");
        menu(driver, "nav_event", "workflow_edicao_recycler_view");
        menu(driver, "nav_fileExplorer", "txvwEmptyList");
        // No ids are passed because this item starts another activity; the check that follows
        // names PreferencesActivity instead.
        menu(driver, "nav_settings");
        mostra(driver, PreferencesActivity.class, "basemap_offline", "modo_offline", "txt_selecionar_clientes_offline", "lst_pref_secao_medidas");
        // Back finishes the preferences screen; AppDriver pops it and resumes the main screen, so
        // the next drawer pick acts on it.
        driver.act("back");
        menu(driver, "nav_gisagri_help");
        mostra(driver, HelpActivity.class, "help_wiki", "help_rel_erros", "help_site");

        // legacy backend, no workflow tool: as the auto-login opens the main screen
        LicencaConcedida.gravar("STANDARD", servidor.baseUrl(), "SYNC_CENTER", "N", "GISAGRI_WORKFLOW_TOOL", "N");
        // One event row is stored so the events list has a first child to click below; its type
        // "PTO" matches the point geometry used elsewhere.
        Database.TABLE_CFG_EVENTO.insertEvento(new Evento(0, 1, "Praga no talhão", new Date(), 2, 1, "101", "Ponto 1", 7, 0, 0, "guid-1", "PTO"));
        // Opened with no extras, as the auto-login opens it, and with the licence just rewritten
        // without the sync center and workflow tool.
        AppDriver legado = abre(new Intent(app, GISagriMobileActivity.class));
        mostra(legado, GISagriMobileActivity.class, "recycler_view");
        // Under this licence the download page is expected to show the view with id "map" instead
        // of "mapview_download_map".
        menu(legado, "nav_download", "map", "txt_down_maps_geocode");
        menu(legado, "nav_edit", "editaveis_recycler_view");
        menu(legado, "nav_event", "eventos_recycler_view", "evento_title");
        ((ViewGroup) AppDriver.find(legado.current(), "eventos_recycler_view")).getChildAt(0).performClick();
        // Settling follows the OfflineEventoActivity that the row click starts, so the next check
        // finds it on top.
        legado.settle();
        mostra(legado, OfflineEventoActivity.class, "detail_evt_txt_nm", "detail_evt_txt_dsc", "evt_lyt_imgs");
        // nothing in the app starts it; it needs no extras
        mostra(abre(new Intent(app, EventHistoryActivity.class)), EventHistoryActivity.class, "event_history_toolbar");
    }

    @Test
    public void mapItsToolsAndCallsFromOtherApps() throws Exception {
        // behind a granted licence with the sync center and workflow tool, a logged user with a downloaded map
        LicencaConcedida.gravar("STANDARD", servidor.baseUrl(), "SYNC_CENTER", "S", "GISAGRI_WORKFLOW_TOOL", "S");
        AppDriver.grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // User id 7 is the same id the GISagriLink request sends as user_id at the end of this
        // test.
        GISagriApplication.setLoggedUser(new Usuario("joao", 7, "João", ""));
        PreferenceManager.getInstance().registerUserFirstAccess();
        // One extent in Web Mercator (wkid 102100), 1000 units on each side (x from -5239000 to
        // -5238000, y from -2620000 to -2619000), shared by the map package and the tile package
        // so both cover the same area.
        String extensao = "{\"xmin\": -5239000, \"ymin\": -2620000, \"xmax\": -5238000, \"ymax\": -2619000, \"spatialReference\": {\"wkid\": 102100}}";
        // The map's folder is named after its runtime code "101", the same code the database rows
        // below use.
        File pasta = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "101");
        // A map package holding only map.json, with no layers and the shared extent as its initial
        // viewpoint.
        zip(new File(pasta, "fazenda.mmpk"), "map.json", "{\"layers\": [], \"initialViewpoint\": " + extensao + "}");
        // The tile package goes in folder "7" of the work folder; its tilecache.json has the
        // shared extent and one level.
        File tpk = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "7/fazenda.tpk");
        zip(tpk, "tilecache.json", "{\"extent\": " + extensao + ", \"levels\": [{\"level\": 0, \"scale\": 72223.8}]}");
        // The map record points at the folder the package was written to, as if it had been
        // unzipped there.
        Map registro = new Map();
        registro.setCdMapaRuntime("101");
        registro.setName("Fazenda Modelo");
        registro.setDataCriacaoArquivo(new Date());
        registro.setUnZipPath(pasta.getPath());
        registro.setGeoDatabaseName("");
        // The map is related to the logged user, so getDownloadedMapsByUser below returns it.
        Database.TABLE_GIS_REL_RUNTIME_USUARIO.insertUpdateRelRuntimeUsuario("101");
        Database.TABLE_GIS_MAPA_RUNTIME.insertMap(registro);
        Basemap basemap = new Basemap();
        basemap.setCdBasemap(7);
        basemap.setNome("Imagem");
        basemap.setDataCriacao(new Date());
        basemap.setPathUnZip(tpk.getPath());
        Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);
        // Links basemap 7 to map "101", so the map screen finds a basemap for it.
        Database.TABLE_GIS_REL_RUNTIME_BASEMAP.insertRel("101", 7);
        // The only map the user has downloaded; it is passed below as the map extra of
        // NewEventActivity.
        GISagriMap mapa = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMapsByUser().get(0);
        // An empty map package in the "network" folder, present when the route tool is opened
        // below.
        zip(new File(FileManager.getCurrentWorkFolderOnlyToRead(), "network/rotas.mmpk"), "map.json", "{\"layers\": []}");
        File gdb = new File(FileManager.getCurrentWorkFolderOnlyToRead(), "talhoes.geodatabase");
        // An SQLite file with only a GDB_ServiceItems table; try-with-resources closes it before
        // the app opens the file.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(gdb, null)) {
            db.execSQL("CREATE TABLE GDB_ServiceItems (DatasetName TEXT, ItemInfo TEXT)");
        }
        // The group's name "Talhões" is the key under which the geodatabase path is saved on the
        // next line.
        Database.TABLE_GIS_GRP_EDIT_RUNTIME.insertUpdateGrupoEdt(new GrupoEdicao(1, 7, "Talhões", "https://servicos.example/FeatureServer"));
        PreferenceManager.getInstance().saveEditableGeodatabasePath("Talhões", gdb.getPath());
        // Cube 30 is related to map "101"; the same code 30 is sent as PARAM_CD_RELATORIO further
        // down.
        Database.TABLE_GIS_CUBO.insertGisCubo(new Cubo(30, 3, "Produtividade", "CUBO_PRODUTIVIDADE"));
        Database.TABLE_GIS_REL_CUBO_MAPA.insertRelCuboMapa("101", 30);

        AppDriver driver = abre(new Intent(app, GISagriMobileActivity.class));
        ((View) AppDriver.find(driver.current(), "map_title").getParent().getParent()).performClick();
        // Settling follows the MapActivity that a click on the map's row (the grandparent of its
        // title) starts.
        driver.settle();
        mostra(driver, MapActivity.class, "map_view", "map_geocode_txt_search", "map_action_gps", "tab_layout");
        // Tabs 0, 1 and 2 open the identify, cube and measure tools inside MapActivity.
        TabLayout ferramentas = (TabLayout) AppDriver.find(driver.current(), "tab_layout");
        // ferramenta presses back after each check, so every tool is opened from the bare map.
        ferramenta(driver, () -> ferramentas.getTabAt(0).select(), "identify_toolbar");
        ferramenta(driver, () -> ferramentas.getTabAt(1).select(), "cubo_toolbar", "cubo_spinner_cubos");
        ferramenta(driver, () -> ferramentas.getTabAt(2).select(), "draw_measure_toolbar", "draw_measure_value");
        // The map's drawer items open their tools inside the same activity, so ferramenta checks
        // them as it checks the tabs.
        ferramenta(driver, () -> menu(driver, "nav_layers"), "legend_toolbar", "legend_all_layers_txt");
        ferramenta(driver, () -> menu(driver, "nav_edit"), "edit_toolbar", "map_edit_new_feature");
        ferramenta(driver, () -> menu(driver, "nav_route"), "route_txt_origem", "route_txt_destino");
        // The basemap item opens a dialog rather than a tool; dismissing it keeps the dialog check
        // in mostra from finding it still showing.
        menu(driver, "nav_basempas");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.basemaps_list).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        // the screens the map's tools start, with their intents
        WorkflowMapActivity.collectOptionList = new ArrayList<>();
        // The static list is filled before the activity is built, with one collect option whose
        // process definition is named "Coleta".
        WorkflowMapActivity.collectOptionList.add(new CollectMenuOption(new WorkflowProcessDefinition("coleta:1", "coleta", "", "Coleta", 1, null), null));
        // AppDriver builds a new activity whatever the flags; the flag only travels in the intent
        // the activity receives.
        AppDriver fluxo = abre(new Intent(app, WorkflowMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        mostra(fluxo, WorkflowMapActivity.class, "workflowMapBottomNavigationView", "recycler_workflow_map_view_collect");
        // The bottom navigation swaps lists inside the same activity: tasks first, then drafts.
        fluxo.act("click:workflow_map_task");
        mostra(fluxo, WorkflowMapActivity.class, "workflow_map_task_search");
        fluxo.act("click:workflow_map_draft");
        mostra(fluxo, WorkflowMapActivity.class, "recycler_workflow_map_view_draft");

        // One point inside the shared extent (-5238500, -2619500), geometry type "PTO", measured
        // value 0 and unit 0, with the downloaded map.
        mostra(abre(new Intent(app, NewEventActivity.class).putExtra(NewEventActivity.PARAM_EVENTO_PTOS,
                "{\"points\": [[-5238500, -2619500]], \"spatialReference\": {\"wkid\": 102100}}")
                .putExtra(NewEventActivity.PARAM_EVENTO_MAP, mapa).putExtra(NewEventActivity.PARAM_EVENTO_TP_GEOMETRIA, "PTO")
                .putExtra(NewEventActivity.PARAM_EVENTO_VLR_MENSURADO, 0d).putExtra(NewEventActivity.PARAM_EVENTO_UND, 0)),
                NewEventActivity.class, "evt_edt_nm", "evt_spn_tpevt", "evt_edt_dsc", "new_event_save");
        // Cube 30, the code stored above, with identifier value "T1".
        mostra(abre(new Intent(app, InsightCuboDetailActivity.class).putExtra(InsightCuboDetailActivity.PARAM_NM_MAPA, "Produtividade")
                .putExtra(InsightCuboDetailActivity.PARAM_CD_RELATORIO, 30).putExtra(InsightCuboDetailActivity.PARAM_CD_CAMPO_IDENTIFICADOR, "T1")),
                InsightCuboDetailActivity.class, "insight_cubo_txt_value", "insight_cubo_result_list");
        // Two columns; both data rows hold "T1", with 52 and 60 in the numeric column, and
        // statistics are asked for the "Sacas" column only.
        ColunaCubo[] colunas = {new ColunaCubo("TALHAO", "Talhão", "VARCHAR", "N"), new ColunaCubo("SACAS", "Sacas", "NUMBER", "N")};
        CuboItem[] dados = {new CuboItem(new String[]{"T1", "52"}), new CuboItem(new String[]{"T1", "60"})};
        mostra(abre(new Intent(app, CuboStatisticsActivity.class).putExtra("DATA", dados).putExtra("ALL_COLUMNS", colunas)
                .putExtra("COLUMNS", new ColunaCubo[]{colunas[1]})), CuboStatisticsActivity.class, "statistics_spinner_fields", "statistics_text_value");
        // One filter on the "Talhão" column, with the single value "T1".
        CuboFilter[] filtros = {new CuboFilter(colunas[0], new CuboFilterValue[]{new CuboFilterValue("T1")})};
        mostra(abre(new Intent(app, CuboFilterActivity.class).putExtra(CuboFilterActivity.PARAM_FILTER, filtros)), CuboFilterActivity.class,
                "cubo_filter_container", "cubo_filter_apply");
        // The detail pairs the first row's values ("T1", "52") with the two columns.
        mostra(abre(new Intent(app, CuboItemDetailActivity.class).putExtra("PARAM_TITLE", "Talhão T1").putExtra("PARAM_COLUMNS", colunas)
                .putExtra("PARAM_VALUES", dados[0].getValues())), CuboItemDetailActivity.class, "cubo_item_detail_list");
        // InspectTool, which nothing opens, would start it so
        mostra(abre(new Intent(app, InspecaoActivity.class).putExtra("PARAM_PTO", 3)), InspecaoActivity.class, "inspecao_list");

        // other apps: a location link, a link shared from the map, and a GISagriLink sync request
        AppDriver fora = abre(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-23.52,-47.06?z=15")).setClass(app, ExternalCallActivity.class));
        // The external call screen is expected to be gone, with MapActivity on top showing the
        // geocode result sheet for the point.
        mostra(fora, MapActivity.class, "map_view", "map_geocode_result_bottom_sheet");
        // The same place as the geo link, with x as longitude -47.06 and y as latitude -23.52.
        String ponto = "{\"x\": -47.06, \"y\": -23.52, \"text\": \"Sede\", \"owner\": \"João\"}";
        // The point's JSON is Base64-encoded on one line (NO_WRAP) and then URL-encoded as the q
        // parameter.
        Uri link = Uri.parse("https://mobile.gisagri.com.br/?q=" + Uri.encode(Base64.encodeToString(ponto.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        fora = abre(new Intent(Intent.ACTION_VIEW, link).setClass(app, GISagriShareActivity.class));
        mostra(fora, MapActivity.class, "map_view", "map_geocode_result_bottom_sheet");

        // GISagriLink: a partner app asks for a sync; the sync screen registers the client with the licence
        // server, which never answers here, so it shows and then returns the error to the caller
        PreferenceManager.getInstance().setLastUser("joao", "123");
        // A text/plain SEND whose text is the JSON request: application id and key, client key,
        // user 7, environment and the SYNC action.
        fora = abre(new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, ExternalCallActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "{\"application_id\": \"app\", \"application_key\": \"chave\", \"client_key\": \"cliente\","
                        + " \"user_id\": 7, \"environment\": \"PRD\", \"action\": \"SYNC\"}"));
        // No mostra here, since the sync screen ends after its error; the log shows that it was
        // launched and showed its indeterminate progress bar.
        assertTrue(fora.log(), fora.log().contains("=== GISagriLinkSyncActivity after launch"));
        assertTrue(fora.log(), fora.log().contains("ProgressBar #progressBarIndeterminate"));
    }

    /**
     * Writes an archive with one entry holding the text in UTF-8; closing the stream in
     * try-with-resources finishes the archive.
     */
    private static void zip(File zip, String nome, String texto) throws Exception {
        // The parent folders are made first, since FileOutputStream does not create them.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(nome));
            out.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The intent the home screen sends, made explicit for SplashScreenActivity.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenActivity.class);
    }

    /**
     * Each call builds a new driver with its own stack; activities of earlier drivers are left as
     * they are.
     */
    private static AppDriver abre(Intent intent) {
        return new AppDriver().start(intent);
    }

    /** The screen on top is {@code tela}, and it shows each view named. */
    private static void mostra(AppDriver driver, Class<?> tela, String... ids) {
        // The driver's log is the failure message, so a failed check shows every screen printed up
        // to it.
        assertEquals(driver.log(), tela, driver.current().getClass());
        // find throws when the id is unknown or not in the layout; isShown also needs the view and
        // all its ancestors to be visible.
        for (String id : ids) assertTrue(id + "\n" + driver.log(), AppDriver.find(driver.current(), id).isShown());
        // Passes when there is no dialog, when the latest one is closed, or when it has no error
        // text view.
        Dialog erro = ShadowDialog.getLatestDialog();
        assertTrue(driver.log(), erro == null || !erro.isShowing() || erro.findViewById(R.id.dlg_txt_error) == null);
    }

    /** Lets the app work until the condition holds (the login and the sync center work on threads of their own). */
    /** Opens a map tool, checks its views and closes it with back. */
    private static void ferramenta(AppDriver driver, Runnable abrir, String... ids) {
        // settle follows whatever the action starts before the tool is printed and checked.
        abrir.run();
        driver.settle();
        driver.print("tool open");
        mostra(driver, MapActivity.class, ids);
        // Back closes the tool, so the next one opens from the bare map.
        driver.act("back");
    }

    /** Picks the item of the screen's navigation drawer, as the user does; the screen then shows the views named. */
    private void menu(AppDriver driver, String item, String... ids) {
        // The class is taken before the pick, because items passing ids are expected to keep the
        // same activity on top.
        Class<?> tela = driver.current().getClass();
        NavigationView nav = (NavigationView) AppDriver.find(driver.current(), "nav_view");
        // performIdentifierAction runs the item's action as a tap in the drawer would; the id is
        // looked up by name, and an unknown name gives 0.
        nav.getMenu().performIdentifierAction(app.getResources().getIdentifier(item, "id", app.getPackageName()), 0);
        driver.settle();
        driver.print("after " + item);
        if (ids.length > 0) mostra(driver, tela, ids);
    }
}
