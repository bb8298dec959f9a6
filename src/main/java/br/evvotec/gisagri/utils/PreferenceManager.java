/*
 * A lazily created singleton that reads and writes string settings. Each call opens the named
 * SharedPreferences file through the application context. The environment file's name is built
 * from the general setting "ambiente", so changing that setting switches every environment read
 * and write to another file. Server URLs are built on each call from the current environment's
 * base URL and the CAMINHOS table, so they follow an environment change at once. Per-user keys add
 * the logged user's code, and per-client keys add the current client code.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.evvotec.gisagri.DTO.AutoUpdateStatus;
import br.evvotec.gisagri.DTO.FireBaseData;
import br.evvotec.gisagri.models.Usuario;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the app's settings in three SharedPreferences files, all values as strings:
 * <ul>
 *     <li>{@link #PREFS_GERAL}: general settings (license, ambiente, baseUrlPrd/Qas/Dev, client,
 *     clientKey, lastUser, licence-level settings...);</li>
 *     <li>{@link #PREFS_AMBIENTE} + environment code (e.g. "GISagriPreferences_PRD"): the settings
 *     of one environment (licence environment settings, tools, local paths, offline companies);</li>
 *     <li>{@link #PREFS_USUARIO}: the user's session (login, password, Token, RefreshToken...).</li>
 * </ul>
 * Every server URL is built here: base URL of the current environment (from the licence setting
 * URL_GIS_REST) plus the path of the key in {@link #CAMINHOS}.
 */
public class PreferenceManager {

    /**
     * Holds the "ambiente" and base URLs, so it must not depend on the environment itself.
     */
    public static final String PREFS_GERAL = "GISagriPreferences";
    /**
     * Always used with the environment code appended.
     */
    public static final String PREFS_AMBIENTE = "GISagriPreferences_";
    /**
     * A single file, shared by all environments.
     */
    public static final String PREFS_USUARIO = "GISagriUserPreferences";

