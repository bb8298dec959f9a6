/*
 * Builds the listeners used by the GIS REST login and decides how a login attempt goes, given the
 * network state. On success the listener reads the token claims, saves the user, marks the client
 * as multi-client when groups exist, and rebuilds that user's management-unit groups; it then
 * records the login date and the last user. The fail and invalid-credential listeners dismiss the
 * progress dialog and show a dialog on the UI thread. isConnected turns on offline mode when there
 * is no network, allows an intranet login, and otherwise shows an alert.
 */
package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import br.evvotec.gisagri.AppLoginActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.GrupoUnidadeGestao;
import br.evvotec.gisagri.models.UnidadeGestao;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.sync.auth.AbstractGisRestSecurity;
import br.evvotec.gisagri.sync.auth.LoginGisRest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckConnection {

    /**
     * On success: reads the claims from the token, stores the user with this login and password,
     * rebuilds the management unit groups, records the login date and keeps the login and password
     * as the last user.
     */
    public AbstractGisRestSecurity.SuccessListener getSuccessListener(final String login,
                                                                      final String pass,
                                                                      final LoginGisRest loginGisRest,
                                                                      final Usuario usuario) {
        return (response, statusCode) -> {
            try {
                // The response must be a JSONObject holding a Token, and the claims must contain
                // nome and cdUsuario, or the JSONException ends the listener early.
                JSONObject claims = loginGisRest.getClaims(((JSONObject) response).getString("Token"));

                usuario.setNome(claims.getString("nome"));
                usuario.setLogin(login);
                usuario.setSenha(pass);
                usuario.setCdUsuario(claims.getLong("cdUsuario"));
                //Insere ou atualiza o usuário logado no app.
                Database.TABLE_SEG_USUARIO.insertUpdateUsuario(usuario);

                //Pegando grupo unidade de gestao
                JSONObject resObj = new JSONObject(loginGisRest.getResponse());
                // The groups come from loginGisRest's raw response, not from the claims; a missing
                // Result or GrupoUnidadeGestao key throws and skips the steps after it.
                JSONArray grupoLista = resObj.getJSONObject("Result").getJSONArray("GrupoUnidadeGestao");

                // An empty group array marks the client as single-client.
                PreferenceManager.getInstance().setMultiClient(grupoLista.length() > 0);

                // Reads cdUsuario back from the user just filled from the claims, so this call
                // must stay after setCdUsuario.
                insertGruposUnidadeGestao(grupoLista, usuario.getCdUsuario());
            } catch (JSONException e) {
                e.printStackTrace();
                e.printStackTrace();
                // On this path LastOnlineLogin and the last user are left unchanged.
                return;
            }

            // The date is stored as day/month/year text with no time part.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            PreferenceManager.getInstance().setGeneralPreferences("LastOnlineLogin", dateFormat.format(new Date()));
            PreferenceManager.getInstance().setLastUser(login, pass);
        };
    }

    /**
     * Replaces the user's associations: it deletes every row for cdUsuario, then builds and stores
     * the units of each group, and finally stores all the groups in one call. Any exception is
     * only printed, which leaves the work done before the failure as it is, and the final group
     * insert does not run.
     */
    private void insertGruposUnidadeGestao(JSONArray array, long cdUsuario) {
        try {
            List<GrupoUnidadeGestao> grupoUnidadeGestaoList = new ArrayList<>();
            //Deleta todas as associações para recriar nova com base na nova leitura.
            Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.deleteAll(
                    Database.TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.COLUMN_CD_USUARIO + "=?",
                    new String[]{
                            String.valueOf(cdUsuario)
                    }
            );
            for (int i = 0; i < array.length(); i++) {
                JSONObject grupoObj = array.getJSONObject(i);
                GrupoUnidadeGestao grupoUnidadeGestao = new GrupoUnidadeGestao(
                        grupoObj.getInt("cdGrupoUnidadeGestao"),
                        grupoObj.getString("nomGrupoUnidadeGestao")
                );

                List<UnidadeGestao> unidadeGestaoList = new ArrayList<>();

                JSONArray unidadeArray = grupoObj.getJSONArray("listCdUnidadeGestao");
                for (int j = 0; j < unidadeArray.length(); j++) {
                    // Only unit codes arrive, so each unit's name is its code as text; for
                    // example, 12 gives the name "12".
                    UnidadeGestao unidade = new UnidadeGestao(unidadeArray.getInt(j), String.valueOf(unidadeArray.getInt(j)));
                    unidadeGestaoList.add(unidade);
                }
                // Units are stored group by group inside the loop, while the groups themselves are
                // stored once after it.
                Database.TABLE_CFG_UNIDADE_GESTAO.insertAndAssociate(unidadeGestaoList, cdUsuario);

                grupoUnidadeGestao.setListUnidadeGestao(unidadeGestaoList);

                grupoUnidadeGestaoList.add(grupoUnidadeGestao);
            }
            Database.TABLE_GIS_GRUPO_UNIDADE_GESTAO.insertAndAssociate(grupoUnidadeGestaoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a listener that dismisses the optional progress dialog on whatever thread calls
     * onFail, then shows the response text as an error dialog.
     */
    public AbstractGisRestSecurity.FailListener getFailListener(
            final ProgressDialog ringProgressDialog, final Activity activity) {
        AbstractGisRestSecurity.FailListener failListener = new AbstractGisRestSecurity.FailListener() {
            @Override
            public void onFail(String response, int statusCode) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                // runOnUiThread places the dialog on the main thread, whatever thread onFail runs
                // on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showErrorDialog(activity.getString(R.string.msg_error),
                                response,
                                activity.getFragmentManager()
                        );
                    }
                });
            }
        };
        return failListener;
    }

    /**
     * Follows the fail listener's pattern, but shows the message as an invalid-login alert instead
     * of an error.
     */
    public AbstractGisRestSecurity.InvalidCredentialsListener getInvalidCredentialsListener(
            final ProgressDialog ringProgressDialog, final Activity activity) {

        AbstractGisRestSecurity.InvalidCredentialsListener invalidAuthListener =
                new AbstractGisRestSecurity.InvalidCredentialsListener() {
                    @Override
                    public void onInvalidCredentials(final String msg, int statusCode) {
                        if (ringProgressDialog != null) {
                            ringProgressDialog.dismiss();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showAlertDialog(activity.getString(R.string.lgn_msg_tit_lgn_inv),
                                        msg,
                                        activity.getFragmentManager()
                                );
                            }
                        });
                    }

                };
        return invalidAuthListener;
    }

    /**
     * Returns true only on an intranet connection, after showing a slow-connection progress dialog
     * when that mode is on. With no network it turns on offline mode for mobile connections and
     * returns false; with a network but no intranet it shows an alert whose OK button only closes
     * it, and returns false.
     */
    public boolean isConnected(final String login, final String pass,
                               final Context context, final Activity activity) {
        final ProgressDialog ringProgressDialog = new ProgressDialog(context);
        //Abortar Login se conexão não disponível
        if (!RestConnectionManager.isOnline(context)) {
            doLoginOffline(login, pass, context);
        } else if (RestConnectionManager.isConnectedIntranet(context)) {
            if (RestConnectionManager.isSlowConnectionMode()) {
                DialogUtils.setProgressDialog(ringProgressDialog, context,
                        context.getString(R.string.lgn_msg_conexao_lenta),
                        R.drawable.ic_snail_64);
            }
            return true;
        } else {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            builder1.setView(inflater.inflate(R.layout.dialog_alert, null));
            builder1.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder1.show();
        }
        return false;
    }

    /**
     * Only sets the offline-on-mobile flag; if that throws, the error is printed and ignored.
     */
    private void doLoginOffline(final String login, final String pass,final Context context) {
        try {
            PreferenceManager.setOfflineModeOnMobileConnection(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks on the UI thread whether to log in offline, and the context must be an AppLoginActivity
     * or the cast throws. Yes sets the flag and calls doLoginOffline, No clears it, and Neutral
     * changes nothing.
     */
    private void showConfirmationToLoginOffline(final String login, final String pass,
                                                final Context context) {
        ((AppLoginActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                PreferenceManager.setOfflineModeOnMobileConnection(true);
                                doLoginOffline(login, pass, context);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                PreferenceManager.setOfflineModeOnMobileConnection(false);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                    }
                };
                DialogUtils.showConfirmDialog(context,
                        context.getString(R.string.login_msg_offline_title),
                        context.getString(R.string.login_msg_offline_msg),
                        context.getString(R.string.login_msg_offline_btn_yes),
                        listener,
                        context.getString(R.string.login_msg_offline_btn_no),
                        listener
                );

            }
        });

    }
}
