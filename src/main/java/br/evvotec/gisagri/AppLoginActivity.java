/*
 * Hosts a login screen as a two-sided card: the front is a LoginFragment and the back is a
 * settings and about panel built by CardBackFragment. flipCard pushes the back card onto the
 * fragment back stack, and the back stack listener keeps the mShowingBack flag in step with it,
 * including after a back press or a recreation. The back card reads and writes PreferenceManager
 * general preferences for the environment, storage location, proxy and client key, and shows or
 * hides its sections by trial status. Slow work runs on AsyncTask or DownloadManager with a
 * progress dialog, and results or errors come back through dialogs, toasts or stored preferences.
 */
package br.evvotec.gisagri;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.documentfile.provider.DocumentFile;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.utils.AGOLUtils;
import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.DownloadManager;
import br.evvotec.gisagri.utils.ExceptionManager;
import br.evvotec.gisagri.utils.FileManager;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.HandlerMessages.ProgressHandler;
import br.evvotec.gisagri.utils.Licensing.GISagriLicensing;
import br.evvotec.gisagri.utils.ParameterRunnable;
import br.evvotec.gisagri.utils.PreferenceManager;
import br.evvotec.gisagri.utils.ProgressUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens to its own fragment manager's back stack so that the card side it believes is showing
 * follows the real stack depth.
 */