    /**
     * Key -> path below the environment's base URL. The one table of the app backend's paths.
     * "%s"/"%d" are filled by the callers with String.format; a path ending in "/" gets an id
     * appended by the caller.
     */
    private static final Map<String, String> CAMINHOS = new LinkedHashMap<>();
    static {
        // Token API: autenticação
        CAMINHOS.put("UrlLoginAuth", "api/Auth/Login");
        // Renewing the token goes through the same base URL as the login.
        CAMINHOS.put("UrlRenewToken", "api/Auth/RenewToken");
        // Token API: sync center (enum URLs)
        CAMINHOS.put("SyncMetadata", "api/SyncCenter/Metadata");
        // In this block the keys match the constant names of the URLs enum, because URLs.toString
        // looks them up with name().
        CAMINHOS.put("SyncMetadataEdit", "api/SyncCenter/MetadataEdit");
        CAMINHOS.put("CheckForUpdates", "api/SyncCenter/CheckForUpdates");
        CAMINHOS.put("ListMapsToDownload", "api/SyncCenter/Maps");
        // The caller fills %s, so an id of 42 gives "api/SyncCenter/Maps/42".
        CAMINHOS.put("DownloadMapInfo", "api/SyncCenter/Maps/%s");
        CAMINHOS.put("GetDownloadSize", "api/SyncCenter/DownloadSize");
        CAMINHOS.put("UrlSyncUpEventoAuth", "api/SyncCenter/Events");
        CAMINHOS.put("ApplicationData", "api/GISagriLink/ApplicationData");
        // Ends in "/", so the caller appends the file's id.
        CAMINHOS.put("DownloadFile", "api/Files/");
        // Token API: workflow
        CAMINHOS.put("SyncWorkflow", "api/Workflow/Database");
        CAMINHOS.put("StartWorkflow", "api/Workflow/Start");
        CAMINHOS.put("CompleteTaskByTaskKey", "api/Workflow/CompleteTask");
        CAMINHOS.put("StatusWorkflow", "api/Workflow/Status");
        // API legada
        CAMINHOS.put("UrlLogin", "api/Legacy/Login");
        CAMINHOS.put("UrlSyncRelCubosMapa", "api/Legacy/CubeMapRelations");
        CAMINHOS.put("UrlSyncRuntimeAtivos", "api/Legacy/ActiveMaps");
        CAMINHOS.put("UrlSyncDownBasemap", "api/Legacy/Basemaps");
        CAMINHOS.put("UrlDownCuboColumns", "api/Legacy/CubeColumns");
        CAMINHOS.put("UrlSyncRelRuntimeUsuario", "api/Legacy/UserMaps");
        CAMINHOS.put("UrlCheckBasemapsGroup", "api/Legacy/MapBasemaps/");
        CAMINHOS.put("UrlSyncAcao", "api/Legacy/Actions");
        CAMINHOS.put("UrlDownDbBase", "api/Legacy/Files/basecadastro.zip");
        // The caller fills %d with an integer; 7 gives "api/Legacy/Files/7_basecadastro.zip".
        CAMINHOS.put("UrlDownFilterDbBase", "api/Legacy/Files/%d_basecadastro.zip");
        CAMINHOS.put("UrlUserPreferences", "api/Legacy/UserPreferences");
        CAMINHOS.put("UrlDownMapaApoio", "api/Legacy/Files/mapaapoio.zip");
        CAMINHOS.put("UrlDownNetwork", "api/Legacy/Files/network.zip");
        CAMINHOS.put("UrlDownDbLocalidade", "api/Legacy/Files/localidade.zip");
        CAMINHOS.put("UrlDownInsights", "api/Legacy/Files/insights.zip");
        CAMINHOS.put("UrlDownFilterInsights", "api/Legacy/Files/%d_insights.zip");
        CAMINHOS.put("SyncServicesEdit", "api/Legacy/EditServices/");
        CAMINHOS.put("UrlAGSAuthentication", "api/Legacy/AGSAuthentication");
        CAMINHOS.put("UrlCheckOutOfDateRuntime", "api/Legacy/MapUpdates");
        CAMINHOS.put("UrlCheckOutOfDateCubosRuntime", "api/Legacy/CubeUpdates");
        CAMINHOS.put("UrlSyncDownMapa", "api/Legacy/Maps");
        CAMINHOS.put("UrlSyncListaCubos", "api/Legacy/Cubes");
        CAMINHOS.put("UrlSyncInfoDownCubos", "api/Legacy/CubeDownloadInfo");
        CAMINHOS.put("UrlListDownCubos", "api/Legacy/CubesToDownload");
        CAMINHOS.put("UrlDownCubos", "api/Legacy/CubeFiles");
        CAMINHOS.put("UrlSyncUpEvento", "api/Legacy/Events");
        CAMINHOS.put("UrlCheckEventoSyncronized", "api/Legacy/Events/Check");
        CAMINHOS.put("UrlGISagriWorkflowMaps", "api/Legacy/WorkflowMaps");
        CAMINHOS.put("UrlGISagriLinkAppData", "api/Legacy/GISagriLink/ApplicationData");
        // getMainPreferences
        CAMINHOS.put("UrlSoliClient", "api/Legacy/Solicitation");
        // getUrlPreferences: camadas de fundo da tela de download de mapas
        CAMINHOS.put("BasemapMapExtentScreen", "arcgis/rest/services/Basemap/MapServer");
        // These paths sit under the same environment base URL as the API paths.
        CAMINHOS.put("BasemapLabelMapExtentScreen", "arcgis/rest/services/BasemapLabels/MapServer");
    }

    /**
     * Defaults of general settings that callers parse or show without a fallback of their own.
     */
    private static final Map<String, String> PADROES_GERAIS = new HashMap<>();
    static {
        // Only the one-argument getGeneralPreferences uses these defaults, and only when the key
        // is absent. A stored value, even an empty one, wins.
        PADROES_GERAIS.put("downloadTimeout", "36000");
        PADROES_GERAIS.put("AgolDaysToExpire", "30");
        PADROES_GERAIS.put("GPS_BUFFER", "10");
        // Until the user picks another storage on the About card, files go to the app's own folder
        PADROES_GERAIS.put("StorageDirectory", FileManager.CONST_STORAGE_DEFAULT);
    }

    /**
     * Sync-center endpoints. toString() gives the full URL in the current environment.
     */
    public enum URLs {
        /**
         * These constant names must also be keys of CAMINHOS; a name missing there makes toString
         * return "".
         */
        ApplicationData, CheckForUpdates, DownloadFile, DownloadMapInfo, GetDownloadSize,
        ListMapsToDownload, SyncMetadata, SyncMetadataEdit, UrlSyncUpEventoAuth;

        @Override
        public String toString() {
            // The URL is resolved each time it is printed, so it reflects the environment and base
            // URL current at that moment.
            return PreferenceManager.getInstance().getApiPreferences(name());
        }
    }

    //Marcado quando a conexão cai, para perguntar sobre o uso de dados móveis
    public static boolean askForMobileConnection = false;

    /**
     * Created on the first getInstance call. The object holds no state, so every value lives in
     * SharedPreferences.
     */
    private static PreferenceManager instance;

    private PreferenceManager() {
    }

