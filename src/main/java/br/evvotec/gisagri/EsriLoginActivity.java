/*
 * Decides at startup which ArcGIS Runtime licence level the app runs with, then passes control on.
 * onCreate reads the stored "ESRILicense" preference. A BASIC value applies the lite key at once.
 * Otherwise the runtime's current level, a licence cached in private storage or an OAuth portal
 * sign-in decides the outcome, and dialogs can offer a temporary basic mode. Most branches end in
 * finishESRIAuth, which either returns a JSON result to the calling activity (origin "ESRI_AUTH")
 * or opens the login or main screen. A portal sign-in stores the credential, applies the portal's
 * licence and writes it to licenseinfo.json so later launches can read it offline.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import br.evvotec.gisagri.fragments.utils.ESRILoginHelpFragment;
import br.evvotec.gisagri.models.GISagriLink.GISagriLinkReturn;
import br.evvotec.gisagri.security.Authentication;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.AGOLUtils;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.NotificationUtils;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;
import br.evvotec.gisagri.utils.SharedPrefsEditaveisUtil;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.LicenseInfo;
import com.esri.arcgisruntime.LicenseLevel;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.portal.Portal;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.DefaultAuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.OAuthConfiguration;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.UserCredential;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EsriLoginActivity extends AppCompatActivity {

    private static final String AGOL_URL = "https://www.arcgis.com";
    /**
     * Name of the app-private file holding the licence JSON. It is written after a non-lite portal
     * sign-in and read back by readLicenseInfoFromFileSystem.
     */
    private static final String LICENSE_INFO_FILE_NAME = "licenseinfo.json";
    private static final int OAUTH_EXPIRATION_NEVER = -1;
    private TextView txvwEsriLoginTitle;
    private ESRILoginHelpFragment helpFragment;
    private Button btnAgol;
    private WebView webView;

    /**
     * Set when the starting intent carries origin "ESRI_AUTH". In that mode finishESRIAuth returns
     * a result to the caller instead of starting the next screen, and a back press reports a
     * basic-licence result.
     */
    private boolean isGISagriLinkRequest = false;

    /**
     * Read from the "openRenovarLicenca" extra. When true, a cached licence is not applied and a
     * fresh portal sign-in starts instead, and a failed portal load still finishes authentication.
     */
    public boolean openRenovarLicenca = false;

    /**
     * Values stored under the "ESRILicense" preference. BASIC is a chosen basic mode applied
     * without prompting. BASIC_TEMP records that the user deferred signing in, which changes the
     * dialog shown on the next start. STANDARD is set once a non-lite licence has been saved.
     */
    public static String BASIC_LICENSE = "BASIC";

    public static String BASIC_LICENSE_TEMP = "BASIC_TEMP";
    public static String STANDARD_LICENSE = "STANDARD";

    /**
     * Intent extra key naming who started this activity; the value "ESRI_AUTH" switches to
     * result-returning mode.
     */
    public static final String PARAM_REQUEST_ORIGIN = "PARAM_REQUEST_ORIGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras leave openRenovarLicenca at false.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            openRenovarLicenca = extras.getBoolean("openRenovarLicenca");
        }

        setContentView(R.layout.activity_esri_login);

        txvwEsriLoginTitle = findViewById(R.id.txvw_esri_login_title);
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            String origin = bundle.getString(PARAM_REQUEST_ORIGIN);
            if ("ESRI_AUTH".equals(origin)) {
                isGISagriLinkRequest = true;
            }
        }

        // A stored BASIC choice skips every check: the lite key is applied and the flow finishes
        // without wiring the sign-in buttons.
        if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(BASIC_LICENSE)) {
            ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_LITE_LICENSE_KEY"); //BASIC LICENSE
            finishESRIAuth();
        } else {
            // The sign-in button gets its click listener only later, from signInWithOAuth, while
            // the cancel button falls back to a basic licence.
            btnAgol = findViewById(R.id.btn_esri_login);
            ((Button)findViewById(R.id.btn_esri_login_cancel)).setOnClickListener(view -> noESRIAccount());

            // A trial install, or a runtime already at STANDARD level, needs no sign-in.
            if (isAGOLLicenseValid()) {
                finishESRIAuth();
            } else {
                // Used when the user has not deferred yet. Yes retries the standard licence after
                // checking intranet reachability. No records BASIC_TEMP and continues with the
                // current licence.
                DialogInterface.OnClickListener alreadyLoggedBasic = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            initializeStandardLicense();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE_TEMP);
                            NotificationUtils.checkNotificationForLicence(this);
                            finishESRIAuth();
                            break;
                    }
                };
                // Used after an earlier deferral. Yes arms the sign-in button; No continues
                // without changing the stored value.
                DialogInterface.OnClickListener confirmLogin = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            signInWithOAuth();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            NotificationUtils.checkNotificationForLicence(this);
                            finishESRIAuth();
                            break;
                    }
                };
                // Offline variant with a single action: it records the deferral and continues.
                DialogInterface.OnClickListener confirmLoginBasic = (dialog, which) -> {
                    PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE_TEMP);
                    finishESRIAuth();
                };

                LicenseLevel licenseLevel = ArcGISRuntimeEnvironment.getLicense().getLicenseLevel();
                NotificationUtils.checkNotificationForLicence(this);
                // The prompts appear only when the stored sign-in has expired and the runtime is
                // still at basic level. Every other case goes straight to the cached-licence path
                // with the current connectivity.
                if (AGOLUtils.isLoginExpirado() && licenseLevel == LicenseLevel.BASIC) {
                    txvwEsriLoginTitle.setVisibility(View.GONE);
                    // Example: with the preference not BASIC_TEMP and the device online, the
                    // Yes/No dialog uses alreadyLoggedBasic. With the preference already
                    // BASIC_TEMP and the device offline, no dialog appears and the flow finishes
                    // directly.
                    if (!PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(BASIC_LICENSE_TEMP)){
                        if (RestConnectionManager.isOnline(this)) {
                            DialogUtils.showConfirmDialog(this,
                                    getString(R.string.lgn_esri_msg_basic_title),
                                    getString(R.string.lgn_esri_msg_basic_msg_confim),
                                    getString(R.string.lgn_esri_btn_basic_yes), alreadyLoggedBasic,
                                    getString(R.string.lgn_esri_btn_basic_no), alreadyLoggedBasic);
                        } else {
                            DialogUtils.showAlertDialogWithAction(this,
                                    getString(R.string.lgn_esri_msg_basic_title),
                                    getString(R.string.lgn_esri_msg_basic_msg),
                                    confirmLoginBasic);
                        }
                    } else {
                        if (RestConnectionManager.isOnline(this)) {
                            DialogUtils.showConfirmDialog(this,
                                    getString(R.string.lgn_esri_msg_basic_title),
                                    getString(R.string.lgn_esri_msg_basic_msg_confim),
                                    getString(R.string.lgn_esri_btn_basic_yes), confirmLogin,
                                    getString(R.string.lgn_esri_btn_basic_no), confirmLogin);
                        } else {
                            finishESRIAuth();
                        }
                    }
                } else {
                    initializeStandardLicense(RestConnectionManager.isOnline(this));
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Posts to the UI thread because it is also reached from the portal's load listener. In result
     * mode the reply is "OK" only when the stored licence preference is STANDARD; anything else
     * reports MAP_OK_LICENSE_BASIC.
     */
    public void finishESRIAuth() {
        runOnUiThread(() -> {
            if (isGISagriLinkRequest) {
                if (PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(STANDARD_LICENSE)) {
                    setGISagriLinkReturn(true, "OK", "OK");
                } else {
                    setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "error");
                }
            } else {
                openGISagriLogin();
            }
        });
    }

    /**
     * Chooses the next screen. It opens the login screen in trial mode or when no saved
     * user/password pair exists. Otherwise it logs in offline with the saved pair and goes to
     * company selection (multi-client with no offline preferences) or the main screen. Any
     * exception from that login falls back to the login screen.
     */
    private void openGISagriLogin() {
        // An expired online-login window clears the saved password, which turns off auto-login
        // below.
        if (isOnlineLoginExp()) {
            PreferenceManager.getInstance().setGeneralPreferences("lastPass", null);
        }
        String lastUser = PreferenceManager.getInstance().getGeneralPreferences("lastUser");
        String lastPass = PreferenceManager.getInstance().getGeneralPreferences("lastPass");

        boolean autoLogin = lastUser != null && !lastUser.isEmpty() && lastPass != null && !lastPass.isEmpty();

        Intent it;
        if (PreferenceManager.isTrial() || autoLogin == false) {
            it = new Intent(getApplicationContext(), AppLoginActivity.class);
        } else {
            try {
                Authentication.setCurrentApplicationUser(Authentication.offlineLogin(lastUser, lastPass, false), lastPass);

                PreferenceManager.getInstance().getGeneralPreferences("NEW_RELEASE_FIRST_ACCESS");
                String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                if (CheckTools.isMulticlient() && PreferenceManager.getInstance().getOfflinePreferences().isEmpty()) {
                    it = new Intent(getApplicationContext(), MultiCompanyOfflineSelection.class);
                } else {
                    it = new Intent(getApplicationContext(), GISagriMobileActivity.class);
                }
            } catch (Exception e) {
                ExceptionManager.writeLog(getClass().getName(), "finishESRIAuth", e);
                it = new Intent(getApplicationContext(), AppLoginActivity.class);
            }
        }
        startActivity(it);
        // Hides the dialog opened by setStandardLicenseFromPortal, if that path ran, before this
        // activity finishes.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        finish();
    }

    /**
     * Serialises the outcome with Gson as JSON in EXTRA_TEXT and always reports RESULT_OK, so the
     * boolean inside the JSON is what carries success.
     */
    private void setGISagriLinkReturn(boolean result, String resDescription, String resDetails) {
        Intent returnIntent = new Intent();
        GISagriLinkReturn r = new GISagriLinkReturn(result, resDescription, resDetails);
        Type type = new TypeToken<GISagriLinkReturn>() {
        }.getType();
        returnIntent.putExtra(Intent.EXTRA_TEXT, new Gson().toJson(r, type));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns false only while the last online login is within the allowed number of days.
     * Example: a limit of "30" and a last login 10 days ago give diffDays 10 ≤ 30, so not expired.
     * A limit of 0 or missing, a missing date or an unparsable date all count as expired.
     */
    private boolean isOnlineLoginExp(){
        String daysToExpire = PreferenceManager.getInstance().getGeneralPreferences("DaysOnlineLoginToExpire");
        long numDays = 0;
        if (null != daysToExpire) {
            if (!daysToExpire.isEmpty()) {
                numDays = Long.parseLong(daysToExpire);
            }
        }
        String lastLogin = PreferenceManager.getInstance().getGeneralPreferences("LastOnlineLogin");
        if (null != lastLogin) {
            if (!lastLogin.isEmpty()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    Date d1 = sdf.parse(lastLogin);
                    Date d2 = new Date();
                    long diff = d2.getTime() - d1.getTime();
                    // Whole days by integer division of milliseconds, so a partial day rounds
                    // down; for example, 47 hours gives 1.
                    long diffDays = diff / (24 * 60 * 60 * 1000);
                    if ((numDays != 0) && (diffDays <= numDays)) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    Log.d("VIVZ", e.getMessage());
                    ExceptionManager.writeLog(getClass().getName(), "isOnlineLoginExp", e);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Shared with openGISagriLogin so the portal-loading dialog can be hidden once navigation
     * starts.
     */
    private ProgressDialog progressDialog;

    /**
     * Static so other screens can ask the same question. Trial mode counts as valid whatever the
     * runtime level.
     */
    public static boolean isAGOLLicenseValid() {
        LicenseLevel licenseLevel = ArcGISRuntimeEnvironment.getLicense().getLicenseLevel();
        return PreferenceManager.isTrial() || licenseLevel == LicenseLevel.STANDARD;
    }

    /**
     * Checks intranet reachability off the UI thread behind a spinner, then continues with the
     * result as the online flag.
     */
    private void initializeStandardLicense() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                return RestConnectionManager.isConnectedIntranet(EsriLoginActivity.this);
            }

            @Override
            protected void onPostExecute(Boolean online) {
                progressDialog.dismiss();
                initializeStandardLicense(online);
            }
        };
        asyncTask.execute();
    }

    /**
     * With no cached licence file, sign-in is offered only when online; offline it stops here and
     * the screen stays shown. When renewing, the cached licence is ignored and the portal is
     * contacted at once. Otherwise the cached licence is applied. A developer or lite level means
     * it did not give standard access, so sign-in is offered if online; any other level finishes.
     */
    private void initializeStandardLicense(boolean online) {

        final LicenseInfo licenseInfo = getLicenseOffline();
        if (licenseInfo == null) {
            if (online) {
                signInWithOAuth();
            }
            return;
        }

        if(openRenovarLicenca){
            findViewById(R.id.linear_layout_esri_login).setVisibility(View.GONE);
            setStandardLicenseFromPortal();
        }else{
            ArcGISRuntimeEnvironment.setLicense(licenseInfo);
            LicenseLevel licenseLevel = ArcGISRuntimeEnvironment.getLicense().getLicenseLevel();

            if (licenseLevel == LicenseLevel.DEVELOPER || licenseLevel == LicenseLevel.LITE) {
                if (online) {
                    signInWithOAuth();
                }
            } else {
                finishESRIAuth();
            }

        }
    }

    /**
     * Turns any read or parse error into null, which initializeStandardLicense treats as having no
     * cached licence.
     */
    private LicenseInfo getLicenseOffline() {
        LicenseInfo licenseInfo = null;
        try {
            licenseInfo = readLicenseInfoFromFileSystem();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.writeLog(getClass().getName(), "getLicenseOffline", e);
        }
        return licenseInfo;
    }

    /**
     * Only arms the sign-in button; the portal load starts when the user taps it.
     */
    private void signInWithOAuth() {
        btnAgol.setOnClickListener(view -> {
            setStandardLicenseFromPortal();
        });
    }

    /**
     * Reads the whole file as one string, joining lines without separators, and parses it. A
     * missing file is logged and yields null; other IO errors propagate to getLicenseOffline.
     */
    private LicenseInfo readLicenseInfoFromFileSystem() throws IOException {
        BufferedReader bufferedReader = null;
        LicenseInfo licenseInfo = null;
        try {
            FileInputStream fin = openFileInput(LICENSE_INFO_FILE_NAME);
            bufferedReader = new BufferedReader(new InputStreamReader(fin));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            licenseInfo = LicenseInfo.fromJson(stringBuilder.toString());
        } catch (FileNotFoundException ex) {
            ExceptionManager.writeLog(getClass().getName(), "readLicenseInfoFromFileSystem", ex);
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return licenseInfo;
    }

    /**
     * Besides saving the JSON, it records today's date under dateESRILogin and sets the licence
     * preference to STANDARD. A null licence does nothing and leaves the preferences untouched.
     */
    private void writeLicenseInfoToFileSystem(LicenseInfo licenseInfo) throws IOException {
        if (licenseInfo == null) {
            return;
        }
        OutputStreamWriter outputStreamWriter = null;
        try {
            FileOutputStream fout = openFileOutput(LICENSE_INFO_FILE_NAME, MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(fout);
            outputStreamWriter.write(licenseInfo.toJson());
            Date dateESRILogin = new Date();
            SimpleDateFormat sdfESRILogin = new SimpleDateFormat("dd/MM/yyyy");
            PreferenceManager.getInstance().setGeneralPreferences("dateESRILogin", sdfESRILogin.format(dateESRILogin));
            PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", STANDARD_LICENSE);
            NotificationUtils.checkNotificationForLicence(this);
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
        }
    }

    /**
     * Registers an OAuth configuration and the default challenge handler so that loading a portal
     * with login prompts the user, then loads the portal asynchronously. On success it stores the
     * credential's user and its password or access token, and replaces the runtime licence with
     * the portal's. A non-lite licence is saved to disk, while a lite one shows a failure alert
     * but still finishes.
     */
    public void setStandardLicenseFromPortal() {
        progressDialog = DialogUtils.showProgressDialog(this, "Loading", true);

        OAuthConfiguration oAuthConfiguration = null;
        try {
            oAuthConfiguration = new OAuthConfiguration(
                    getString(R.string.portal_url),
                    getString(R.string.oauth_client_id),
                    getString(R.string.oauth_redirect_uri) +
                            "://" + getString(R.string.oauth_redirect_host)
            );
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        AuthenticationManager.setAuthenticationChallengeHandler(
                new DefaultAuthenticationChallengeHandler(this)
        );
        AuthenticationManager.addOAuthConfiguration(oAuthConfiguration);

        String portalUrl = getString(R.string.portal_url);
        // A configured PORTAL_URL replaces the resource default only when a standard licence was
        // stored before.
        if( !"".equals(PreferenceManager.getInstance().getEnvironmentPreference("PORTAL_URL")) && PreferenceManager.getInstance().getGeneralPreferences("ESRILicense").equals(STANDARD_LICENSE)){
            portalUrl = PreferenceManager.getInstance().getEnvironmentPreference("PORTAL_URL");
        }

        // The second argument asks the portal to load with user login, which triggers the OAuth
        // challenge.
        final Portal portal = new Portal(portalUrl, true);
        portal.addDoneLoadingListener(() -> {
            if (portal.getLoadStatus() == LoadStatus.LOADED) {
                if (portal.getCredential() != null) {
                    try {

                        String sessionId = "";
                        String username = portal.getCredential().getUsername();

                        if (portal.getCredential() instanceof UserCredential) {
                            sessionId = ((UserCredential) portal.getCredential()).getPassword();
                        } else if (portal.getCredential() instanceof OAuthTokenCredential) {
                            OAuthTokenCredential oAuthTokenCredentialRich = (OAuthTokenCredential) portal.getCredential();
                            sessionId = oAuthTokenCredentialRich.getAccessToken();
                            SharedPrefsEditaveisUtil.setCredentialJson( oAuthTokenCredentialRich.toJson() );
                        }

                        SharedPrefsEditaveisUtil.setAgolLoggedUser(username, sessionId);
                        SharedPrefsEditaveisUtil.applyAgolLoggedUserInEditaveisVariables();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LicenseInfo licenseInfo = null;
                    // The runtime licence is cleared first and then set from the portal info, so
                    // the level read next comes from the portal licence.
                    ArcGISRuntimeEnvironment.setLicense("");
                    licenseInfo = portal.getPortalInfo().getLicenseInfo();
                    ArcGISRuntimeEnvironment.setLicense(licenseInfo);
                    LicenseLevel licenseLevel = ArcGISRuntimeEnvironment.getLicense().getLicenseLevel();
                    if (licenseLevel != LicenseLevel.LITE) {
                        try {
                            writeLicenseInfoToFileSystem(licenseInfo);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ExceptionManager.writeLog(getClass().getName(), "setStandardLicenseFromPortal", e);
                        }
                    } else {
                        DialogUtils.showAlertDialog(
                                getString(R.string.lgn_esri_msg_arcgis),
                                getString(R.string.lgn_esri_msg_lic_ini_fail),
                                getFragmentManager()
                        );
                    }
                    finishESRIAuth();
                } else {
                    DialogUtils.showAlertDialog(
                            getString(R.string.lgn_esri_msg_arcgis),
                            getString(R.string.lgn_esri_msg_lgn_fail),
                            getFragmentManager()
                    );
                }
            } else {
                // On a failed or cancelled load only the renewal flow continues; otherwise the
                // user stays on this screen and can tap sign-in again.
                progressDialog.hide();
                if (openRenovarLicenca) finishESRIAuth();
            }
        });

        portal.loadAsync();
    }

    /**
     * Back first closes the help panel if it is open. Otherwise, in result mode, a basic-licence
     * result is set before finishing.
     */
    @Override
    public void onBackPressed() {
        if(helpFragment != null){
            hideESRILoginHelp();
            return;
        }
        cancelESRILogin();
        super.onBackPressed();
    }

    private void cancelESRILogin(){
        if(isGISagriLinkRequest){
            setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "back_pressed");
        }
    }

    /**
     * Adds the help panel over R.id.esri_login. A non-null helpFragment marks it as shown, which
     * onBackPressed and hideESRILoginHelp check.
     */
    private void showESRILoginHelp(){
        helpFragment = ESRILoginHelpFragment.newInstance();
        if (helpFragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.esri_login, helpFragment, "toolFragment");
        ft.setCustomAnimations(android.R.anim.cycle_interpolator, android.R.anim.slide_out_right);
        ft.commit();
    }

    private void hideESRILoginHelp(){
        if (helpFragment == null){
            return;
        }
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(helpFragment);
        ft.commit();
        helpFragment = null;
    }

    public void closeESRILoginHelp(){
        hideESRILoginHelp();
    }

    /**
     * Stores BASIC so that later launches skip the licence checks in onCreate.
     */
    public void forceBasicLicense(){
        PreferenceManager.getInstance().setGeneralPreferences("ESRILicense", BASIC_LICENSE);
        ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_LITE_LICENSE_KEY"); //BASIC LICENSE
        finishESRIAuth();
        NotificationUtils.checkNotificationForLicence(this);

    }

    /**
     * Action of the cancel button: forces basic mode and reports no_account as the result.
     */
    public void noESRIAccount(){
        forceBasicLicense();
        hideESRILoginHelp();
        setGISagriLinkReturn(true, "MAP_OK_LICENSE_BASIC", "no_account");
        if(isGISagriLinkRequest){
            finish();
        }
    }

    /**
     * Only reads the current licence level, logging any exception the runtime throws.
     */
    public static void applyCurrentESRILicense(){
        try {
            ArcGISRuntimeEnvironment.getLicense().getLicenseLevel();
        } catch (Exception e) {
            ExceptionManager.writeLog("EsriLoginActivity", "applyCurrentESRILicense", e);
        }
    }


}
