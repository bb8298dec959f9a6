/*
 * Help screen with four tappable rows: two open web pages in a browser, one emails a stored log
 * file as a bug report, and one only shows a notice. Every row that needs the network checks
 * RestConnectionManager.isOnline first and otherwise shows an offline Snackbar. The bug report
 * path reads the logs folder of FileManager's current work folder and builds a share intent,
 * showing a spinner dialog from createProgressDialog while it works.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.RestConnectionManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

public class HelpActivity extends AppCompatActivity {

    private LinearLayout btnWiki, btnGISagriTV, btnGISagriSite, btnRelErros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_help);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.help_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The layout must contain all four rows and the back image, because their listeners are
        // set without null checks.
        btnWiki = (LinearLayout) findViewById(R.id.help_wiki);
        btnRelErros = (LinearLayout) findViewById(R.id.help_rel_erros);
        btnGISagriTV = (LinearLayout) findViewById(R.id.help_tv);
        btnGISagriSite = (LinearLayout) findViewById(R.id.help_site);

        final Activity context = this;

        ImageView btnBack = (ImageView) findViewById(R.id.help_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });

        btnWiki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RestConnectionManager.isOnline(context)) {
                    Intent callBrowser = new Intent(Intent.ACTION_VIEW);
                    callBrowser.setData(Uri.parse("http://wiki.consultancy.example/"));
                    startActivity(callBrowser);
                } else {
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        btnRelErros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RestConnectionManager.isOnline(context)) {
                    showBugReportOptions();
                } else {
                    // Offline messages are always anchored to the wiki row, whichever row was
                    // tapped.
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        btnGISagriTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs no network; this row only shows the em_breve string.
                Snackbar.make(btnWiki, getString(R.string.em_breve), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        btnGISagriSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RestConnectionManager.isOnline(context)) {

                    Intent callBrowser = new Intent(Intent.ACTION_VIEW);
                    callBrowser.setData(Uri.parse("http://www.mapsite.example"));
                    startActivity(callBrowser);

                } else {
                    Snackbar.make(btnWiki, getString(R.string.nav_menu_gisagri_offline), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow, enabled in onCreate, closes the screen like the back
            // image does.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Offers the files in the logs folder as an email attachment. A URI is built for every file,
     * but only the first file's URI goes into EXTRA_STREAM. Shows an alert instead when the folder
     * is missing or empty; exceptions are only logged.
     */
    private void showBugReportOptions() {

        ProgressDialog progressDialog = createProgressDialog(this, getString(R.string.help_rel_error_msg), getString(R.string.help_rel_error_title));

        progressDialog.show();

        try {

            DocumentFile logsDir = FileManager.getCurrentWorkFolder().findFile("logs");

            if ((logsDir != null) && (logsDir.listFiles().length > 0)) {

                DocumentFile[] files = logsDir.listFiles();
                Uri[] arrayofUris = new Uri[files.length];

                for (int i = 0; i < files.length; i++) {

                    // From Android N on, file URIs cannot be handed to other apps, so each path is
                    // rewrapped through this app's FileProvider with the package name plus
                    // .provider as authority. Older versions pass the DocumentFile URI unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        arrayofUris[i] = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(files[i].getUri().getPath()));
                    } else {
                        arrayofUris[i] = files[i].getUri();
                    }


                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The chooser lists apps that accept plain text sends with the recipient, subject,
                // body and one attached stream.
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_bug_mail_title));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_bug_mail_msg));

                intent.putExtra(Intent.EXTRA_STREAM, arrayofUris[0]);
                this.startActivity(Intent.createChooser(intent, getString(R.string.txt_send_mail)));

                progressDialog.hide();

            } else {

                DialogUtils.showAlertDialog(this, getString(R.string.help_rel_error_title), getString(R.string.help_nenhum_rel_erro_msg));
                progressDialog.hide();
            }

        } catch (Exception e) {
            ExceptionManager.writeLog(getLocalClassName(), "showBugReportOptions", e);

        } finally {

            // Covers the exception path, where neither branch reached its own hide call.
            if (progressDialog.isShowing())
                progressDialog.hide();
        }
    }


    /**
     * Builds a spinning, indeterminate dialog that the user cannot cancel. It is not shown here,
     * so the caller must call show and later hide it.
     */
    protected static ProgressDialog createProgressDialog(Context mContext, String message, String title) {
        ProgressDialog dialog = new ProgressDialog(mContext);

        dialog.setTitle(title);

        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }


}