    /**
     * synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized PreferenceManager getInstance() {
        if (instance == null)
            instance = new PreferenceManager();
        return instance;
    }

    private SharedPreferences getPreferences(String name) {
        // MODE_PRIVATE keeps each file readable by this app only.
        return GISagriApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String getString(String file, String key, String defaultValue) {
        return getPreferences(file).getString(key, defaultValue);
    }

    private void putString(String file, String key, String value) {
        // apply() writes to disk in the background, but reads through the same SharedPreferences
        // see the new value at once. A null value removes the key.
        getPreferences(file).edit().putString(key, value).apply();
    }

    // *********************************************************************************************
    // Geral

    /**
     * Returns "" (or the known default) when the key is not stored.
     */
    public String getGeneralPreferences(String key) {
        // For example, "GPS_BUFFER" when not stored gives "10", and an unknown key when not stored
        // gives "".
        String padrao = PADROES_GERAIS.get(key);
        return getString(PREFS_GERAL, key, padrao == null ? "" : padrao);
    }

    public String getGeneralPreferences(String key, String defaultValue) {
        // PADROES_GERAIS is not used here; the caller's default alone applies when the key is
        // absent.
        return getString(PREFS_GERAL, key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public void setGeneralPreferences(String key, String value) {
        putString(PREFS_GERAL, key, value);
    }

    public void setLicense(String license) {
        setGeneralPreferences("license", license);
    }

    public static boolean isTrial() {
        // If no license is stored, the value read is "", which never equals the constant, so the
        // result is false.
        return Constants.GISAGRI_LICENSE_TYPE_TRIAL.equals(getInstance().getGeneralPreferences("license"));
    }

    public static String getCurrentEnvironment() {
        // "" when never set. That makes getBaseUrl return "", so every URL is "", and the
        // environment file becomes PREFS_AMBIENTE with nothing appended.
        return getInstance().getGeneralPreferences("ambiente");
    }

    /**
     * Suffix of the local database name, so each environment has its own database.
     */
    public static String getCurrentEnvironmentForDB() {
        // Any change to how environments are named also changes which database file is opened.
        return getCurrentEnvironment();
    }

    public String getLastUser() {
        return getGeneralPreferences("lastUser");
    }

    public void setLastUser(String user, String password) {
        // Both values go to the general file, so they survive a logout that clears only the user
        // file.
        setGeneralPreferences("lastUser", user);
        setGeneralPreferences("lastPass", password);
    }

    public static boolean isOfflineMode() {
        // parseBoolean is true only for "true" in any case. An absent key gives "", which reads as
        // false.
        return Boolean.parseBoolean(getInstance().getGeneralPreferences("offlineMode"));
    }

    public static void setOfflineModeOnMobileConnection(boolean offline) {
        getInstance().setGeneralPreferences("offlineMode", String.valueOf(offline));
    }

    public boolean isBasemapOffline() {
        return Boolean.parseBoolean(getGeneralPreferences("basemapOffline"));
    }

    public void setBasemapOfflinePreference(boolean basemapOffline) {
        setGeneralPreferences("basemapOffline", String.valueOf(basemapOffline));
    }

    public boolean isAutoUpdate() {
        return Boolean.parseBoolean(getGeneralPreferences("autoUpdate"));
    }

    public void setAutoUpdateOption(boolean autoUpdate) {
        setGeneralPreferences("autoUpdate", String.valueOf(autoUpdate));
    }

    public static boolean notifyBkgGeofences() {
        return Boolean.parseBoolean(getInstance().getGeneralPreferences("notifyBkgGeofences"));
    }

    public void registerAppFirstAccess() {
        // Stored as epoch milliseconds in a string.
        setGeneralPreferences("appFirstAccess", String.valueOf(new Date().getTime()));
    }

    /**
     * Records the end of an automatic update. fireBaseData may be null.
     */
    public void saveLogAutoUpdate(FireBaseData fireBaseData) {
        setGeneralPreferences("autoUpdateDate", String.valueOf(new Date().getTime()));
        // The status written is always SUCCESS.
        setGeneralPreferences("autoUpdateStatus", AutoUpdateStatus.Status.SUCCESS.toString());
        setGeneralPreferences("autoUpdateStatusServer",
                fireBaseData == null || fireBaseData.getStatus() == null ? null : fireBaseData.getStatus().toString());
    }

    /**
     * The last automatic update, or null when none was recorded.
     */
    public AutoUpdateStatus checkLogAutoUpdate() {
        String data = getGeneralPreferences("autoUpdateDate");
        // The date key decides whether a log exists; the status keys are not checked.
        if (data.isEmpty())
            return null;

        return new AutoUpdateStatus()
                .setData(new Date(Long.parseLong(data)))
                .setStatus(AutoUpdateStatus.Status.fromString(getGeneralPreferences("autoUpdateStatus")))
                .setStatusServer(FireBaseData.Status.fromString(getGeneralPreferences("autoUpdateStatusServer")));
    }

    /**
     * Names of the layers the application uses for itself, which the layer list, identify and
     * legend skip. Comma-separated general setting "APPLICATION_LAYERS" (a licence setting).
     */
    public List<String> getAllApplicationsLayers() {
        List<String> layers = new ArrayList<>();
        // For example, "a, b,,c" gives [a, b, c]. An absent setting splits into a single empty
        // string, which is skipped, so the list is empty.
        for (String layer : getGeneralPreferences("APPLICATION_LAYERS").split(",")) {
            if (!layer.trim().isEmpty())
                layers.add(layer.trim());
        }
        return layers;
    }

    // *********************************************************************************************
    // URLs

    /**
     * URL of a backend key in the current environment. "" when the environment has no base URL
     * or the key is unknown.
     */
    public String getApiPreferences(String key) {
        // The path lookup comes first; an unknown key gives "" whatever the base URL is.
        String caminho = CAMINHOS.get(key);
        String baseUrl = getBaseUrl();
        if (caminho == null || baseUrl.isEmpty())
            return "";

        // Adds a "/" only when the base lacks one, so a base ending in "/gis" or "/gis/" both give
        // "/gis/api/Auth/Login" for UrlLoginAuth.
        return (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + caminho;
    }

    public String getMainPreferences(String key) {
        // Same result as getApiPreferences; kept as a separate entry point for its callers.
        return getApiPreferences(key);
    }

    public String getUrlPreferences(String key) {
        // Same result as getApiPreferences; kept as a separate entry point for its callers.
        return getApiPreferences(key);
    }

    /**
     * baseUrlPrd, baseUrlQas or baseUrlDev, as GISagriLicensing stores URL_GIS_REST, by the
     * current environment.
     */
    private String getBaseUrl() {
        String ambiente = getCurrentEnvironment();
        // getCurrentEnvironment returns "" rather than null when unset, so the String switch does
        // not throw and falls to default.
        switch (ambiente) {
            case Constants.GISAGRI_ENVIRONMENT_PRD:
                return getGeneralPreferences("baseUrlPrd");
            case Constants.GISAGRI_ENVIRONMENT_QAS:
                return getGeneralPreferences("baseUrlQas");
            case Constants.GISAGRI_ENVIRONMENT_DEV:
                return getGeneralPreferences("baseUrlDev");
            default:
                return "";
        }
    }

    // *********************************************************************************************
    // Ambiente

    public String getEnvironmentPreference(String key) {
        // The file name follows the current environment, e.g. "GISagriPreferences_PRD". A missing
        // key gives "".
        return getString(PREFS_AMBIENTE + getCurrentEnvironment(), key, "");
    }

    public void setEnvironmentPreference(String key, String value) {
        setEnvironmentPreference(getCurrentEnvironment(), key, value);
    }

    /**
     * Lets a caller write another environment's file without switching "ambiente".
     */
    public void setEnvironmentPreference(String environment, String key, String value) {
        putString(PREFS_AMBIENTE + environment, key, value);
    }

    /**
     * Sync center mode: environment setting SYNC_CENTER = "S".
     */
    public static boolean hasSyncCenter() {
        // The comparison is exact and case-sensitive, unlike isLoginAD.
        return "S".equals(getInstance().getEnvironmentPreference("SYNC_CENTER"));
    }

    /**
     * Azure AD login: environment setting LOGIN_MODE = "AD".
     */
    public boolean isLoginAD() {
        return "AD".equalsIgnoreCase(getEnvironmentPreference(Constants.GISAGRI_ENVIRONMENT_SETTING_LOGIN_MODE));
    }

    public boolean isMultiClient() {
        return Boolean.parseBoolean(getEnvironmentPreference("multiClient"));
    }

    public void setMultiClient(boolean multiClient) {
        setEnvironmentPreference("multiClient", String.valueOf(multiClient));
    }

    public void setClientPreferences(int cdCliente, String nomeCliente) {
        setEnvironmentPreference("clientCode", String.valueOf(cdCliente));
        setEnvironmentPreference("clientName", nomeCliente);
    }

    /**
     * 0 when no client was chosen.
     */
    public int getCurrentClientCode() {
        String cdCliente = getEnvironmentPreference("clientCode");
        // Integer.parseInt reads the stored text back; setClientPreferences always stores it with
        // String.valueOf.
        return cdCliente.isEmpty() ? 0 : Integer.parseInt(cdCliente);
    }

    public String getCurrentClientName() {
        return getEnvironmentPreference("clientName");
    }

    /**
     * Companies (management-unit groups) kept offline by the logged user.
     */
    public Set<String> getOfflinePreferences() {
        // The HashSet drops both order and duplicates.
        return new HashSet<>(getOfflineCompaniesAsText(getLoggedUserCode()));
    }

    public void setOfflinePreferences(Set<String> companies) {
        // An empty set is stored as "", which reads back as an empty list. The key includes the
        // user code, so each user keeps their own choice within each environment.
        setEnvironmentPreference("offlineCompanies_" + getLoggedUserCode(), TextUtils.join(",", companies));
    }

    public List<Integer> getOfflineCompanies() {
        return getOfflineCompanies(getLoggedUserCode());
    }

    public List<Integer> getOfflineCompanies(String cdUsuario) {
        List<Integer> companies = new ArrayList<>();
        for (String company : getOfflineCompaniesAsText(cdUsuario))
            companies.add(Integer.parseInt(company));
        return companies;
    }

    private List<String> getOfflineCompaniesAsText(String cdUsuario) {
        List<String> companies = new ArrayList<>();
        // With no logged user, the key becomes "offlineCompanies_" followed by nothing.
        for (String company : getEnvironmentPreference("offlineCompanies_" + cdUsuario).split(",")) {
            if (!company.trim().isEmpty())
                companies.add(company.trim());
        }
        return companies;
    }

    /**
     * True until the logged user's first sync is registered.
     */
    public boolean isUserFirstAccess() {
        // With nothing stored, parseBoolean("") is false, so the result is true.
        return !Boolean.parseBoolean(getEnvironmentPreference("firstAccessDone_" + getLoggedUserCode()));
    }

    public void registerUserFirstAccess() {
        setEnvironmentPreference("firstAccessDone_" + getLoggedUserCode(), "true");
    }

    private String getLoggedUserCode() {
        Usuario usuario = GISagriApplication.getLoggedUser();
        // An empty code makes every per-user key fall back to one shared key for the environment.
        return usuario == null ? "" : String.valueOf(usuario.getCdUsuario());
    }

    /**
     * In multi-client mode each client has its own workflow database.
     */
    public static String getWorkflowDbPath() {
        PreferenceManager pm = getInstance();
        // In multi-client mode the key carries the client code. Client 12 reads "PathWorkflow_12",
        // and when no client is chosen the code is 0, giving "PathWorkflow_0".
        if (pm.isMultiClient())
            return pm.getEnvironmentPreference("PathWorkflow_" + pm.getCurrentClientCode());
        return pm.getEnvironmentPreference("PathWorkflow");
    }

    public static void setWorkflowDbPath(String path) {
        getInstance().setEnvironmentPreference("PathWorkflow", path);
    }

    public static void setWorkflowDbPath(int cdGrupoUnidadeGestao, String path) {
        PreferenceManager pm = getInstance();
        // The keyed path is always written.
        pm.setEnvironmentPreference("PathWorkflow_" + cdGrupoUnidadeGestao, path);
        // Outside multi-client mode the plain key is written as well, because that is the key
        // getWorkflowDbPath reads in that mode.
        if (!pm.isMultiClient())
            pm.setEnvironmentPreference("PathWorkflow", path);
    }

    public static String getInsightsDbPath() {
        return getInstance().getEnvironmentPreference("PathInsights");
    }

    public String getEditableGeodatabasePath(String nmGrpEdit) {
        // Each edit group has its own key in the current environment's file.
        return getEnvironmentPreference("PathEditavel_" + nmGrpEdit);
    }

    public void saveEditableGeodatabasePath(String nmGrpEdit, String path) {
        setEnvironmentPreference("PathEditavel_" + nmGrpEdit, path);
    }

    public boolean hasDefaultBasemapPath() {
        // True when a non-empty path is stored for the current environment.
        return !getDefaultBasemapPath().isEmpty();
    }

    public String getDefaultBasemapPath() {
        return getEnvironmentPreference("PathBasemapDefault");
    }

    public void setDefaultBasemapPath(String path) {
        setEnvironmentPreference("PathBasemapDefault", path);
    }

    // *********************************************************************************************
    // Usuário

    public String getUserPreferences(String key) {
        // This file has no environment suffix, so it is shared by all environments.
        return getString(PREFS_USUARIO, key, "");
    }

    public void setUserPreferences(String key, String value) {
        putString(PREFS_USUARIO, key, value);
    }
}
