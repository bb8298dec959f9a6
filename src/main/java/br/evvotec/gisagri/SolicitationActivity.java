/*
 * Collects a name and email, sends a solicitation request to the server, and otherwise leads back
 * to the login screen. sendSolicitation validates both fields, shows a progress dialog and starts
 * an AsyncTask. The task builds success and failure callbacks and, if the intranet is reachable,
 * posts a JSON body to the URL stored under UrlSoliClient through RestConnectionManager.POSTasync.
 * The callbacks read their data through getValores, dismiss the progress dialog and show a result
 * dialog. The back button and the back key both open AppLoginActivity and close this screen.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SolicitationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_solicitation);

// action send
        ((Button) findViewById(R.id.soli_btn_enviar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText mEmailView = (EditText) findViewById(R.id.soli_edt_email);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before sending, ahead of the progress dialog that
                // follows.
                imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
                sendSolicitation();
            }
        });
// action back
        ((Button) findViewById(R.id.soli_btn_voltar)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goToLogin();
            }
        });
    }



    /**
     * Validates both fields, marking each invalid one with an error, and sends only when both
     * pass.
     */
    public void sendSolicitation() {


        // Validate fields.
        EditText mNomeView     = (EditText) findViewById(R.id.soli_edt_nm);
        String nome = mNomeView.getText().toString();

        boolean bNome = true;

        // A name made only of spaces is not empty, so it passes; the check rejects only blank
        // text.
        if ( (nome == null)  ||  (nome.equals("")) )
        {
            bNome = false;
            mNomeView.setError( getString(R.string.evt_nevt_txt_req_field) );
        }


        EditText mEmailView     = (EditText) findViewById(R.id.soli_edt_email);
        String email = mEmailView.getText().toString();

        boolean bEmail = true;

        if ( (email == null) || (email.equals("")) )
        {
            bEmail = false;
            mEmailView.setError( getString(R.string.evt_nevt_txt_req_field) );
        }
        else
        {
            // Loose format check: the text only needs some '@' and some '.', in any order. So
            // "a.b@c" passes and "a@b" fails.
            if ( (!email.contains("@")) || (!email.contains(".")) ) {
                bEmail = false;
                mEmailView.setError(getString(R.string.txt_campo_invalido));
            }
        }

        // Both fields are validated before this point so that both errors can show at once; the
        // request starts only when both flags are still true.
        if (bNome)
        if (bEmail)
        {
            // Show a progress spinner, and kick off a background task to send the request
            ProgressDialog ringProgressDialog = ProgressDialog.show(this, getString(R.string.soli_txt_load_title), getString(R.string.soli_txt_load_enviar), false);

            try {

                AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        // The dialog reference is captured for the callbacks, and each of their
                        // branches dismisses it.
                        final ProgressDialog ringProgressDialogFinal = ringProgressDialog;

                        //Implementar o success callback
                        final ParameterRunnable successCallback = new ParameterRunnable() {
                            @Override
                            public void run() {

                                try {

                                    Log.d("VIVZ","successCallback JSON");
                                    // The casts assume getValores holds the response object at
                                    // index 0 and a list of message strings at index 1. Only the
                                    // first message is read.
                                    ArrayList<Object> ret = getValores();
                                    JSONObject o = (JSONObject) ret.get(0);

                                    List<String> mensagens = (List<String>) ret.get(1);


                                    String message = null;
                                    boolean isSuccess = false;
                                    try {
                                        // The first message must be JSON with success and message
                                        // fields. If parsing fails, the exception text becomes the
                                        // message and isSuccess stays false, so the error alert is
                                        // shown.
                                        JSONObject jsonObject = new JSONObject(mensagens.get(0));
                                        isSuccess = jsonObject.getBoolean("success");
                                        message = jsonObject.getString("message");
                                    } catch (Exception e) {

                                        message = e.getMessage();
                                        ExceptionManager.writeLog(this.getClass().getName(), "sendSolicitation -> doInBackground", e);
                                    }

                                    // Any response without success set to true ends in the error
                                    // alert, showing either the server's message or the parse
                                    // error text.
                                    if(!isSuccess){

                                        if(ringProgressDialogFinal != null)
                                            ringProgressDialogFinal.dismiss();

                                        DialogUtils.showAlertDialog(getString(R.string.msg_error), message, getFragmentManager());
                                    }
                                    else{

                                        if(ringProgressDialogFinal != null)
                                            ringProgressDialogFinal.dismiss();

                                            // Show dialog
                                            DialogUtils.showSuccessDialog(getString(R.string.soli_msg_success_title), getString(R.string.soli_msg_success_msg), getFragmentManager());

                                    }

                                } catch (Exception e) {
                                    if(ringProgressDialogFinal != null)
                                        ringProgressDialogFinal.dismiss();

                                    DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager());
                                }
                            }
                        };

                        //Implementar o fail callback
                        ParameterRunnable failCallback = new ParameterRunnable() {
                            @Override
                            public void run() {

                                try {

                                    Log.d("VIVZ","failCallback JSON");
                                    ArrayList<Object> ret = getValores();
                                    // The first value is cast to an exception and rethrown so the
                                    // catch below logs it and shows its message. A value that is
                                    // not an Exception fails the cast and lands in the same catch.
                                    Exception e = (Exception) ret.get(0);

                                    throw e;

                                } catch (Exception e) {
                                    if(ringProgressDialogFinal != null)
                                        ringProgressDialogFinal.dismiss();

                                    ExceptionManager.writeLog(this.getClass().getName(), "sendSolicitation -> doInBackground", e);

                                    DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager());
                                }
                            }
                        };

                        //verificar se tem CONEXÃO
                        if(RestConnectionManager.isConnectedIntranet(SolicitationActivity.this)) {

                            try {

                                // The POST target comes from main preferences under UrlSoliClient,
                                // wrapped in the one-element array that POSTasync takes.
                                String[] url   = new String[1];
                                url[0]         = PreferenceManager.getInstance().getMainPreferences("UrlSoliClient");
                                // The body has the fields nome, email and os, with os fixed to
                                // "A". On a fresh object, accumulate simply sets each key once.
                                final JSONObject jsObject  = new JSONObject();
                                jsObject.accumulate("nome",  nome);
                                jsObject.accumulate("email", email);
                                jsObject.accumulate("os",    "A");

                                // From here POSTasync owns the outcome; the progress dialog stays
                                // up until one of the callbacks dismisses it.
                                RestConnectionManager.POSTasync(successCallback, failCallback, jsObject, url);

                            } catch (Exception e) {

                                if(ringProgressDialog != null)
                                   ringProgressDialog.dismiss();

                                DialogUtils.showErrorDialog(getString(R.string.msg_error), e.getMessage(), getFragmentManager());
                            }
                        } else {
                            // doInBackground runs off the main thread, so the no-connection
                            // dismissal and alert are posted through runOnUiThread.
                            runOnUiThread(() -> {
                                ringProgressDialogFinal.dismiss();
                                DialogUtils.showAlertDialog(getString(R.string.soli_txt_load_title), getString(R.string.txt_dlg_nconn), getFragmentManager());
                            });
                        }

                        // Nothing is passed to onPostExecute; all results flow through the
                        // callbacks.
                        return null;
                    }
                };

                // The cast passes a single null argument to the varargs doInBackground, which
                // ignores it.
                task.execute((Void)null);

            } catch (Exception e){

                // If building or starting the task throws, the dialog is dismissed and the error
                // is only logged, with no message shown.
                if(ringProgressDialog != null)
                    ringProgressDialog.dismiss();


                ExceptionManager.writeLog(this.getClass().getName(), "sendSolicitation", e);
            }

        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.solicitation, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to the login screen instead of the previous one.
        goToLogin();
    }

    private void goToLogin(){
        // Login is started and this screen finished, so this screen is not left beneath login in
        // the back stack.
        Intent i = new Intent(this, AppLoginActivity.class);
        startActivity(i);
        finish();
    }
}