public class AppLoginActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Request code passed when the privacy policy screen is opened from the licenses dialog of the
     * back card.
     */
    public static final int PRIVACY_POLICY_ACTIVITY_CODE = 5762;

    /**
     * Created while the activity is constructed, so it posts to the main thread; flipCard uses it
     * to defer the menu refresh.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the settings card is on top of the back stack; set early in flipCard and
     * corrected in onBackStackChanged.
     */
    private boolean mShowingBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lets vector drawables be used from resources on older platform versions before the
        // layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_card_flip);

        // The login card is added only on a fresh start. On recreation the fragment manager
        // restores its own fragments, and adding again would stack a second LoginFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new LoginFragment()).commit();
        } else {
            // After recreation the side is derived from the restored stack: any entry means the
            // back card is showing.
            mShowingBack = (getFragmentManager().getBackStackEntryCount() > 0);
        }

        // Registered on every creation because a new activity instance gets a new listener list.
        getFragmentManager().addOnBackStackChangedListener(this);

    }

    /**
     * Toggles between the two card sides. Showing the back adds a back stack entry, so the front
     * side comes back by popping it rather than by a second replace.
     */
    public void flipCard() {
        if (mShowingBack) {
            // Popping does not clear mShowingBack here; the pop triggers onBackStackChanged, which
            // recomputes the flag from the stack count.
            getFragmentManager().popBackStack();
            return;
        }

        // Set before the transaction commits, because the commit runs later and a second quick
        // call must already see the back side as showing.
        mShowingBack = true;

        // The four animations are enter, exit, pop-enter and pop-exit, so the flip also plays in
        // reverse when the entry is popped by back or by flipCard.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out,
                        R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                .replace(R.id.container, new CardBackFragment())
                .addToBackStack(null)
                .commit();

        // Posted rather than called directly, so the menu refresh runs on a later main-thread turn
        // after this call returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Fires on push and on pop, so it is the single place that corrects the flag after a back
     * press.
     */
    @Override
    public void onBackStackChanged() {
        mShowingBack = (getFragmentManager().getBackStackEntryCount() > 0);
        invalidateOptionsMenu();
    }

    /**
     * Back side of the card: version and licensee details, environment selection, storage choice,
     * AGOL expiry, proxy settings, client refresh and upgrade actions.
     */
    public static class CardBackFragment extends Fragment {

        /**
         * Gives the fragment an empty arguments bundle; nothing in the fragment reads its
         * arguments.
         */
        public static CardBackFragment newInstance() {
            CardBackFragment card = new CardBackFragment();
            Bundle args = new Bundle();
            card.setArguments(args);
            return card;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without attaching, because the fragment manager attaches the returned view
            // to the container itself.
            return inflater.inflate(R.layout.fragment_settings, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Every lookup below goes through getView(), so this setup relies on onCreateView
            // having already returned the inflated layout.
            super.onActivityCreated(savedInstanceState);


            TextView aboutVersion = (TextView) getView().findViewById(R.id.about_txt_version_txt);
            TextView aboutLicenciado = (TextView) getView().findViewById(R.id.about_txt_licenciado_txt);
            Spinner spnAmbientes = (Spinner) getView().findViewById(R.id.about_spn_ambiente);


            String esriLicense = PreferenceManager.getInstance().getGeneralPreferences("ESRILicense");

            // Only for the temporary basic license does the AGOL row become a link to the ESRI
            // login screen; otherwise the row gets no click handler here.
            if (esriLicense.equals(EsriLoginActivity.BASIC_LICENSE_TEMP)) {
                LinearLayout contentAgol = (LinearLayout)getView().findViewById(R.id.info_agol);
                contentAgol.setOnClickListener(v->{
                    startActivity(new Intent(getActivity(), EsriLoginActivity.class));
                });

            }

            // Any failure in version, licensee or environment setup leaves placeholders and a
            // disabled spinner instead of ending the screen.
            try {
                aboutVersion.setText(getString(R.string.about_version) + " " + getView().getContext().getPackageManager().getPackageInfo(getView().getContext().getPackageName(), 0).versionName);
                aboutLicenciado.setText(PreferenceManager.getInstance().getGeneralPreferences("client"));

                // Environments are offered only when their base URL preference is non-null and
                // non-empty, and always in DEV, QAS, PRD order. For example, with only the QAS and
                // PRD URLs set, the list is [QAS, PRD].
                final List<String> ambientes = new LinkedList<>();

                if (PreferenceManager.getInstance().getGeneralPreferences("baseUrlDev") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlDev").isEmpty()) {
                    ambientes.add("DEV");
                }
                if (PreferenceManager.getInstance().getGeneralPreferences("baseUrlQas") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlQas").isEmpty()) {
                    ambientes.add("QAS");
                }
                if (PreferenceManager.getInstance().getGeneralPreferences("baseUrlPrd") != null && !PreferenceManager.getInstance().getGeneralPreferences("baseUrlPrd").isEmpty()) {
                    ambientes.add("PRD");
                }

                final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getView().getContext(), android.R.layout.simple_spinner_item, ambientes);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spnAmbientes.setAdapter(spinnerArrayAdapter);
                // The selection is the position of the current environment in the filtered list;
                // with [QAS, PRD] and a current environment of PRD this selects index 1.
                spnAmbientes.setSelection(ambientes.indexOf(PreferenceManager.getCurrentEnvironment()));

                // A change of spinner item stores the chosen name under "ambiente" and drops the
                // current database connection, so data is not read through a connection made under
                // the previous environment.
                spnAmbientes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        PreferenceManager.getInstance().setGeneralPreferences("ambiente", ambientes.get(position));
                        Database.disconnectDataBase();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } catch (Exception e) {
                aboutVersion.setText("-");
                aboutLicenciado.setText("-");
                spnAmbientes.setEnabled(false);
                ExceptionManager.writeLog(getClass().getName(), "onActivityCreated", e);
            }

            // Storage options are set up inside the fragment view whatever the trial status; only
            // the visibility of their section depends on it.
            exibirConfiguracaoArmazenamento();

            ImageView btnCloseAbout = (ImageView) getView().findViewById(R.id.about_img_close);
            btnCloseAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host is checked before casting, so the close button does nothing when
                    // the fragment sits in any other activity.
                    Activity activity = getActivity();
                    if (activity instanceof AppLoginActivity){
                        ((AppLoginActivity) activity).flipCard();
                    }
                }
            });

            /* Verificando se o aplicativo não é trial */

            final boolean isNotTrial = !PreferenceManager.isTrial();

            /* EXIBINDO OS BOTÕES DE AÇÃO */
            final LinearLayout infoEnvironment = (LinearLayout) getView().findViewById(R.id.info_environment);
            // Environment, storage, AGOL and proxy sections are shown only for non-trial installs,
            // while the upgrade section is the reverse and appears only in trial.
            infoEnvironment.setVisibility(isNotTrial ?  View.VISIBLE : View.GONE);

            final LinearLayout infoStorage = (LinearLayout) getView().findViewById(R.id.info_storage);
            infoStorage.setVisibility(isNotTrial ?  View.VISIBLE : View.GONE);

            final LinearLayout infoAGOL = (LinearLayout) getView().findViewById(R.id.info_agol);
            infoAGOL.setVisibility(isNotTrial ?  View.VISIBLE : View.GONE);

            final LinearLayout infoProxy = (LinearLayout) getView().findViewById(R.id.info_proxy);
            infoProxy.setVisibility(isNotTrial ? View.VISIBLE : View.GONE);

            final LinearLayout infoUpgrade = (LinearLayout) getView().findViewById(R.id.info_upgrade);
            infoUpgrade.setVisibility(isNotTrial ? View.GONE : View.VISIBLE);

            /* Exibir configurações de acordo com a licença */

            if (isNotTrial)
                exibirInformacoesAGOL();


            // Context captured once for the upgrade dialog listeners that run later.
            final Context ctx = getView().getContext();

            final Button btnUpgrade = (Button) getView().findViewById(R.id.btn_upgrade);

            // The upgrade button is optional in the layout, so its handler is attached only when
            // the view exists.
            if(btnUpgrade != null) {
                btnUpgrade.setOnClickListener(v->{
                    // Both listeners passed to the confirm dialog route the same way by the button
                    // index they receive: negative opens the solicitation screen and positive
                    // opens client authentication with checkLicense "N". Either path finishes the
                    // hosting activity.
                    DialogUtils.showConfirmDialog(ctx,
                            getString(R.string.about_dlg_upgrade_title),
                            getString(R.string.about_dlg_upgrade_msg) ,
                            getString(R.string.about_dlg_upgrade_msg_p_codigo),
                            (dialogInterface, i)->{

                                switch(i){
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        startActivity(new Intent(getActivity(), SolicitationActivity.class));
                                        getActivity().finish();

                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent activacao = new Intent(getActivity(), ClientAuthenticationActivity.class);
                                        activacao.putExtra("checkLicense", "N");
                                        startActivity(activacao);
                                        getActivity().finish();
                                        break;
                                }
                            },
                            getString(R.string.about_dlg_upgrade_msg_n_codigo),
                            (dialogInterface, i)->{

                                switch(i){
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        startActivity(new Intent(getActivity(), SolicitationActivity.class));
                                        getActivity().finish();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent activacao = new Intent(getActivity(), ClientAuthenticationActivity.class);
                                        activacao.putExtra("checkLicense", "N");
                                        startActivity(activacao);
                                        getActivity().finish();
                                        break;
                                }
                            });
                });
            }

            /* Configurando os componentes para atualização do cliente */
            final FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.fab);
            // In trial the button is hidden but still gets its click listener below.
            if(!isNotTrial){
                fab.hide();
            }

            // The key sent for refresh is the "clientKey" preference when it is non-empty;
            // otherwise it falls back to the "client" preference, which is the same value shown as
            // licensee.
            fab.setOnClickListener(v -> {

                String clientkey = null;

                if (PreferenceManager.getInstance().getGeneralPreferences("clientKey") != null) {
                    clientkey = PreferenceManager.getInstance().getGeneralPreferences("clientKey");
                }

                if (clientkey == null || clientkey.isEmpty()) {
                    clientkey = PreferenceManager.getInstance().getGeneralPreferences("client");
                }

                doUpdateClientInfo(clientkey);

            });

            final Button infoLicenses = (Button) getView().findViewById(R.id.info_licenses);

            // Builds a dialog around the licenses layout each time it is clicked; its privacy
            // policy link opens the policy without requiring acceptance.
            infoLicenses.setOnClickListener(v -> {

               final  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View positionUpdate = inflater.inflate(R.layout.dialog_licenses, null);

                final View btnLicensePriv = positionUpdate.findViewById(R.id.dialog_licenses_privacy_policy);
                btnLicensePriv.setOnClickListener(p->{
                    Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                    intent.putExtra("needAcceptance", false);
                    startActivityForResult(intent, PRIVACY_POLICY_ACTIVITY_CODE);
                });

                builder.setView(positionUpdate);
                // The OK listener is empty because the button exists only to close the dialog.
                final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> { };
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.label_ok), onClickListener);
                builder.show();

            });

            final ImageView editProxy = (ImageView) getView().findViewById(R.id.about_edt_proxy);
            final ImageView removeProxy = (ImageView) getView().findViewById(R.id.about_del_proxy);

            // One listener serves both the edit icon and the add proxy link. It prefills the
            // dialog from stored values, so adding starts from whatever values are stored, which
            // can be empty.
            final View.OnClickListener editProxyClick = p->{

                final Context context = getView().getContext();
                final String positivo = getString(R.string.dlg_edt_proxy_btn_positive);
                final String negativo = getString(R.string.dlg_edt_proxy_btn_negative);

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View positionUpdate = inflater.inflate(R.layout.dialog_edit_proxy, null);


                builder.setView(positionUpdate);
                // Only the positive button saves. Null field text becomes an empty string, all
                // four proxy preferences are overwritten together, and the section is redrawn from
                // the stored values.
                final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
                    switch (i){
                        case DialogInterface.BUTTON_POSITIVE:

                            TextView proxyAddress = (TextView) positionUpdate.findViewById(R.id.dlg_addr_edt_proxy);
                            TextView proxyPort = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_port);
                            TextView proxyUser = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_edt_user);
                            TextView proxyPass = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_edt_pass);

                            String ipproxy = proxyAddress.getText() == null ? "" : proxyAddress.getText().toString();
                            String port = proxyPort.getText() == null ? "" : proxyPort.getText().toString();
                            String user = proxyUser.getText() == null ? "" : proxyUser.getText().toString();
                            String pass = proxyPass.getText() == null ? "" : proxyPass.getText().toString();

                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_ADDRESS", ipproxy);
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_PORT", port);
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_USER", user);
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_PASSWORD", pass);

                            exibirInformacoesProxy();

                            break;
                    }
                };

                // These are the same dialog views the save handler looks up again later. The
                // prefill happens before show, so the user edits the current values.
                final TextView proxyAddress = (TextView) positionUpdate.findViewById(R.id.dlg_addr_edt_proxy);
                final TextView proxyPort = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_port);
                final TextView proxyUser = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_edt_user);
                final TextView proxyPass = (TextView) positionUpdate.findViewById(R.id.dlg_edt_proxy_edt_pass);

                proxyAddress.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
                proxyPort.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT"));
                proxyUser.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER"));
                proxyPass.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD"));

                builder.setCancelable(true);
                builder.setPositiveButton(positivo, onClickListener);
                builder.setNegativeButton(negativo, onClickListener);
                builder.show();

            };

            editProxy.setOnClickListener(editProxyClick);

            removeProxy.setOnClickListener(p->{

                final Context context = getView().getContext();

                // Confirming clears all four proxy preferences to empty strings. The empty address
                // then makes exibirInformacoesProxy show the add layout instead of the details.
                final DialogInterface.OnClickListener onClickListener = (dialogInterface, i) -> {
                    switch (i){
                        case DialogInterface.BUTTON_POSITIVE:

                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_ADDRESS", "");
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_PORT", "");
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_USER", "");
                            PreferenceManager.getInstance().setGeneralPreferences("PROXY_PASSWORD", "");

                            exibirInformacoesProxy();
                            break;
                    }
                };

                // The same listener is given for both buttons, and it acts only on the positive
                // index, so cancelling leaves the proxy unchanged.
                DialogUtils.showConfirmDialog(context,
                        getString(R.string.about_del_proxy_tit),
                        getString(R.string.about_del_proxy_msg),
                        getString(R.string.dlg_del_proxy_btn_positive),
                        onClickListener,
                        getString(R.string.dlg_del_proxy_btn_negative),
                        onClickListener
                );

            });

            TextView addProxy = (TextView) getView().findViewById(R.id.about_btn_add_proxy);
            // The add link opens the same edit dialog as the pencil icon.
            addProxy.setOnClickListener(editProxyClick);


            // Draws the proxy section after all listeners exist, so the first state matches the
            // stored address.
            exibirInformacoesProxy();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * <p>Atualiza a chave do cliente para ativação</p>
         */
        public void doUpdateClientInfo(final String clientkey) {

            // Resources and context are read on the main thread before the task starts, because
            // getView() and getString are fragment calls and the task body runs on a worker
            // thread.
            final String mensagem = getString(R.string.about_txt_msg_search_info);
            final Context context = getView().getContext();

            new AsyncTask<Void, Integer, Void>() {
                // The dialog is shown in onPreExecute and closed in onPostExecute, both on the
                // main thread, around the background licensing call.
                ProgressDialog progressDialog;
                // Holds any failure from the worker thread so onPostExecute can report it on the
                // main thread; AsyncTask orders the background step before the post step.
                Exception ex;

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(context, getString(R.string.msg_aviso), mensagem, false);
                }

                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        GISagriLicensing licensing = new GISagriLicensing(context);
                        // The false argument is passed through to the licensing call; its meaning
                        // is not visible from this fragment.
                        licensing.licensingApplication(clientkey, false);


                    } catch (Exception e) {
                        ex = e;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Success shows nothing beyond closing the progress dialog; only a captured
                    // exception produces an alert with its message.
                    if (ex != null) {
                        DialogUtils.showAlertDialog(getString(R.string.msg_error), ex.getMessage(), getFragmentManager());
                    }
                }
            }.execute();
        }

        /**
         * <p>Exibe a configuração de armazenamento atual</p>
         */
        private void exibirConfiguracaoArmazenamento() {

            // Only the principal option is ever set here; it is checked when the default storage
            // is in use and otherwise left as the layout declares it.
            final RadioButton radioArmPrincipal = (RadioButton) getView().findViewById(R.id.about_radio_armazenamento_princ);

            //se estiver usando o principal
            if (FileManager.usingDefaultStorage()) {
                radioArmPrincipal.setChecked(true);
            }

            RadioGroup radGrpArmazenamento = (RadioGroup) getView().findViewById(R.id.about_radio_grp_armazenamento);
            // The handler ignores which button was checked. It acts only when storage is not
            // already the default, then moves to DEFAULT if that location has free space, or
            // unchecks the principal option and shows an error.
            radGrpArmazenamento.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    //Verificar se o local escolhido é o mesmo já está em uso
                    if (!FileManager.usingDefaultStorage()) {
                        //verificar se existe espaço livre no local escolhido
                        if (FileManager.hasFreeSpace("DEFAULT")) {
                            doChangeStorage(FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath(), "DEFAULT");
                        } else {
                            //remover a marcação do radio button selecionado
                            radioArmPrincipal.setChecked(false);

                            DialogUtils.showErrorDialog(
                                    getString(R.string.dlg_error),
                                    getString(R.string.dlg_storage_no_space),
                                    getFragmentManager()
                            );
                        }
                    }
                }
            });
        }

        /**
         * <p>Realiza a movimentação para um dos locais de armazenamento</p>
         *
         * @param oldRoot         String - Local antigo
         * @param storageSelected String - Seleção do radiobutton
         */
        private void doChangeStorage(final String oldRoot, final String storageSelected) {

            // The context is taken on the main thread, because the worker below cannot call
            // getView().
            final Context context = getView().getContext();

            final ProgressDialog ringProgressDialog = DialogUtils.createProgressDialog(
                    context,
                    getString(R.string.about_armz_msg_alt_armazenamento),
                    R.drawable.ic_folder_64,
                    true
            );

            // The whole move runs in doInBackground, and the progress dialog is closed in finally
            // whether the move succeeds or throws.
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    try {

                        // The old folder is taken before StorageDirectory is rewritten and the new
                        // one after it and after creating directories, so moving from one to the
                        // other depends on this order.
                        DocumentFile oldFile = FileManager.getPrincipalSystemFolder();

                        //Atualizando as propriedades do aplicativo com o novo local do armazenamento
                        PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", storageSelected);

                        //Mensagem de cópia de arquivos
                        DialogUtils.setProgressDialog(
                                ringProgressDialog,
                                context,
                                getString(R.string.about_armz_msg_copiando_arquivos),
                                R.drawable.ic_copy_64
                        );

                        //criando diretórios
                        FileManager.createApplicationDirectories(false);

                        //coping all files
                        DocumentFile newFile = FileManager.getPrincipalSystemFolder();

                        // Files are moved only when the new folder resolves to a non-null value;
                        // the old folder is removed on the next step either way.
                        if (newFile != null) {
                            FileManager.moveFiles(oldFile, newFile);
                        }

                        //Remove o armazenamento antigo
                        FileManager.removeFile(oldFile);

                        // Receives the old root path captured by the caller before the switch, so
                        // stored paths can be rewritten against it.
                        FileManager.updatePathAfterChangeStorage(oldRoot);

                        if (ringProgressDialog != null) ringProgressDialog.dismiss();

                        //Mensagem de sucesso
                        DialogUtils.showSuccessDialog(
                                getString(R.string.dlg_sucesso),
                                getString(R.string.about_armz_msg_sucess),
                                getFragmentManager()
                        );

                    } catch (Exception e) {

                        // Any failure in the sequence is logged and reported with one generic
                        // storage error; steps that already ran are not undone here.
                        ExceptionManager.writeLog(getClass().getName(), "doChangeStorage", e);

                        DialogUtils.showErrorDialog(
                                getString(R.string.dlg_error),
                                getString(R.string.about_armz_msg_error),
                                getFragmentManager()
                        );

                    } finally {
                        if (ringProgressDialog != null) {
                            ringProgressDialog.dismiss();
                        }
                    }

                    return null;
                }
            }.execute();

        }

        /**
         * <p>Exibe as instruções de configuração do armazenamento</p>
         */
        private void showTutorialChangeStorage() {

            // Explains moving to a removable card, then lets the user either pick a folder tree or
            // fall back to principal storage. The dialog cannot be cancelled, so one of the two
            // buttons must be chosen.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setView(inflater.inflate(R.layout.dialog_move_sdcard, null));

            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            returnStorageToPrincipal();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The tree picker result returns to onActivityResult under request
                            // code 42, with a persistable grant flag so the chosen folder can be
                            // kept.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                            startActivityForResult(intent, 42);
                            break;
                    }
                }
            };

            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.dlg_storage_btn_yes), onClickListener);
            builder.setNegativeButton(getString(R.string.dlg_storage_btn_no), onClickListener);
            builder.show();
        }

        /**
         * Handles only request code 42 from the folder picker; any other request code is ignored
         * here.
         */
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == 42) {

                if (resultCode == Activity.RESULT_OK) {

                    Uri treeUri = data.getData();

                    //Verificando se não é o mesmo do armazenamento principal
                    if (treeUri != null && !treeUri.toString().contains("primary")) {

                        try {

                            // Only the read and write grant bits are kept from the returned flags,
                            // because those are the bits a persistable permission can take.
                            final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            getActivity().getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        } catch (Exception e) {
                            // Failure to persist the permission is only printed; the URI is still
                            // saved and the move still proceeds.
                            e.printStackTrace();
                        }

                        // The chosen tree is stored before the move, since doChangeStorage with
                        // "EXTERNAL" needs the new location to exist in preferences.
                        PreferenceManager.getInstance().setGeneralPreferences("SecodaryStorageDirectory", treeUri.toString());

                        doChangeStorage(
                                FileManager.getPrincipalSystemFolderOnlyToRead().getAbsolutePath(),
                                "EXTERNAL"
                        );

                    } else {
                        //remover a marcação do radio button selecionado e voltar ao armazenamento principal
                        returnStorageToPrincipal();
                    }
                } else {
                    // A cancelled or failed picker also resets storage to the principal location.
                    returnStorageToPrincipal();
                }
            }

        }

        private void returnStorageToPrincipal() {
            // The preference is reset before the radio button is checked, so any check-change
            // handling sees default storage already selected.
            PreferenceManager.getInstance().setGeneralPreferences("StorageDirectory", "DEFAULT");
            ((RadioButton) getView().findViewById(R.id.about_radio_armazenamento_princ)).setChecked(true);
        }

        /**
         * <p>Mostra as informações do AGOL (quantidade de dias restantes para expiração)</p>
         */
        public void exibirInformacoesAGOL() {

            TextView txvwAGOL = (TextView) getView().findViewById(R.id.about_txt_agol_txt);

            try {

                // A null value means the expiry is unknown, which gives the unavailable message
                // and no renew link.
                Long dias = AGOLUtils.getTempoParaExpirar();

                if (dias != null) {

                    // Days at or below zero show the login-required text, exactly one uses the
                    // singular format, and anything larger uses the plural format; for example 5
                    // is formatted into the plural string as 5.
                    if (dias <= 0) {
                        txvwAGOL.setText(getString(R.string.about_txt_days_rest_lgn_nes_txt));
                    } else if (dias == 1) {
                        txvwAGOL.setText(String.format(getString(R.string.about_txt_days_rest_one_txt), dias));
                    } else {
                        txvwAGOL.setText(String.format(getString(R.string.about_txt_days_rest_txt), dias));
                    }

                    // The renew link is made visible only when an expiry value exists. It opens
                    // the ESRI login with openRenovarLicenca set and finishes the host.
                    final TextView txvwRenovarLic = (TextView) getView().findViewById(R.id.txvwAGOL);
                    txvwRenovarLic.setVisibility(View.VISIBLE);

                    txvwRenovarLic.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), EsriLoginActivity.class);
                        intent.putExtra("openRenovarLicenca", true);
                        startActivity(intent);
                        getActivity().finish();
                    });

                } else {
                    txvwAGOL.setText(getString(R.string.about_txt_days_rest_indsp_txt));
                }

            } catch (Exception e) {
                ExceptionManager.writeLog(getClass().getName(), "exibirInformacoesAGOL", e);
                // A leading "!" marks that the unavailable text came from an exception rather than
                // from a missing value.
                txvwAGOL.setText("!" + getString(R.string.about_txt_days_rest_indsp_txt));
            }

        }

        /**
         * Mostra ou oculta as configurações do Proxy
         */
        public void exibirInformacoesProxy() {

            // Either the proxy details or the add link is shown, never both; trial hides both
            // whatever is stored.
            String proxyAd = PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS");

            final LinearLayout lyProxy = (LinearLayout) getView().findViewById(R.id.about_ly_proxy);
            final LinearLayout lyProxyAdd = (LinearLayout) getView().findViewById(R.id.about_ly_proxy_add);

            if (PreferenceManager.isTrial()) {

                lyProxy.setVisibility(View.GONE);
                lyProxyAdd.setVisibility(View.GONE);

            } else {

                // A non-empty address means a proxy is configured; an empty or null one shows only
                // the add link.
                if (proxyAd != null && !proxyAd.isEmpty()) {
                    lyProxy.setVisibility(View.VISIBLE);
                    lyProxyAdd.setVisibility(View.GONE);

                    TextView proxyAddress = (TextView) getView().findViewById(R.id.about_txt_proxy_address_txt);
                    TextView proxyPort = (TextView) getView().findViewById(R.id.about_txt_proxy_port_txt);
                    TextView proxyUser = (TextView) getView().findViewById(R.id.about_txt_proxy_user_txt);
                    TextView proxyPass = (TextView) getView().findViewById(R.id.about_txt_proxy_pass_txt);

                    proxyAddress.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_ADDRESS"));
                    proxyPort.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_PORT"));
                    proxyUser.setText(PreferenceManager.getInstance().getGeneralPreferences("PROXY_USER"));

                    String pass = PreferenceManager.getInstance().getGeneralPreferences("PROXY_PASSWORD");
                    // Each character of the password becomes an asterisk, since "." matches any
                    // character except line terminators; "abc" displays as "***" and a null
                    // password as an empty string.
                    proxyPass.setText(pass != null ? pass.replaceAll(".", "*") : "");
                } else {
                    lyProxy.setVisibility(View.GONE);
                    lyProxyAdd.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * <p>Baixa o logo do cliente</p>
         */
        public void getClientLogo(final String url) {

            // Strings come from the application context, so they can be loaded even when the
            // fragment's own resources are not used.
            final String title = GISagriApplication.getAppContext().getResources().getString(R.string.msg_dwn_arq_cli_tit);
            final String message = GISagriApplication.getAppContext().getResources().getString(R.string.msg_dwn_arq_cli_msg);

            final ProgressDialog pd = ProgressUtil.downloadProgressDialog(getActivity(), message, title);

            // Progress updates from the download are routed through this handler to the dialog
            // passed in.
            final ProgressHandler handler = new ProgressHandler(pd);

            // Bound to the calling thread's looper, so a toast requested from the failure callback
            // runs on that thread instead of the one that reports the failure.
            final Handler toastHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
                }
            };

            // On failure the first callback value is taken as the exception; its message is sent
            // as a toast and the exception is logged.
            final ParameterRunnable failCallback = new ParameterRunnable() {
                @Override
                public void run() {

                    Log.d("VIVZ", "failCallback");

                    Exception e = (Exception) getValores().get(0);

                    Message msg = new Message();
                    msg.obj = e.getMessage();

                    toastHandler.sendMessage(msg);

                    ExceptionManager.writeLog(getClass().getName(), "getClientLogo", e);
                }
            };

            // On success the first callback value is a list whose first element is the downloaded
            // file; its absolute path is stored as "clientPathLogo".
            ParameterRunnable successCallback = new ParameterRunnable() {
                @Override
                public void run() {

                    /* Salvando o diretório do arquivo */
                    String path = ((File) ((ArrayList) getValores().get(0)).get(0)).getAbsolutePath();
                    PreferenceManager.getInstance().setGeneralPreferences("clientPathLogo", path);
                }
            };

            // Handler and callbacks are set on the download manager before execute, and the single
            // URL is passed as a one-element array.
            new DownloadManager().setHandler(handler).failCallback(failCallback).successCallback(successCallback).execute(new String[]{url});
        }
    }

}
