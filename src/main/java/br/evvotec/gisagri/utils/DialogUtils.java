/*
 * Builds and shows the app's dialogs from custom layouts: alert, info, error, success,
 * confirmation, text input, lists, progress indicators and tips. Most helpers are static. Each
 * inflates a layout through the Activity behind the given Context, fills its title and message
 * views, attaches buttons to an AlertDialog.Builder and shows the result at once. Some return the
 * dialog so the caller can dismiss it later. The FragmentManager overloads go through newInstance
 * instead, which stores title, message and DialogType in the fragment arguments, and
 * onCreateDialog rebuilds the matching layout from them whenever the fragment creates its dialog.
 * The static check field is shared by both connection dialogs and is read by one OK listener.
 */
package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.adapters.listview.AlertListAdapter;
import br.evvotec.gisagri.adapters.listview.InfoFileAdapter;
import br.evvotec.gisagri.adapters.listview.TipActionsListAdapter;
import br.evvotec.gisagri.models.CallSelectedItem;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils extends DialogFragment {


    /**
     * Holds the checkbox of the most recently inflated connection layout. Both connection-dialog
     * methods overwrite it, and the OK listener of showAlertNotConnectedDialog reads it at click
     * time, not at the time the dialog was built.
     */
    public static CheckBox check;

    /**
     * Fragment tag passed to show() by the FragmentManager overloads, so every dialog they add
     * shares this one tag.
     */
    public static final String TAG = DialogUtils.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back by onCreateDialog. Both sides must use
     * the same constants, or the dialog comes up with a null title, message and type.
     */
    private static final String KEY_ARG_DIALOG_TITLE = "KEY_ARG_DIALOG_TITLE";
    private static final String KEY_ARG_DIALOG_MESSAGE = "KEY_ARG_DIALOG_MESSAGE";
    private static final String KEY_ARG_DIALOG_TYPE = "KEY_ARG_DIALOG_TYPE";

    /**
     * Shows an alert through the fragment path, so the FragmentManager owns the dialog and can
     * recreate it from its arguments. The Context overload below instead shows a plain AlertDialog
     * directly.
     */
    public static void showAlertDialog(String title, String message, FragmentManager FragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.ALERT);
        dialog.show(FragmentManager, TAG);
    }

    /**
     * Direct alert with an OK button that only closes it. The Context must be an Activity because
     * of the cast used to get the inflater; any other Context fails with a ClassCastException
     * before anything is shown.
     */
    public static void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflated with a null parent because the builder supplies the dialog's own container. The
        // ids below must exist in dialog_alert, or findViewById returns null and setText throws.
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert);
        tvMessage.setText(message);
        builder.setCancelable(true);
        // The empty listener still gives the dialog a button, and clicking any AlertDialog button
        // dismisses it.
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // does nothing
                    }
                });

        builder.show();
    }

    /**
     * Same alert layout but with no button, so the only ways out are back, an outside tap (it is
     * cancelable) or the caller dismissing the returned dialog.
     */
    public static AlertDialog showAlertDialogWithInstance(Context context, String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog instance;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert);
        tvMessage.setText(message);
        builder.setCancelable(true);

        // builder.show() creates and shows the dialog in one call and hands back the instance.
        instance = builder.show();
        return instance;
    }

    /**
     * Informational variant that differs from the alert only in using the dialog_infos layout and
     * its ids.
     */
    public static void showInfoDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_infos, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.txvwTitle);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_infos);
        tvMessage.setText(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // does nothing
                    }
                });

        builder.show();
    }

    /**
     * Error variant on dialog_error. Like the other plain dialogs it is cancelable, and its OK
     * does nothing beyond closing.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_error, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_error);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_error);
        tvMessage.setText(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // does nothing
                    }
                });
        builder.show();
    }

    /*
     * FUNCIONALIDADE QUE TRANSFORMA O DIALOGO DE ALERTA, EM ACTIONABLE, INSERINDO UMA ACTION
     * não precisa existir uma action para o cancel
     * Parametros: Context context, String title, String message, DialogInterface.OnClickListener positiveActionDialogInterface
     */
    public static void showAlertDialogWithAction(Context context, String title, String message, DialogInterface.OnClickListener positiveActionDialogInterface) {
        // The caller's listener runs on OK, and AlertDialog then dismisses the dialog itself; a
        // null listener gives an OK that only closes. Cancelling by back or an outside tap calls
        // no listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert);

        tvTitle.setText(title);
        tvMessage.setText(message);
        builder.setCancelable(true);

        builder.setPositiveButton("OK", positiveActionDialogInterface);

        builder.show();
    }

    /*
     * FUNCIONALIDADE QUE CRIA O DIALOGO DE ALERTA COM NOMES PERSONALIZADOS
     * a ideia é criar um dialog onde se possa passar o nome do botão assim como a action
     * podendo ser o positive ou negative.
     */
    public static void showAlertDialogWithAction(Context context, String title, String message, String positiveActionName, DialogInterface.OnClickListener positiveActionDialogInterface, String negativeActionName, DialogInterface.OnClickListener negativeActionDialogInterface) {
        // Unlike the single-action version, this one is not cancelable, so the user must pick one
        // of the two named buttons. A null listener on either button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // get the layout inflater
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_alert, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert);

        tvTitle.setText(title);
        tvMessage.setText(message);
        builder.setCancelable(false);

        builder.setPositiveButton(positiveActionName, positiveActionDialogInterface);
        builder.setNegativeButton(negativeActionName, negativeActionDialogInterface);
        // create() followed by show() has the same effect as builder.show(). The instance is not
        // returned, so the caller cannot dismiss it from code.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Fragment-based success dialog; onCreateDialog picks dialog_success from the SUCCESS type
     * stored by newInstance.
     */
    public static void showSuccessDialog(String title, String message, FragmentManager FragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.SUCCESS);
        dialog.show(FragmentManager, TAG);
    }

    /**
     * Fragment-based error dialog, rebuilt from dialog_error in onCreateDialog.
     */
    public static void showErrorDialog(String title, String message, FragmentManager FragmentManager) {
        DialogUtils dialog = DialogUtils.newInstance(title, message, DialogType.ERROR);
        dialog.show(FragmentManager, TAG);
    }

    /**
     * Exibe uma DialogBox de confirmação contendo os botões de {@code positive} e {@code negative}
     * <p>
     *
     * @param context  Contexto em que a {@code DialogBox} será exibida
     * @param title    Título da {@code DialogBox}
     * @param message  Mensagem a ser exibida pela {@code DialogBox}
     * @param positive Texto a ser exibido no botão positivo
     * @param onClickListenerPositive  Listener do botão positivo
     * @param negative Texto a ser exibido no botão negativo
     * @param onClickListenerNegative  Listener do botão negativo
     * @param image    Recurso da imagem exibida na {@code DialogBox}
     * @return O objeto {@code AlertDialog} criado
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positive, DialogInterface.OnClickListener onClickListenerPositive,
                                                String negative, DialogInterface.OnClickListener onClickListenerNegative,
                                                int image) {

        // The image overload always hides the checkbox, so a confirmation with a checkbox is only
        // available through the String overload.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // get the layout inflater
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        builder.setView(dialogView);

        ImageView ivwImage = (ImageView) dialogView.findViewById(R.id.dlg_ivw_image);
        // image is a drawable resource id set on the layout's image view. This is the only confirm
        // overload that changes that image.
        ivwImage.setImageResource(image);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_confirm);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_confirm);
        tvMessage.setText(message);


        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
        checkBox.setVisibility(View.GONE);

        // Not cancelable: the dialog closes only through its two buttons or a dismiss on the
        // returned instance.
        builder.setCancelable(false);

        builder.setPositiveButton(positive, onClickListenerPositive);
        builder.setNegativeButton(negative, onClickListenerNegative);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Exibe uma DialogBox de confirmação contendo os botões de {@code positive} e {@code negative}
     * <p>
     *
     * @param context  Contexto em que a {@code DialogBox} será exibida
     * @param title    Título da {@code DialogBox}
     * @param message  Mensagem a ser exibida pela {@code DialogBox}
     * @param positive Texto a ser exibido no botão positivo
     * @param onClickListenerPositive  Listener do botão positivo
     * @param negative Texto a ser exibido no botão negativo
     * @param onClickListenerNegative  Listener do botão negativo
     * @return O objeto {@code AlertDialog} criado
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positive, DialogInterface.OnClickListener onClickListenerPositive,
                                                String negative, DialogInterface.OnClickListener onClickListenerNegative) {

        // The literal "" is a String, so this call resolves to the checkbox overload rather than
        // the image one. With showConfirmDialog(ctx, "T", "M", "Yes", a, "No", b) the checkbox
        // text is empty, the box is hidden and the image view keeps whatever the layout defines.
        return  showConfirmDialog(context, title, message, positive, onClickListenerPositive, negative, onClickListenerNegative, "");
    }

    /**
     * Exibe uma DialogBox de confirmação contendo os botões de {@code positive} e {@code negative}
     * <p>
     *
     * @param context  Contexto em que a {@code DialogBox} será exibida
     * @param title    Título da {@code DialogBox}
     * @param message  Mensagem a ser exibida pela {@code DialogBox}
     * @param positive Texto a ser exibido no botão positivo
     * @param onClickListenerPositive  Listener do botão positivo
     * @param negative Texto a ser exibido no botão negativo
     * @param onClickListenerNegative  Listener do botão negativo
     * @param checkBox Texto a ser exibido pelo checkbox se for passada uma string vazia, o check não será exibido
     * @return O objeto {@code AlertDialog} criado
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message,
                                                String positive, DialogInterface.OnClickListener onClickListenerPositive,
                                                String negative, DialogInterface.OnClickListener onClickListenerNegative,
                                                String checkBox) {

        // checkBox must not be null, since isEmpty() is called on it; an empty string is the way
        // to hide the box.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // get the layout inflater
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_confirm);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_confirm);
        tvMessage.setText(message);


        CheckBox checkBoxView = (CheckBox) dialogView.findViewById(R.id.checkBox);
        // Example: the checkBox text "Don't ask again" shows the box with that label, while ""
        // sets it GONE so it takes no space. The checked state is not returned; it stays in the
        // view inside the returned dialog.
        if (!checkBox.isEmpty()){
            checkBoxView.setVisibility(View.VISIBLE);
            checkBoxView.setText(checkBox);
        }else{
            checkBoxView.setVisibility(View.GONE);
        }


        builder.setCancelable(false);

        // Listeners are passed through unchanged, so which button was pressed is the only result
        // delivered.
        builder.setPositiveButton(positive, onClickListenerPositive);
        builder.setNegativeButton(negative, onClickListenerNegative);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Exibe uma DialogBox que pede para o usuário digitar um texto.
     * <p>
     * O botão de confirmação ficará desativado até que o usuário digite alguma coisa.
     * A não ser que a opção {@code allowEmptyTitle} seja selecionada.
     *
     * @param context               Contexto em que a {@code DialogBox} será exibida
     * @param title                 Título da {@code DialogBox}
     * @param textDefault           Texto inicial do campo de texto
     * @param hint                  Texto de auxílio à interação do campo de texto
     * @param allowEmptyTitle       Flag que informa para a {@code DialogBox} se o botão de confirmar deve estar ativado inicialmente
     * @param onClickListenerPositive     Função de callback que será chamada quando o texto for inserido
     *                              e o usuário clicar no botão de confirmar. Recebe somente o texto digitado
     * @param onClickListenerNegative     Função de callback chamada quando o usuário clicar no botão de cancelar
     * @return O objeto {@code AlertDialog} criado
     */
    public static AlertDialog showInputTextDialog(Context context, String title, String textDefault, String hint, boolean allowEmptyTitle,
                                            String txtPositive, final OnClickResultListener onClickListenerPositive, String txtNegative, final DialogInterface.OnClickListener onClickListenerNegative) {
        // Builds a non-cancelable text prompt whose positive button hands the typed text to
        // OnClickResultListener. Both buttons hide the soft keyboard before their callback runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // get the layout inflater
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // inflate and set the layout for the dialog
        // pass null as the parent view because its going in the dialog layout
        final View dialogView = inflater.inflate(R.layout.dialog_input_text, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_confirm);
        tvTitle.setText(title);

        final EditText editText = (EditText) dialogView.findViewById(R.id.dlg_input_text);
        editText.setHint(hint);
        // Focus is requested before and after show; the second request comes once the window is
        // attached, just before the keyboard is forced open.
        editText.requestFocus();

        // A null textDefault leaves the field empty, with only the hint visible.
        if(textDefault != null) {
            editText.setText(textDefault);
        }

        builder.setCancelable(false);

        // Captured by both button listeners, which hide the keyboard through the dialog view's
        // window token.
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        builder.setPositiveButton(txtPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Esconde o teclado
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                // The text is read at click time, so it reflects every edit. A null listener skips
                // delivery, but the dialog still closes.
                if(onClickListenerPositive != null) {
                    onClickListenerPositive.onClickResult(editText.getText().toString());
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(txtNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Esconde o teclado
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                // The negative callback receives the dialog and the button index exactly as
                // AlertDialog passes them in.
                if (onClickListenerNegative != null) {
                    onClickListenerNegative.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();

        // getButton only returns a button once the dialog has been shown, so the enable logic
        // below must stay after this call.
        alertDialog.show();

        editText.requestFocus();
        // SHOW_FORCED opens the keyboard regardless of the focused view; the two button listeners
        // are where it is hidden again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        final Button btnConfirm = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // With allowEmptyTitle false, the confirm button starts disabled even when textDefault
        // already filled the field, and only the watcher below re-enables it after an edit.
        // Example: typing "a" enables it, and deleting back to an empty field disables it again.
        if (!allowEmptyTitle) {
            btnConfirm.setEnabled(false);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the length matters: whitespace-only text such as " " counts as
                    // non-empty and enables the button.
                    btnConfirm.setEnabled(s != null && s.length() > 0);
                }
            });
        }

        return alertDialog;
    }

    //	Cria uma lista dentro do dialog
    public static AlertDialog showDialogGenericList(Context context, String title, RecyclerView.Adapter listAdapter) {

        // Shows an arbitrary RecyclerView adapter in a vertical list, with a close button in the
        // header.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_generic_list, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_generic_list_title);
        tvTitle.setText(title);
        ImageButton mBtnClose = (ImageButton) dialogView.findViewById(R.id.dialog_generic_list_btn_close);
        // The close icon is tinted white with SRC_ATOP, which keeps the drawable's alpha shape and
        // replaces its colour.
        int mColor = ResourcesUtil.getColorFromResources(context, R.color.white);
        PorterDuffColorFilter mFilter = new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        mBtnClose.getDrawable().setColorFilter(mFilter);

        RecyclerView rvList = (RecyclerView) dialogView.findViewById(R.id.dialog_generic_list_list);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        rvList.setAdapter(listAdapter);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not alter
        // the list's own size.
        rvList.setHasFixedSize(true);

        // Refreshes the just-attached adapter so it binds whatever data it already holds.
        rvList.getAdapter().notifyDataSetChanged();
        // Not cancelable, so back and outside taps are ignored and the header close button is the
        // dialog's own way out.
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        // The listener needs the created dialog, so it is attached after create() and before
        // show().
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        alertDialog.show();
        return alertDialog;
    }

    /**
     * Shows a non-cancelable progress dialog and swaps its content for dialog_loading with the
     * given title and optional image. isNewLayout only sets the indeterminate flag.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, Integer image, boolean isNewLayout) {

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setIndeterminate(isNewLayout);

        // If the Activity's window is gone, show() throws BadTokenException. The exception is
        // logged, and the method still inflates the layout and returns the unshown dialog.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ExceptionManager.writeLog("DialogUtils", "createProgressDialog", ex);
        }

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_loading, null);
        // Content is set after show(), once the dialog has built its own views, so the inflated
        // loading layout is what remains on screen.
        dialog.setContentView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_loading_text_message);
        tvTitle.setText(title);
        ImageView pvImage = (ImageView) dialogView.findViewById(R.id.dlg_loading_image);
        // A null image hides the ImageView with GONE so the message takes the space; a non-null
        // value is used as a drawable resource id.
        if (image != null) {
            pvImage.setImageResource(image);
        } else {
            pvImage.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Replaces the content of an existing progress dialog with a fresh loading layout, title and
     * image. Inflation happens on the caller's thread, while the view changes are posted to the
     * main looper. They therefore take effect later, and the method returns before the dialog is
     * updated.
     */
    public static void setProgressDialog(final ProgressDialog progressDialog, Context context, final String title, final int idImage) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_loading, null);
        Handler mainThread = new Handler(context.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setContentView(dialogView);
                TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_loading_text_message);
                tvTitle.setText(title);
                ImageView ivwImage = (ImageView) dialogView.findViewById(R.id.dlg_loading_image);
                // idImage is a primitive int, so unlike createProgressDialog there is no way here
                // to hide the image.
                ivwImage.setImageResource(idImage);
            }
        });
    }

    /**
     * Same show-then-replace sequence as createProgressDialog, but with dialog_progress, which
     * sets only a message view and no image.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, boolean isNewLayout) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setIndeterminate(isNewLayout);

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            ExceptionManager.writeLog("DialogUtils", "createProgressDialog", ex);
        }

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);
        dialog.setContentView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_progress_text_message);
        tvTitle.setText(title);

        return dialog;
    }

    /**
     * Direct success dialog whose OK does nothing but close it; the overload below lets the caller
     * react to OK.
     */
    public static void showSuccessDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_success, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_sucess);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_success);
        tvMessage.setText(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // does nothing
                    }
                });

        builder.show();
    }

    public static void showSuccessDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListenerPositive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_success, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_sucess);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_success);
        tvMessage.setText(message);
        builder.setCancelable(true);
        // Cancelling by back or an outside tap closes the dialog without calling
        // onClickListenerPositive.
        builder.setPositiveButton("OK", onClickListenerPositive);

        builder.show();
    }

    /**
     * Connection-lost dialog: each call logs the loss and shows a non-cancelable dialog with a
     * skip checkbox.
     */
    public static void showAlertNotConnectedDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_check_connetion, null);
        builder.setView(dialogView);

        ExceptionManager.logInfo("Perda de conexão WIFI, 3G/4G.");

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert_check);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert_check);
        tvMessage.setText(message);
        // Stored in the static field so the anonymous OK listener can reach it; a later call to
        // either connection method replaces the reference.
        check = (CheckBox) dialogView.findViewById(R.id.skip);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only a checked box changes state. It sets the static
                        // DIALOG_NOT_CONNECTION flag of GISagriMobileActivity to false, and
                        // nothing in this class sets it back to true.
                        if (check.isChecked()) {
                            GISagriMobileActivity.DIALOG_NOT_CONNECTION = false;
                        }
                    }
                });

        builder.show();
    }

    /**
     * Variant of the connection dialog with the skip checkbox hidden and nothing logged. It
     * returns the shown dialog so the caller can dismiss it.
     */
    public static AlertDialog showAlertDialogNotConnected(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_check_connetion, null);
        builder.setView(dialogView);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert_check);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert_check);
        tvMessage.setText(message);
        // Also overwrites the shared check field, even though this dialog's OK ignores the box.
        check = (CheckBox) dialogView.findViewById(R.id.skip);
        check.setVisibility(View.GONE);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // does nothing
                    }
                });
        return builder.show();
    }

    /**
     * Shows a cancelable tip with a title, a description, optional standard buttons and an
     * optional horizontal row of action buttons built from TipButtonAction objects.
     */
    public static void showTipDialog(Context context, String title, String message, List<TipButtonAction> actions,
                                     String txtPositive, DialogInterface.OnClickListener onClickPositive,
                                     String txtNegative, DialogInterface.OnClickListener onClkickNegative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        builder.setView(dialogView);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_tip_title);
        tvTitle.setText(title);
        TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_tip_description);
        tvMessage.setText(message);
        RecyclerView rvActions = (RecyclerView) dialogView.findViewById(R.id.dlg_tip_actions);
        builder.setCancelable(true);

        // A button is added only when its listener is non-null; the text alone does not create a
        // button.
        if (onClickPositive != null) {
            builder.setPositiveButton(txtPositive, onClickPositive);
        }
        if (onClkickNegative != null) {
            builder.setNegativeButton(txtNegative, onClkickNegative);
        }

        // show() must come first because the action wrappers below capture the resulting dialog.
        final AlertDialog alertDialog = builder.show();

        if (actions != null) {
            for (final TipButtonAction action : actions) {
                // The TipButtonAction objects are changed in place: each gets a listener that runs
                // its previous listener, then dismisses this dialog. The previous listener must be
                // non-null, since it is called without a check, and passing the same list to a
                // later call wraps these wrappers again.
                final View.OnClickListener oldClickListener = action.getOnClickListener();
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oldClickListener.onClick(v);
                        alertDialog.dismiss();
                    }
                });
            }
            // Without actions the list stays as the layout defines it; with them it is shown as a
            // horizontal row.
            rvActions.setVisibility(View.VISIBLE);
            rvActions.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            rvActions.setAdapter(new TipActionsListAdapter(actions));
            rvActions.setHasFixedSize(true);
        }
    }

    /**
     * Stores the values in the argument Bundle rather than in fields, so the FragmentManager can
     * recreate the fragment with the same title, message and type. DialogType is an enum and
     * therefore Serializable.
     */
    private static DialogUtils newInstance(String title, String message, DialogType type) {
        DialogUtils fragment = new DialogUtils();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_ARG_DIALOG_TITLE, title);
        bundle.putString(KEY_ARG_DIALOG_MESSAGE, message);
        bundle.putSerializable(KEY_ARG_DIALOG_TYPE, type);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the window's default title, since each layout carries its own
        // title view. It is set in onCreate, before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called whenever the fragment needs its dialog, including after recreation, so everything
        // is rebuilt from the arguments. Missing arguments leave all three values null, which
        // falls through to the final else.
        Bundle arguments = getArguments();
        String title = null;
        String message = null;
        DialogType dialogType = null;

        if (arguments != null) {
            title = arguments.getString(KEY_ARG_DIALOG_TITLE);
            message = arguments.getString(KEY_ARG_DIALOG_MESSAGE);
            dialogType = (DialogType) arguments.getSerializable(KEY_ARG_DIALOG_TYPE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The type selects the layout: ALERT, ERROR and SUCCESS get their custom views with a
        // cancelable OK button, CONFIRM configures nothing, and MESSAGE or a null type get a plain
        // system message with OK.
        if (dialogType == DialogType.ALERT) {
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View dialogView = inflater.inflate(R.layout.dialog_alert, null);
            builder.setView(dialogView);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_alert);
            tvTitle.setText(title);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_alert);
            tvMessage.setText(message);
            builder.setCancelable(true);
            // android.R.string.ok uses the platform's localized OK text, unlike the literal "OK"
            // in the static helpers.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // does nothing
                        }
                    });

        } else if (dialogType == DialogType.ERROR) {
            View dialogView = inflater.inflate(R.layout.dialog_error, null);
            builder.setView(dialogView);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_error);
            tvTitle.setText(title);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_error);
            tvMessage.setText(message);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // does nothing
                        }
                    });

        } else if (dialogType == DialogType.SUCCESS) {
            View dialogView = inflater.inflate(R.layout.dialog_success, null);
            builder.setView(dialogView);
            TextView tvTitle = (TextView) dialogView.findViewById(R.id.dlg_txt_tit_sucess);
            tvTitle.setText(title);
            TextView tvMessage = (TextView) dialogView.findViewById(R.id.dlg_txt_success);
            tvMessage.setText(message);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // does nothing
                        }
                    });

        } else if (dialogType == DialogType.CONFIRM) {

        } else {
            // Fallback for MESSAGE and null types: only the message is shown, with no title.
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // does nothing
                                }
                            });
        }

        // Create the AlertDialog object and return it
        return builder.create();
    }

    //	Cria uma lista dentro do common dialog
    public static void showAletListDialog(Context context, List items, CallSelectedItem onItemClick) {

        // Shows a list of arbitrary items through AlertListAdapter, which receives onItemClick to
        // report the selected item; the OK button only closes. This one and showFileInfoDialog
        // inflate through LayoutInflater.from, so the Context is not cast to Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        AlertListAdapter adapter = new AlertListAdapter(context, items);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_box_alert, null, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        // The click callback is set on the adapter after the adapter is attached; what triggers it
        // depends on AlertListAdapter.
        adapter.setOnItemClick(onItemClick);

        builder.setView(view);

        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // does nothing
            }
        });

        builder.show();
    }

    /**
     * Lists file details through InfoFileAdapter, with OK, an optional update button and a remove
     * button.
     */
    public static void showFileInfoDialog(Context context, ArrayList files, DialogInterface.OnClickListener onUpdate, DialogInterface.OnClickListener onRemove) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        InfoFileAdapter adapter = new InfoFileAdapter(context, files);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_info_file, null, false);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);

        builder.setView(view);

        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // does nothing
            }
        });
        // The update button appears only when PreferenceManager.hasSyncCenter() is false; remove
        // is added in either case as the neutral button.
        if (!PreferenceManager.hasSyncCenter()) {
            builder.setNegativeButton(context.getString(R.string.atualizar), onUpdate);
        }
        builder.setNeutralButton(context.getString(R.string.edit_btn_txt_remove), onRemove);

        builder.show();
    }

    /**
     * Values handled by onCreateDialog: SUCCESS, ALERT and ERROR map to layouts, CONFIRM adds
     * nothing, and MESSAGE uses the plain-message fallback.
     */
    public enum DialogType {
        SUCCESS, ALERT, ERROR, CONFIRM, MESSAGE
    }

    /**
     * Callback for showInputTextDialog's positive button. It receives the field's text as a
     * String, which can be empty when allowEmptyTitle is true.
     */
    public interface OnClickResultListener {
        public void onClickResult(String text);
    }

}
