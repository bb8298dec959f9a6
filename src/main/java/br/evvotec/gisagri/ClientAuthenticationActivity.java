/*
 * Activates the app with a client key typed by the user, unless a license is already saved and the
 * caller did not ask to skip that check. The key goes to a background task that registers it and
 * then creates the work folders. A failure comes back as the task's result and is shown in an
 * error dialog. Success opens the privacy policy screen for acceptance, and when that screen
 * closes, onActivityResult opens the ESRI login and closes this activity.
 */
package br.evvotec.gisagri;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.Licensing.GISagriLicensing;
import br.evvotec.gisagri.utils.PreferenceManager;

/**
 * Ativação do aplicativo com a chave do cliente: registra o dispositivo no servidor de licenças
 * (GISagriLicensing). Com sucesso, mostra a política de privacidade para aceite e segue para o
 * login ESRI. Com a extra checkLicense "N" (upgrade do trial) a licença atual não é verificada.
 */
public class ClientAuthenticationActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to know the privacy policy screen has closed; any
     * other request code is ignored there.
     */
    public static final int PRIVACY_POLICY_ACTIVITY_CODE = 5762;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_client_authentication);

        // Sem a extra checkLicense "N", uma licença já gravada segue direto para o login ESRI.
        String licence = PreferenceManager.getInstance().getGeneralPreferences("license");
        // "N".equals(...) also covers a missing extra. With no extra and a license "abc" saved,
        // the user goes straight to login; with "N", or with an empty or null license, the form is
        // shown.
        if (!"N".equals(getIntent().getStringExtra("checkLicense")) && licence != null && !licence.isEmpty()) {
            startActivity(new Intent(this, EsriLoginActivity.class));
            finish();
            // Returning here keeps the click listener from being set on an activity that is
            // already finishing.
            return;
        }

        ((Button) findViewById(R.id.client_auth_btn_ativar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText edtChave = (EditText) findViewById(R.id.client_auth_edt_chave);
                String chave = edtChave.getText().toString().trim();

                // The key is trimmed first, so a key of only spaces counts as empty and shows the
                // required-field error instead of starting activation.
                if (chave.isEmpty()) {
                    edtChave.setError(getString(R.string.evt_nevt_txt_req_field));
                    return;
                }
                activateApplication(chave);
            }
        });
    }

    private void activateApplication(final String clientKey) {
        // The dialog stays up until onPostExecute dismisses it, on success and on failure alike.
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.client_auth_title), getString(R.string.client_auth_msg_ativando), false);

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    // Registration comes first: if it throws, the directories are not created and
                    // control skips to the catch.
                    registerApplicationInBackground(clientKey);
                    // as pastas de trabalho do aplicativo (logs, mapas, downloads) por ambiente
                    FileManager.createApplicationDirectories(false);
                    return null;
                } catch (Exception e) {
                    // The exception is returned, not thrown, so onPostExecute on the UI thread can
                    // show its message; doInBackground runs on a worker thread and must not touch
                    // views.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                progressDialog.dismiss();

                if (exception != null) {
                    DialogUtils.showErrorDialog(ClientAuthenticationActivity.this, getString(R.string.msg_error), exception.getMessage());
                    return;
                }

                // Reached only when both background steps finished without an exception.
                Intent intent = new Intent(ClientAuthenticationActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("needAcceptance", true);
                startActivityForResult(intent, PRIVACY_POLICY_ACTIVITY_CODE);
            }
        }.execute();
    }

    /**
     * Registra o aplicativo com a chave do cliente e grava a licença. Lança a exceção da falha.
     */
    public static boolean registerApplicationInBackground(String clientKey) throws Exception {
        try {
            // Runs on the calling thread; activateApplication calls it from doInBackground, so it
            // stays off the UI thread.
            new GISagriLicensing(GISagriApplication.getAppContext()).licensingApplication(clientKey);
            return true;
        } catch (Exception e) {
            // Logged here and rethrown unchanged, so the caller still sees the same exception; the
            // method never returns false.
            ExceptionManager.writeLog("ClientAuthenticationActivity", "registerApplicationInBackground", e);
            throw e;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so the ESRI login opens whatever the privacy screen
        // returns; finish() keeps back from returning here.
        if (requestCode == PRIVACY_POLICY_ACTIVITY_CODE) {
            startActivity(new Intent(this, EsriLoginActivity.class));
            finish();
        }
    }
}
