/*
 * Activates or refreshes the app's license by posting a license key to a licensing server and
 * writing the returned license into preferences. licensingApplication builds the request, checks
 * connectivity and the server's success flag, and passes the parsed License to
 * saveCustomerInformation. That method walks each environment's settings, picks the default
 * environment, records the license type, stores general settings and the customer name, and
 * finally tries to fetch the customer logo. All persisted state goes through the PreferenceManager
 * singleton, and any failure before the logo step reaches the caller as an exception.
 */
package br.evvotec.gisagri.utils.Licensing;

import android.content.Context;
import android.util.Base64;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.License.ApplicationEnvironment;
import br.evvotec.gisagri.models.License.License;
import br.evvotec.gisagri.models.License.Setting;
import br.evvotec.gisagri.utils.AndroidUtils;
import br.evvotec.gisagri.utils.DateDeserializer;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GISagriLicensing {

    /**
     * Endpoint used when authorizeApplication is true; the request then also carries user and
     * device fields.
     */
    private static String URL_AUTH_APP = "https://licensing-server.example/admin/api/licensing/authorizeapplication";
    /**
     * Endpoint used when authorizeApplication is false; the request then carries only the license
     * key.
     */
    private static String URL_GET_APP_LICENCE_INFO = "https://licensing-server.example/admin/api/licensing/applicationlicenseinfo";
    private Context context;

    public GISagriLicensing(Context context) {
        this.context = context;
    }
    //Sobrecarga para não precisar ficar informando o authorizeApplication
    public void licensingApplication(String licenseKey) throws Exception {
        licensingApplication(licenseKey, true);
    }

    /**
     * Throws if offline, if the server reports success false (using the server's message), or if
     * saving fails; every exception is logged under this method's name and rethrown unchanged.
     */
    public void licensingApplication(String licenseKey, boolean authorizeApplication) throws Exception {
        try{
            String sURL;
            if(authorizeApplication)
                sURL = URL_AUTH_APP;
            else
                sURL = URL_GET_APP_LICENCE_INFO;

            // Checked before the request is built, so an offline device fails at once with the
            // localized no-connection message.
            if(!RestConnectionManager.isOnline(context))
                throw new Exception(GISagriApplication.getAppContext().getString(R.string.txt_dlg_nconn));

            JSONObject jsonParam = new JSONObject();
            jsonParam.accumulate("key", licenseKey);
            // Only authorization requests identify the device; "A" is sent as the os value.
            if(authorizeApplication){
                String user = AndroidUtils.getPrimaryEmail();
                // An empty primary email is sent as the placeholder "desconhecido".
                jsonParam.accumulate("idUser", ("".equals(user) ? "desconhecido" : user));
                jsonParam.accumulate("os", "A");
                jsonParam.accumulate("osVersion", AndroidUtils.getAndroidVersion());
                jsonParam.accumulate("deviceInfo", AndroidUtils.getDeviceInfo());
            }

            // The response must be a JSON object with a boolean success, a message used on failure
            // and a data object holding the license.
            String retorno = RestConnectionManager.POST(sURL, jsonParam);
            JSONObject jsonRetorno = new JSONObject(retorno);
            boolean success = jsonRetorno.getBoolean("success");
            if(!success){
                throw new Exception(jsonRetorno.getString("message"));
            }
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
            Type listType = new TypeToken<License>() {}.getType();
            License licenseInfo = gson.fromJson(jsonRetorno.getJSONObject("data").toString(), listType);
            saveCustomerInformation(licenseInfo);

        }catch (Exception ex){
            ExceptionManager.writeLog("GISagriLicensing", "licensingApplication", ex);
            throw ex;
        }

    }

    /**
     * Validation happens while writing, so an exception for a later environment leaves the
     * settings of earlier environments already saved.
     */
    private static void saveCustomerInformation(License licenseInfo) throws Exception {
        if (licenseInfo == null) {
            String message = GISagriApplication.getAppContext().getString(R.string.msg_error_gisagri_licensing_no_license_info);
            throw new Exception(message);
        }

        // A license with no environments is rejected before anything is written.
        if (licenseInfo.getEnvironments() == null || licenseInfo.getEnvironments().size() == 0) {
            String message = GISagriApplication.getAppContext().getString(R.string.msg_error_gisagri_licensing_no_configs);
            throw new Exception(message);
        }

        // environmentCodeSelected ends as the stored current environment when the license still
        // offers it; otherwise it is the choiceDefaultEnvironment pick across all environments.
        boolean isDefaultSelected = false;
        String environmentCodeSelected = null;
        for (ApplicationEnvironment appEnv : licenseInfo.getEnvironments()) {
            if (appEnv.getSettings() == null || appEnv.getSettings().size() == 0) {
                String message = String.format(GISagriApplication.getAppContext().getString(R.string.msg_error_gisagri_licensing_environment_no_settings), appEnv.getCode());
                throw new Exception(message);
            }

            for (Setting setting : appEnv.getSettings())
                saveEnvironmentSetting(setting.getKey(), setting.getValue(), appEnv.getCode());

            //Definindo qual será o ambiente "default"
            String currentEnvironment = PreferenceManager.getCurrentEnvironment();
            // A match with the stored current environment replaces any earlier pick and locks the
            // choice, so later environments cannot change it.
            if (currentEnvironment != null && currentEnvironment.equals(appEnv.getCode())) {
                environmentCodeSelected = currentEnvironment;
                isDefaultSelected = true;
            }else if(!isDefaultSelected){
                // Example with no stored environment and environments DEV, QAS, PRD in that order:
                // the pick goes DEV, then QAS, then PRD.
                environmentCodeSelected = choiceDefaultEnvironment(environmentCodeSelected, appEnv.getCode());
            }
        }

        //Salvando os tipos de licença

        switch (licenseInfo.getLicenseType().getLicenseTypeID()) {
            case "TRIAL":
                PreferenceManager.getInstance().setLicense("TRIAL");
                PreferenceManager.getInstance().setGeneralPreferences("trialUser", "trial");
                PreferenceManager.getInstance().setGeneralPreferences("trialPass", "<TRIAL_PASSWORD>");
                break;
            case "BASIC":
            case "STANDARD":
                PreferenceManager.getInstance().setLicense("OK");
                PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", licenseInfo.getLicenseType().getLicenseTypeID());
                PreferenceManager.getInstance().setGeneralPreferences("clientKey", licenseInfo.getLicenseKey());
                Database.disconnectDataBase();
                break;
            default:
                String message = String.format(GISagriApplication.getAppContext().getString(R.string.msg_error_gisagri_licensing_unknow_type), licenseInfo.getLicenseType().getLicenseTypeID());
                throw new Exception(message);
        }
        // Written after the license type, so a general setting whose key matches one written above
        // replaces it.
        saveGeneralSettings(licenseInfo.getSettings());
        PreferenceManager.getInstance().setGeneralPreferences("client", licenseInfo.getCustomer().getName());
        PreferenceManager.getInstance().setGeneralPreferences("ambiente", environmentCodeSelected);
        // Runs only when both the identity block and its logo URL are present; a failure is only
        // logged because everything else is already saved.
        if(licenseInfo.getCustomer().getIdentityCustom() != null && licenseInfo.getCustomer().getIdentityCustom().getUrlLogo() != null){
            try{
                DownloadManager download = new DownloadManager();
                // The images directory is created before the download so the file has a target
                // folder.
                final String pathFolder = FileManager.getPrincipalSystemFolderOnlyToRead() + "/.metadata/images";
                File clientLogoPath = new File(pathFolder);
                FileManager.createDirectoryFromPath(clientLogoPath);
                File fileDestination = download.downloadFile(licenseInfo.getCustomer().getIdentityCustom().getUrlLogo(), clientLogoPath.getPath(), null);
                PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo", fileDestination.getPath());
            }catch (Exception ex){
                ExceptionManager.writeLog("GISagriLicensing", "saveCustomerInformation", ex);
                //Não abortamos erro não crítico
            }
        }
    }

    /**
     * A null list is skipped; each setting is stored as a general preference under its own key.
     */
    private static void saveGeneralSettings(List<Setting> allSettings) {
        if(allSettings != null)
            for (Setting setting: allSettings)
                PreferenceManager.getInstance().setGeneralPreferences(setting.getKey(), setting.getValue());

    }

    /**
     * The key decides where a value lands: the REST URL goes to a per-environment general key,
     * trial credentials to general preferences, everything else to environment-scoped preferences.
     */
    private static void saveEnvironmentSetting(String settingKey, String settingValue, String environment) throws Exception {
        switch (settingKey){
            case "URL_GIS_REST":
                saveGIS_REST_APISetting(environment, settingValue);
                break;
            case "TRIAL_USER":
                PreferenceManager.getInstance().setGeneralPreferences("trialUser", settingValue);
                break;
            case "TRIAL_PASSWORD":
                PreferenceManager.getInstance().setGeneralPreferences("trialPass", settingValue);
                break;
            case "EDIT_PWD":
            case "EDIT_USER":
                // EDIT_PWD and EDIT_USER arrive Base64-encoded and are stored decoded as UTF-8
                // text.
                byte[] data = Base64.decode(settingValue, Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                PreferenceManager.getInstance().setEnvironmentPreference(environment, settingKey, text);
                break;
            case "AUT_INTERNA_EDITAVEIS":
                PreferenceManager.getInstance().setEnvironmentPreference(environment, settingKey, settingValue);
            default:
                PreferenceManager.getInstance().setEnvironmentPreference(environment, settingKey, settingValue);
                break;
        }
    }

    /**
     * Only PRD, QAS and DEV are accepted; any other code on an environment that carries
     * URL_GIS_REST throws the not-found message.
     */
    private static void saveGIS_REST_APISetting(String environment, String valueRestAPI) throws Exception {
        switch (environment){
            case "PRD":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlPrd", valueRestAPI);
                break;
            case "QAS":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlQas", valueRestAPI);
                break;
            case "DEV":
                PreferenceManager.getInstance().setGeneralPreferences("baseUrlDev", valueRestAPI);
                break;
            default:
                String message = String.format(GISagriApplication.getAppContext().getString(R.string.msg_error_gisagri_licensing_environment_not_found), environment);
                throw new Exception(message);
        }
    }


    /**
     * Among the three codes PRD beats QAS and QAS beats DEV; otherwise the first code seen is
     * kept. Examples: actual "QAS", new "DEV" stays "QAS"; actual "DEV", new "QAS" becomes "QAS";
     * actual "PRD" is never replaced.
     */
    private static String choiceDefaultEnvironment(String actualEnvCode, String newEnvCode) {
        if(actualEnvCode == null){
            actualEnvCode = newEnvCode;
        }else{
            if("PRD".equals(actualEnvCode)) {
                //Do nothing
            }else{
                if("PRD".equals(newEnvCode)){
                    actualEnvCode = newEnvCode;
                }else if("QAS".equals(newEnvCode) && "DEV".equals(actualEnvCode)) //Preferencia para QAS em vez de DEV
                    actualEnvCode = newEnvCode;
            }
        }
        return actualEnvCode;
    }
}
