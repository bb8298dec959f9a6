/*
 * Static factories that build, but never show, non-cancelable ProgressDialog instances for
 * downloading, unzipping, syncing and login, all with the same download icon. The horizontal
 * variants report a 0 to 100 percentage, while the spinner variants are indeterminate. Callers
 * must call show() and later dismiss() themselves, because the back key cannot close any of these
 * dialogs.
 */
package br.evvotec.gisagri.utils;

import android.app.ProgressDialog;
import android.content.Context;

import br.evvotec.gisagri.R;

public class ProgressUtil {

    /**
     * Cria um ProgressDialog para a tarefa de Download
     */
    public static ProgressDialog downloadProgressDialog(Context context, String message, String title) {
        // Parameters arrive as message then title, the reverse of the unzip overload below, which
        // takes title then message.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // With a maximum of 100, the caller's progress value reads as a percentage:
        // setProgress(40) fills 40% of the bar.
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.download_32);
        // Back presses do not dismiss the dialog, so both the success and failure paths of the
        // task must call dismiss().
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Same horizontal download dialog, but the title and message are read from string resources.
     */
    public static ProgressDialog downloadProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Text comes from the application context's resources, while the passed context is used
        // only to create the dialog window.
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.label_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Cria um ProgressDialog para a tarefa de Descompactacao
     */
    public static ProgressDialog indeterminateUnzipProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.descompactando_arquivos));
        // Spinner style combined with indeterminate mode shows ongoing activity without any
        // progress value.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Takes title before message, unlike the custom download overload.
     */
    public static ProgressDialog indeterminateUnzipProgressDialog(Context context, String title, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Spinner dialog for synchronization, with its title and message taken from string resources.
     */
    public static ProgressDialog indeterminateSyncProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(GISagriApplication.getAppContext().getResources().getString(R.string.label_progresso));
        progressDialog.setMessage(GISagriApplication.getAppContext().getResources().getString(R.string.label_sincronizando));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static ProgressDialog indeterminateLoginDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Title and message are fixed literals rather than string resources, so they do not change
        // with the app's language.
        progressDialog.setTitle("Login!");
        progressDialog.setMessage("Realizando login!!!");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setIcon(R.drawable.download_32);
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
