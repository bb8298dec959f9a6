/*
 * Runs the login screen and sends the user to the main or company-selection activity once a login
 * succeeds. A click or a stored last user starts a login by one of three routes: a REST token
 * login when a sync center is set, a login through Authentication when it is not, or an Active
 * Directory sign-in whose Graph profile email feeds a second REST login. Each route checks
 * connectivity first. With no network it logs in locally, and if the intranet cannot be reached it
 * asks before logging in locally. A single ProgressDialog is created per attempt and passed down
 * every path, and each success, failure or offline branch must dismiss it. Every success ends in
 * startApplication, which records the current user and finishes the hosting activity.
 */
package br.evvotec.gisagri;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.UnidadeGestao;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.security.Authentication;
import br.evvotec.gisagri.services.MSGraphRequestService;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.LoginGisRest;
import br.evvotec.gisagri.sync.auth.LoginGisRest2;
import br.evvotec.gisagri.sync.central.MultiCompanyOfflineSelection;
import br.evvotec.gisagri.utils.AGOLUtils;
import br.evvotec.gisagri.utils.CheckTools;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ImageUtils;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ResourcesUtil;
import br.evvotec.gisagri.utils.RestConnectionManager;
import br.evvotec.gisagri.utils.SharedPrefsEditaveisUtil;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must live inside AppLoginActivity, because the about icon and the offline confirmation cast the
 * host activity or context to that class.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = "LoginActivity";
    private static final int CTX_MENU_CONFIGURACOES = 0;
    private static final int CTX_MENU_SOBRE = 1;

    /* Azure AD Variables */
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    /**
     * Set from the interactive sign-in result and cleared by the sign-out that runs when the MSAL
     * app is created; nothing shown here reads it.
     */
    private IAccount mAccount;



    /**
     * The layout must contain every id this class looks up, including the user and password
     * fields, both login buttons, the client logo and the root layout used by changeBackground.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_login_app, container, false);
    }

    /**
     * Wiring runs here rather than in onCreateView because getView() is only non-null after the
     * view has been created. Setting up AD runs before the trial and saved-credential handling, so
     * in AD mode the fields it clears can still be filled again and auto-submitted by the block
     * near the end.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*  EVENTOS
         * -------------------- */

        ImageView imgViewAbout = (ImageView)getView().findViewById(R.id.img_info_about);

        // The keyboard is hidden before the card flips, so it does not stay over the back face.
        imgViewAbout.setOnClickListener((elemento) -> {
            EditText editTextPass = (EditText)getView().findViewById(R.id.lgn_edt_pass);
            InputMethodManager inputManager = (InputMethodManager) getView().getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextPass.getWindowToken() , 0);
            ((AppLoginActivity)getActivity()).flipCard();
        });

        Button btnLogin = (Button)getView().findViewById(R.id.lgn_btn_login);

        // Each click starts a fresh attempt, so leftover state from an earlier attempt is reset
        // before any route is chosen.
        btnLogin.setOnClickListener((br)->{
            // A later offline fallback sets this flag back to true, so clearing it first keeps a
            // previous offline session from affecting an online attempt.
            PreferenceManager.setOfflineModeOnMobileConnection(false);

            EditText editTextPass = (EditText)getView().findViewById(R.id.lgn_edt_pass);
            InputMethodManager inputManager = (InputMethodManager) getView().getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editTextPass.getWindowToken() , 0);

            // With internal authentication, the editable variables are restored from their backup
            // before login so that the session starts from the saved values.
            if (SharedPrefsEditaveisUtil.isInternalAuth() ){
                SharedPrefsEditaveisUtil.recoverEditaveisVariablesFomBackup();
            }
            // A sync center selects the REST token login, which runs on a plain thread and reports
            // through listeners; otherwise the AsyncTask path through
            // Authentication.connectedLogin is used.
            if( PreferenceManager.hasSyncCenter()) {
                loginWithAuth();
            }else {
                login();
            }
        });


        /* AD Login */
        setLoginTypeAD();

        try {

            Long restanteDay = AGOLUtils.getTempoParaExpirar();
             if(restanteDay != null && (restanteDay<= 6) ){
                String strOi = "";
                String txt1 = getString(R.string.agol_txt_atention);

                if( restanteDay == 0){
                    strOi = getString(R.string.about_txt_days_rest_lgn_nes_hj_txt);
                }else if (restanteDay == 1){
                    String txt2 = getString(R.string.about_txt_days_rest_one_txt_comp);
                     String.format(txt2, restanteDay);
                }else if( Long.valueOf(restanteDay) < 0){
                    strOi = getString(R.string.about_txt_days_rest_lgn_nes_exp_txt);
                    txt1 = getString(R.string.agol_txt_atention_expired);
                }else {
                    String txt2 = getString(R.string.about_txt_days_rest_txt);
                    String.format(txt2, restanteDay);
                }

            }
        }catch (Exception ex){
            ExceptionManager.writeLog(getClass().getName(),"onActivityCreated", ex);
        }


        // In trial mode the fields are filled from general preferences and locked, and no
        // automatic login is started, so the user must press the button.
        if (PreferenceManager.isTrial()) {
            EditText edtLogin = (EditText) getView().findViewById(R.id.lgn_edt_user);
            EditText edtSenha = (EditText) getView().findViewById(R.id.lgn_edt_pass);

            edtLogin.setText(PreferenceManager.getInstance().getGeneralPreferences("trialUser"));
            edtSenha.setText(PreferenceManager.getInstance().getGeneralPreferences("trialPass"));

            edtLogin.setEnabled(false);
            edtSenha.setEnabled(false);
        } else {
            // A missing or empty logo path leaves the layout's default image in place.
            String pathLogo = PreferenceManager.getInstance().getGeneralPreferences("clientPathLogo");

            if (pathLogo != null && !pathLogo.isEmpty()) {
                ImageView imgClienteLogo = (ImageView) getView().findViewById(R.id.lgn_image_client);
                try {
                    // The image is decoded within 256 by 256 bounds; a failure is only logged, so
                    // a bad logo never blocks the login screen.
                    ImageUtils.setImageViewFromPath(imgClienteLogo, pathLogo, 256, 256);
                } catch (Exception e) {
                    ExceptionManager.writeLog(TAG, "onActivityCreated ", e);
                }
            }

            String lastUser = PreferenceManager.getInstance().getGeneralPreferences("lastUser");
            String lastPass = PreferenceManager.getInstance().getGeneralPreferences("lastPass");

            // Automatic login starts only when both stored values are non-empty; a stored user
            // with an empty password leaves the fields blank and waits for a click.
            if (lastUser != null && !lastUser.isEmpty() && lastPass != null && !lastPass.isEmpty()) {
                EditText userView = (EditText) getView().findViewById(R.id.lgn_edt_user);
                userView.setText(lastUser);

                EditText passView = (EditText) getView().findViewById(R.id.lgn_edt_pass);
                passView.setText(lastPass);
                if( PreferenceManager.hasSyncCenter()) {
                    loginWithAuth();
                }else {
                    login();
                }
            }
        }
    }

    /**
     * Reads the typed credentials and, if validateSubmit passes, opens the progress dialog that
     * doLogin and its listeners must later dismiss. Empty fields show errors and start nothing.
     */
    private void loginWithAuth(){
        EditText editTextUser = (EditText)getView().findViewById(R.id.lgn_edt_user);
        EditText editTextPass = (EditText)getView().findViewById(R.id.lgn_edt_pass);

        String login = editTextUser.getText().toString();
        String senha = editTextPass.getText().toString();

        if(validateSubmit()) {
            ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getView().getContext(), getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);
            doLogin(login, senha, ringProgressDialog);
        }
    }

    /**
     * Login with AD
     * @param email
     */
    private void loginWithAD(String email){
        // Takes an email from the Graph profile rather than from the text fields, so
        // validateSubmit is skipped; the dialog is handed to doLoginByEmail.
        ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getView().getContext(), getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);
        doLoginByEmail(email, ringProgressDialog);
    }

    /**
     * Set the Component for Active Directory Authentication
     */
    private void setLoginTypeAD(){
        try {
            // Without AD login configured, the method returns here and the normal button and
            // fields stay as the layout defines them.
            boolean isLoginAD = PreferenceManager.getInstance().isLoginAD();

            if( !isLoginAD) return;

            EditText editTextUser = (EditText) getView().findViewById(R.id.lgn_edt_user);
            EditText editTextPass = (EditText) getView().findViewById(R.id.lgn_edt_pass);
            Button btnLogin = (Button) getView().findViewById(R.id.lgn_btn_login);
            Button btnLoginAD = (Button) getView().findViewById(R.id.lgn_btn_login_ad);

            // Swaps the username and password button for the AD button and locks both fields,
            // because the credentials come from the identity provider instead.
            btnLoginAD.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
            editTextUser.setText(null);
            editTextPass.setText(null);
            editTextUser.setEnabled(false);
            editTextPass.setEnabled(false);


            // Creation runs asynchronously from a raw config resource, so mSingleAccountApp stays
            // null until onCreated runs; a failure there only prints the stack trace and leaves it
            // null.
            PublicClientApplication.createSingleAccountPublicClientApplication(getContext(),
                    R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {
                            // Any account already held by the single-account app is signed out
                            // each time the screen is built; mAccount is cleared only when that
                            // sign-out succeeds, and sign-out errors are ignored.
                            application.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                                @Override
                                public void onSignOut() {
                                    mAccount = null;
                                }

                                @Override
                                public void onError(MsalException exception) {
                                }
                            });
                            // The field is assigned right after the sign-out call is issued,
                            // without waiting for its callback, so the button can become usable
                            // before sign-out completes.
                            mSingleAccountApp = application;
                        }

                        @Override
                        public void onError(MsalException exception) {
                            exception.printStackTrace();
                        }
                    });

            btnLoginAD.setOnClickListener(view -> {

                // Clicks made before the async creation finishes, or after it failed, are ignored
                // without any message.
                if (mSingleAccountApp == null) {
                    return;
                }
                // The user.read scope is requested so that the access token returned to the
                // callback can read the signed-in profile in callGraphAPI.
                final String[] SCOPES = {"user.read"};
                mSingleAccountApp.signIn(getActivity(), null, SCOPES, getAuthInteractiveCallback());


            });

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * A new callback is built for each sign-in. Only onSuccess continues the login; errors and
     * cancellation are just logged, and no progress dialog exists yet at this stage, so nothing
     * needs dismissing.
     */
    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                mAccount = authenticationResult.getAccount();

                // The access token from this result is the only thing passed on, and the Graph
                // request uses it as its bearer credential.
                callGraphAPI(authenticationResult);
            }

            @Override
            public void onError(MsalException exception) {
                exception.printStackTrace();
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "User cancelled login.");
            }
        };
    }

    /**
     * Requests the signed-in user's profile from Microsoft Graph through Volley. Both callbacks
     * run asynchronously, and the login continues only from the success callback.
     */
    private void callGraphAPI(IAuthenticationResult authenticationResult) {
        MSGraphRequestService.callGraphAPIUsingVolley(
                getContext(),
                "https://graph.microsoft.com/v1.0/me",
                authenticationResult.getAccessToken(),
                ( response) -> {
                    Log.d(TAG, "Success Response: " + response);

                    // A null response, a missing userPrincipalName, and request errors all end the
                    // flow without feedback to the user.
                    if( response != null){
                        try {

                            // userPrincipalName is used as the email for the REST login, so a
                            // profile without it raises JSONException here and no progress dialog
                            // is opened.
                            loginWithAD(response.get("userPrincipalName").toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                ( error) -> {
                    error.printStackTrace();
                });
    }

    /**
     * Runs on a new thread because isConnected and the REST request do network checks and calls.
     * The three listeners share the same dialog, so whichever one fires dismisses it.
     */
    private void doLogin(final String login, final String senha, final ProgressDialog dialog) {
        Thread thread = new Thread(() ->{
            // When this returns false, isConnected has already started the offline login or the
            // offline confirmation, so no REST request is made.
            if (isConnected(login, senha, dialog)) {
                // online login com integracao WEB
                LoginGisRest request = new LoginGisRest();
                request.setOnSuccessListener(getSuccessListener(login, senha, request,dialog));
                request.setOnFailListener(getFailListener(dialog));
                request.setOnInvalidCredentialsListener(getInvalidCredentialsListener(dialog));
                request.login(login, senha);
            }
        } );
        thread.start();

    }

    private void doLoginByEmail(final String email, final ProgressDialog dialog) {
        // Unlike doLogin, there is no connectivity check, so with no network the request goes
        // straight to the fail listener instead of an offline login.
        Thread thread = new Thread(() ->{
            // online login com integracao WEB
            LoginGisRest2 request = new LoginGisRest2();
            request.setOnSuccessListener(getSuccessListenerAD(request, dialog));
            request.setOnFailListener(getFailListener(dialog));
            request.setOnInvalidCredentialsListener(getInvalidCredentialsListener(dialog));
            request.login(email);
        } );
        thread.start();

    }

    /**
     * Chooses the route in a fixed order: offline when there is no network at all, a confirmation
     * when the network is up but the intranet is unreachable, and otherwise online. Slow mode only
     * changes the dialog text and still returns true.
     */
    private boolean isConnected(final String login, final String senha, final ProgressDialog ringProgressDialog){
        //tentando fazer login
        final Context currentContext = getView().getContext();

        if(!RestConnectionManager.isOnline(currentContext)){ // sem conexao, faz login local
            doLoginOffline(login, senha, ringProgressDialog);
            return false;
        }

        // The confirmation dialog has to be shown from the UI thread, since this method runs on
        // the login thread.
        if (!RestConnectionManager.isConnectedIntranet(currentContext)){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmationToLoginOffline(login, senha, ringProgressDialog);
                }
            });
            return false;
        }

        // In slow mode the progress dialog switches to a slow-connection message and icon, and the
        // online login still goes ahead.
        if (RestConnectionManager.isSlowConnectionMode()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     DialogUtils.setProgressDialog(ringProgressDialog,
                           currentContext,
                            getString(R.string.lgn_msg_conexao_lenta),
                            R.drawable.ic_snail_64);
                }
            });
        }
        return true;
    }

    /**
     * Builds a Usuario from the token claims and the typed credentials, stores it, then stores the
     * user's management-unit groups and marks the client as multi-client when any group exists. A
     * JSONException at any step shows an error and returns before LastOnlineLogin is written and
     * before the application starts.
     */
    private AbstractGisRestSecurity.SuccessListener getSuccessListener(final String login, final String senha, final LoginGisRest request, final ProgressDialog dialog){

        return (response, code) -> {
            Usuario usuario = new Usuario();

            try{
                // The response is expected to be a JSONObject holding a Token field; its claims
                // must include nome and cdUsuario.
                JSONObject json = request.getClaims(((JSONObject) response).getString("Token"));

                usuario.setNome(json.getString("nome"));
                usuario.setLogin(login);
                usuario.setSenha(senha);
                usuario.setCdUsuario(json.getLong("cdUsuario"));
                // The logged user is recorded before the database write and before the group
                // parsing, so it stays set even when a later step throws.
                SharedPrefsEditaveisUtil.setLoggedUser(login);

                Database.TABLE_SEG_USUARIO.insertUpdateUsuario(usuario);

                //MULTI_CLIENTE mapeando unidades de gestao/grupos de unidade de gestao obtidos do servidor
                JSONObject responseJSON = new JSONObject(request.getResponse());
                JSONArray grupoUnidadeGestaoArray = responseJSON.getJSONObject("Result").
                        getJSONArray("GrupoUnidadeGestao");

                // For example, a Result with two groups sets multi-client to true and an empty
                // array sets it to false, and startApplication later uses this flag to choose the
                // next activity.
                PreferenceManager.getInstance().setMultiClient(
                        grupoUnidadeGestaoArray.length() > 0
                );

                // Any failure inside is caught there and not rethrown, so a malformed group list
                // does not stop the login.
                insertGruposUnidadeGestao(grupoUnidadeGestaoArray, usuario.getCdUsuario());

            }catch (JSONException e){
                e.printStackTrace();
                // The dialog is dismissed before the error is posted to the UI thread, and the
                // early return keeps startApplication from running with a half-filled user.
                if(dialog != null)
                    dialog.dismiss();
                getActivity().runOnUiThread(() -> DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager()));
                return;
            }

            if(dialog != null)
                dialog.dismiss();

            // The last online login is stored as day, month and four-digit year, and only after a
            // successful parse.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin",dateFormat.format(new Date()));
            // The typed password goes on to loadUserSettings, which saves it as the last password
            // for the automatic login in onActivityCreated.
            startApplication(usuario, senha);
        };
    }

    /**
     * Same flow as getSuccessListener, except that the login name comes from the stored user
     * preferences instead of the text fields, and no password is set on the Usuario.
     */
    private AbstractGisRestSecurity.SuccessListener getSuccessListenerAD(final LoginGisRest2 request, final ProgressDialog dialog){

        return (response, code) -> {
            Usuario usuario = new Usuario();

            try{
                JSONObject json = request.getClaims(((JSONObject) response).getString("Token"));

                usuario.setNome(json.getString("nome"));
                // The login is read from user preferences instead of from the email passed to
                // LoginGisRest2; if that preference is absent, the stored user gets whatever value
                // getUserPreferences returns for it.
                String loginSP = PreferenceManager.getInstance().getUserPreferences("login");

                usuario.setLogin(loginSP);
                usuario.setCdUsuario(json.getLong("cdUsuario"));
                Database.TABLE_SEG_USUARIO.insertUpdateUsuario(usuario);

                //MULTI_CLIENTE mapeando unidades de gestao/grupos de unidade de gestao obtidos do servidor
                JSONObject responseJSON = new JSONObject(request.getResponse());
                JSONArray grupoUnidadeGestaoArray = responseJSON.getJSONObject("Result").
                        getJSONArray("GrupoUnidadeGestao");

                PreferenceManager.getInstance().setMultiClient(
                        grupoUnidadeGestaoArray.length() > 0
                );

                insertGruposUnidadeGestao(grupoUnidadeGestaoArray, usuario.getCdUsuario());

            }catch (JSONException e){
                e.printStackTrace();
                if(dialog != null)
                    dialog.dismiss();
                getActivity().runOnUiThread(() -> DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager()));
                return;
            }

            if(dialog != null)
                dialog.dismiss();

            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin",dateFormat.format(new Date()));
            // A fixed marker string takes the place of the password, so loadUserSettings saves it
            // as the last password for this user.
            startApplication(usuario, "loginFromAD");
        };
    }


    /**
     * Replaces, for one user, every stored management-unit association with the groups in the
     * array. An empty array leaves the user with no associations and inserts an empty group list.
     */
    private void insertGruposUnidadeGestao(JSONArray grupoUnidadeGestaoArray, final long cdUsuario){
        try {
            List<GrupoUnidadeGestao> list = new ArrayList<>();
            // Deleting first, filtered by cdUsuario, makes a repeated login replace the user's
            // associations instead of adding duplicates.
            Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.deleteAll(
                 Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + "=?",
                    new String[]{String.valueOf(cdUsuario)}
            );

            for (int groupIdx = 0; groupIdx < grupoUnidadeGestaoArray.length(); groupIdx++) {
                JSONObject currUnidadeGestaoJson = grupoUnidadeGestaoArray.getJSONObject(groupIdx);

                // Each group needs cdGrupoUnidadeGestao, nomGrupoUnidadeGestao and a
                // listCdUnidadeGestao array of integers; a missing key throws and ends the loop.
                GrupoUnidadeGestao grupoUnidadeGestao = new GrupoUnidadeGestao(currUnidadeGestaoJson.getInt("cdGrupoUnidadeGestao"),
                        currUnidadeGestaoJson.getString("nomGrupoUnidadeGestao"));

                List<UnidadeGestao> listUnidadeGestao = new ArrayList<>();
                JSONArray unidadeGestaoArray = currUnidadeGestaoJson.getJSONArray("listCdUnidadeGestao");
                for (int unidGestIdx = 0; unidGestIdx < unidadeGestaoArray.length(); unidGestIdx++) {

                    // The server sends only codes, so each unit's name is its code as text: for
                    // example, code 37 becomes a unit with code 37 and name "37".
                    listUnidadeGestao.add(new UnidadeGestao(unidadeGestaoArray.getInt(unidGestIdx), String.valueOf(unidadeGestaoArray.getInt(unidGestIdx))));


                }
                // Units are inserted and linked to the user one group at a time, while the groups
                // themselves are written together after the loop.
                Database.TABLE_CFG_UNIDADE_GESTAO.insertAndAssociate(listUnidadeGestao, cdUsuario);
                grupoUnidadeGestao.setListUnidadeGestao(listUnidadeGestao);
                list.add(grupoUnidadeGestao);
            }
            Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.insertAndAssociate(list);
        } catch (Exception ex){
            // Exceptions are only printed, so a failure part way through keeps the earlier
            // deletion and any groups already inserted, and the caller goes on to finish the
            // login.
            ex.printStackTrace();
        }
    }

    /**
     * Used by both REST logins; it shows the server's response text as the error body.
     */
    private AbstractGisRestSecurity.FailListener getFailListener(final ProgressDialog ringProgressDialog){

        return new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(final String response, int code) {
                // The dialog is dismissed directly from the callback thread, and only the error
                // dialog is posted to the UI thread.
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showErrorDialog(getString(R.string.msg_error), response, getFragmentManager());
                    }
                });
            }
        };
    }

    /**
     * Same shape as getFailListener, but it shows an alert with the invalid-login title, which
     * lets a rejected password be told apart from a connection or server failure.
     */
    private AbstractGisRestSecurity.InvalidCredentialsListener getInvalidCredentialsListener(final ProgressDialog ringProgressDialog){
        return new AbstractGisRestSecurity.InvalidCredentialsListener() {
            @Override
            public void onInvalidCredentials(final String response, int code) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv), response, getFragmentManager());
                    }
                });
            }
        };
    }

    /**
     * Login used without a sync center. Validation and dialog creation happen on the UI thread,
     * and the connectivity checks run in the AsyncTask background method.
     */
    private void login(){
    EditText editTextUser = (EditText)getView().findViewById(R.id.lgn_edt_user);
    EditText editTextPass = (EditText)getView().findViewById(R.id.lgn_edt_pass);

    String login = editTextUser.getText().toString();
    String senha = editTextPass.getText().toString();

    if(validateSubmit()) {
        ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(getView().getContext(), getString(R.string.lgn_msg_prg_login), R.drawable.ic_padlock_64, true);

        try {
            // The context is captured when the task is built, because the background method should
            // not reach the view itself.
            new AsyncTask<Void, Integer, Void>() {
                final Context currentContext = getView().getContext();

                @Override
                protected Void doInBackground(Void... params) {

                    if(!RestConnectionManager.isOnline(currentContext)){ // sem conexao, faz login local
                        doLoginOffline(login, senha, ringProgressDialog);
                        return null;
                    }

                    // Reached only when online, so this branch separates a reachable intranet,
                    // which logs in through Authentication, from an unreachable one, which asks
                    // for confirmation.
                    if (RestConnectionManager.isConnectedIntranet(currentContext)) {
                        if (RestConnectionManager.isSlowConnectionMode()) {
                            // conexao lenta alert ao usuario na ultima tarefa assincrona (execução da task)
                            DialogUtils.setProgressDialog(ringProgressDialog, currentContext, getString(R.string.lgn_msg_conexao_lenta), R.drawable.ic_snail_64);

                            // online login com integracao WEB
                            doConnectedLogin(login, senha, ringProgressDialog);
                        } else {
                            // online login com integracao WEB
                            doConnectedLogin(login, senha, ringProgressDialog);
                        }
                    } else {
                        // The confirmation posts itself to the UI thread, so it can be called from
                        // the background method.
                        showConfirmationToLoginOffline(login, senha, ringProgressDialog);
                    }

                    return null;
                }
            }.execute();
        } catch (Exception e) {
            // Covers only failures while creating or starting the task; failures inside
            // doInBackground are handled by the methods it calls.
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
            ExceptionManager.writeLog(getClass().getName(), "login", e);
        }
    }
}

    /**
     * Picks one of three login backgrounds at random each time it is called.
     */
    private void changeBackground(){
        RelativeLayout activityLayout = (RelativeLayout)getView().findViewById(R.id.act_login);

        // Math.random() gives a value in [0, 1); multiplied by 3, cast to int and plus one, it
        // gives 1 to 3: for example, 0.72 gives 2.16, then 2, then 3. The default case cannot be
        // reached by this formula.
        int backgroundNumber = (int)(Math.random() * 3) + 1;

        switch (backgroundNumber){
            case 1:
                activityLayout.setBackground(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.login_background_1));
                break;
            case 2:
                activityLayout.setBackground(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.login_background_2));
                break;
            case 3:
                activityLayout.setBackground(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.login_background_3));
                break;
            default:
                activityLayout.setBackground(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.login_background_1));
                break;
        }
    }

    public void onBackStackChanged() {

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case CTX_MENU_SOBRE:
                return true;
            case CTX_MENU_CONFIGURACOES:
                return true;
    }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Checks both fields before returning, so both errors can appear after one click. For example,
     * an empty user with a filled password marks only the user field and returns false.
     */
    private boolean validateSubmit(){
        boolean ok = true;

        EditText editTextUser = (EditText)getView().findViewById(R.id.lgn_edt_user);
        String login = editTextUser.getText().toString();
        if((login == null) || (login.equals(""))){
            editTextUser.setError(getString(R.string.evt_nevt_txt_req_field));
            ok = false;
        }

        EditText editTextPass = (EditText)getView().findViewById(R.id.lgn_edt_pass);
        String senha = editTextPass.getText().toString();
        if((senha == null) || (senha.equals(""))){
            editTextPass.setError(getString(R.string.evt_nevt_txt_req_field));
            ok = false;
        }

        return ok;
    }

    /**
     * Sets the current user and the last credentials before leaving. A multi-client install with
     * no offline preferences stored goes to company selection; every other case opens the main
     * activity.
     */
    private void startApplication(Usuario usuario, final String senha) {
        loadUserSettings(usuario,senha);
        Intent intent;

        // Both conditions must hold. A multi-client install that already has offline preferences
        // goes straight to the main activity.
        if(CheckTools.isMulticlient() && PreferenceManager.getInstance().getOfflinePreferences().isEmpty()){
            intent = new Intent(getView().getContext(), MultiCompanyOfflineSelection.class);

        }else{
            intent = new Intent(getView().getContext(), GISagriMobileActivity.class);
        }

        // The host activity is finished first so the login screen is not left on the back stack,
        // and the new activity is started from this fragment just after.
        getActivity().finish();
        startActivity(intent);
    }

    /**
     * Converts a login response into a Usuario. A non-null senha overrides the password in the
     * JSON; when senha is null, the JSON must contain a password field.
     */
    public static Usuario convertJSONtoUser(JSONObject json, final String senha){
        try{
            String login = json.getString("login");
            String password = senha == null ? json.getString("password") : senha;
            String nome = json.getString("nome");
            // The code is read as an int and widened to long, so a value outside the int range
            // makes getInt throw and the method returns null.
            long cdUsuario = json.getInt("cdUsuario");

            Usuario usuario = new Usuario();
            usuario.setLogin(login);
            usuario.setSenha(password);
            usuario.setNome(nome);
            usuario.setCdUsuario(cdUsuario);
            // cdUnidadeGestao is optional: a missing key or a JSON null leaves the user's unit
            // unset instead of failing the conversion.
            if(!json.isNull("cdUnidadeGestao")) {
                usuario.setCdUnidadeGestao(json.getInt("cdUnidadeGestao"));
            }

            return usuario;

        }catch (Exception e){
            // A missing required key is logged and null is returned, so callers receive null
            // rather than an exception.
            ExceptionManager.writeLog(TAG, "convertJSONtoUser", e);
            return null;
        }
    }

    /**
     * Sets the application-wide current user and stores login and password as the last user, which
     * onActivityCreated reads back to log in automatically next time.
     */
    public static void loadUserSettings(Usuario usuario,final String senha){
        Authentication.setCurrentApplicationUser(usuario,senha);
        PreferenceManager.getInstance().setLastUser(usuario.getLogin(), senha);

        "".equals(PreferenceManager.getInstance().getEnvironmentPreference("FIREBASE_TOPIC"));
    }

    /**
     * Marks the session as offline, then checks the credentials against local data through
     * Authentication.offlineLogin, which throws when they are rejected.
     */
    private void doLoginOffline(final String login, final String senha, final ProgressDialog ringProgressDialog) {


        try {
            PreferenceManager.setOfflineModeOnMobileConnection(true);
            // The third argument is passed as false on this path.
            Usuario usuario = Authentication.offlineLogin(login, senha, false);

            startApplication(usuario, senha);
        } catch (Exception e2) {
            // A rejected local login shows the exception's message under the invalid-login title,
            // and the user stays on this screen.
            DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv), e2.getMessage(), getFragmentManager());
        } finally {
            // The finally block dismisses the dialog after success and after failure alike, so no
            // path leaves it open.
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
        }
    }

    /**
     * Asks whether to continue offline. Yes sets the offline flag and logs in locally; No clears
     * the flag and closes the progress dialog, which leaves the user on the login screen.
     */
    private void showConfirmationToLoginOffline(final String login,
                                                final String senha,
                                                final ProgressDialog ringProgressDialog){

        ((AppLoginActivity)getView().getContext()).runOnUiThread(new Runnable() {
            // A single listener serves both buttons and tells them apart by the which argument;
            // any other button value does nothing and leaves the dialog open.
            DialogInterface.OnClickListener btnOkYesNoClick = new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            PreferenceManager.setOfflineModeOnMobileConnection(true);
                            doLoginOffline(login, senha, ringProgressDialog);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            PreferenceManager.setOfflineModeOnMobileConnection(false);
                            if (ringProgressDialog != null) {
                                ringProgressDialog.dismiss();
                            }
                            break;
                    }
                }
            };
            @Override
            public void run() {
                // getView() is read again when the runnable runs, so the fragment's view must
                // still exist at that point.
                DialogUtils.showConfirmDialog(getView().getContext(),
                        getString(R.string.login_msg_offline_title),
                        getString(R.string.login_msg_offline_msg),
                        getString(R.string.login_msg_offline_btn_yes), btnOkYesNoClick,
                        getString(R.string.login_msg_offline_btn_no), btnOkYesNoClick);
            }
        });
    }


    /**
     * Starts Authentication.connectedLogin with two callbacks. connectedJobFinished handles a
     * completed request, whether the server accepted the login or refused it, and connectionError
     * handles a request that could not complete.
     */
    private void doConnectedLogin(final String login,
                                  final String senha,
                                  final ProgressDialog ringProgressDialog){

        // getValores must return the login data JSONObject at index 0 and a list of strings at
        // index 1, the first of which is the JSON result holding success and message.
        ParameterRunnable connectedJobFinished = new ParameterRunnable() {
            @Override
            public void run() {
                try {

                    ArrayList<Object> arrParam = getValores();

                    JSONObject loginData = (JSONObject) arrParam.get(0);
                    List<String> listString = (List<String>) arrParam.get(1);

                    String jsonMessage;
                    boolean loginSuccessful = false;
                    try {
                        // Any parse failure here, and the refusal thrown below, end in the same
                        // catch, so the alert always shows a message.
                        JSONObject resultLoginTask = new JSONObject(listString.get(0));
                        // A success value of 1 means message holds the user record as a JSON
                        // string, which is why it is parsed a second time.
                        if (resultLoginTask.getInt("success") == 1) {
                            jsonMessage = resultLoginTask.getString("message");

                            JSONObject loginResponse = new JSONObject(jsonMessage);
                            String password = loginData.getString("password");
                            // The password from the login data overrides any password inside the
                            // response.
                            Usuario user = LoginFragment.convertJSONtoUser(loginResponse, password);
                            Database.TABLE_SEG_USUARIO.insertUpdateUsuario(user);
                            // as LoginGisRest.login keeps them: the token API (workflow) logs in again with them
                            PreferenceManager.getInstance().setUserPreferences("login", loginData.getString("login"));
                            PreferenceManager.getInstance().setUserPreferences("password", password);

                            if (ringProgressDialog != null) {
                                ringProgressDialog.dismiss();
                            }

                            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin", dateFormat.format(new Date()));

                            startApplication(user, password);

                            loginSuccessful = true;
                        } else {
                            String msg = resultLoginTask.getString("message");
                            // A refusal is thrown as an exception so that its server message
                            // reaches the shared catch and is shown in the alert.
                            throw new Exception(msg);
                        }
                    } catch (Exception e) {
                        // The exception's message becomes the alert text, so a server refusal and
                        // a local failure are shown the same way.
                        jsonMessage = e.getMessage();
                        ExceptionManager.writeLog(getClass().getName(), "doConnectedLogin", e);
                    }

                    // The flag is set only after startApplication returns, so an exception thrown
                    // while starting the application also shows the invalid-login alert.
                    if (!loginSuccessful) {
                        if (ringProgressDialog != null) {
                            ringProgressDialog.dismiss();
                        }
                        DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv), jsonMessage, getFragmentManager());
                    }
                }catch (Exception ex){
                    // Catches failures that happen before the inner try, such as a missing index
                    // or a wrong type in getValores.
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    DialogUtils.showErrorDialog(getString(R.string.msg_error), ex.getMessage(), getFragmentManager());
                }
            }
        };
        // getValores must hold the error at index 0. Rethrowing it lets the catch below show its
        // message through the same path as every other error.
        ParameterRunnable connectionError = new ParameterRunnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Object> arrParam = getValores();
                    throw (Exception) arrParam.get(0);

                }catch (Exception e){
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager());
                }
            }
        };

        try {
            // An exception thrown while starting the request is shown under the invalid-login
            // title, unlike asynchronous connection errors, which get the generic error dialog.
            Authentication.connectedLogin(login, senha, connectedJobFinished, connectionError);
        } catch (Exception e) {
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
            DialogUtils.showAlertDialog(getString(R.string.lgn_msg_tit_lgn_inv), e.getMessage(), getFragmentManager());
        }
    }
}
