package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.sync.BaseSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe que gerencia o recebimento de dados, uma classe do broadcastreceiver específico de rede que
 * recebe o estado da conectividade.
 * Recomento ler sobre NetworkInfo para entender as propriedades e métodos que são utilizadas nessa classe.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    //Cria uma lista com os objetos que implementaram a interface IInternetChecker
    private static List<IInternetChecker> observers = new ArrayList<>();
    //Cria um listener de conectividade para obter acesso externo
    public ConnectivityChangeListener connectivityChangeListener;
    //Uma dialog standard para mostrar os status para o usuário.
    private AlertDialog alertDialog;

    //Método que seta a instancia do listener
    public void setConnectivityChangeListener(ConnectivityChangeListener connectivityChangeListener) {
        this.connectivityChangeListener = connectivityChangeListener;
    }

    //Método que possibilita o Receiver informar outras classes sobre o estado da conectividade.
    private void attach(IInternetChecker observer) {
        // Null is ignored. Duplicates are detected with equals, and the list is static, so it is
        // shared by every receiver instance.
        if (observer == null) {
            return;
        }

        //Não deve ser possível adicionar o mesmo observador várias vezes
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    //Remove o observador, para que uma activity destruída não continue referenciada nem notificada.
    public void detach(IInternetChecker observer) {
        observers.remove(observer);
    }

    /**
     * Because the list is static, observers attached through any receiver instance are notified.
     * With WIFI connected and offline mode on, they receive false.
     */
    private void notifyObservers(Boolean currentStatus) {
        //O observador deve ser notificado como online apenas quando conectado e não estiver no modo offline
        Boolean status = currentStatus && !PreferenceManager.isOfflineMode();
        for (IInternetChecker observer : observers) {
            //A variável status é se está online e não offline.
            observer.statusInternetChanged(status);
        }
    }

    //Como estendemos BroadcastReceiver, sobrescrevemos o recebimento do intent.
    @Override
    public void onReceive(Context context, Intent intent) {
        //A activity recebida como contexto implementa IInternetChecker, então é registrada como
        //observadora para ser notificada caso tenha mudança no estado da rede.
        //A desvantagem é que toda activity deve implementar essa interface.
        attach((IInternetChecker) ((Activity) context));

        //Então verificamos a conectividade.
        Boolean currentStatus = getConnectivityStatus(context);

        //Dessa forma processamos sincronização caso possua conexão e não esteja usando os métodos SyncCenter e também
        //se não tiver sido iniciado a sincronização anteriormente
        if (!BaseSync.wasSyncCalled()
                && currentStatus
                && !PreferenceManager.hasSyncCenter()) {
            // This runs before observers are notified. getConnectivityStatus has already run, so a
            // mobile broadcast may already have started a sync under the same guard.
            BaseSync.sync(context);
        }

        //Notifica os observadores para efetuar as ações necessários com base no estado da conectividade
        notifyObservers(currentStatus);
    }

    //Verifica o estado da conectividade
    public Boolean getConnectivityStatus(Context context) {
        //Pegamos o estado atual da conexão de rede, dessa forma conseguimos saber se está conectado e qual meio de conectividade
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        //Se a dialog estiver apresentando na tela, fechamos ela para re-exibir uma nova
        if(alertDialog != null && alertDialog.isShowing()) {
            // Any earlier dialog is dismissed on every check, so a stale no-internet dialog closes
            // once the connection returns.
            alertDialog.dismiss();
        }

        //A primeira condição é se a informação é nula, indica que não possui conexão
        if (info == null) {
            //Mostra a dialog caso a mensagem de perda de conexão esteja habilitada
            if(GISagriMobileActivity.MSG_LOST_CONNECTION) {
                //Marca para perguntar sobre o uso de dados móveis
                PreferenceManager.askForMobileConnection = true;
                // The dialog is kept in the field so the next connectivity change can dismiss it.
                alertDialog = DialogUtils.showAlertDialogNotConnected(context,
                        context.getString(R.string.txt_no_internet_ttl),
                        context.getString(R.string.txt_no_internet_msg_conn));
            }
            //Retorna que não possui mais conexão
            return false;
        } else {
            //Dispara o evento caso exista qualquer conectividade
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                //Fora do modo offline, desativa o offline por conexão móvel e sincroniza
                if(!PreferenceManager.isOfflineMode()) {
                    // A mobile connection with offline mode off always clears the
                    // offline-on-mobile flag before any sync.
                    PreferenceManager.setOfflineModeOnMobileConnection(false);
                    //Somente sincroniza caso a sincronização e o SyncCenter não tenham sido executados anteriormente.
                    if (!BaseSync.wasSyncCalled() && !PreferenceManager.hasSyncCenter()) {
                        BaseSync.sync(context);
                    }
                } else {
                    //Garantir que no momento que esteja no modo OFFLINE diretamente por não permitir conexão via dados móveis
                    PreferenceManager.setOfflineModeOnMobileConnection(true);
                    //Reabilita a mensagem de perda de conexão
                    GISagriMobileActivity.MSG_LOST_CONNECTION = true;
                }

                //Se o listener for diferente de nulo (alguém se cadastrou para receber um evento de conectividade) informamos o tipo de conectividade.
                if (connectivityChangeListener != null) {
                    // The listener is told MOBILE whether or not offline mode is on.
                    connectivityChangeListener.onConnectivityChangeed(ConnectivityType.MOBILE);
                }

                //Reabilita a mensagem de perda de conexão
                GISagriMobileActivity.MSG_LOST_CONNECTION = true;
                // Mobile returns true even in offline mode. Only notifyObservers masks this,
                // unlike WIFI, which returns false when offline.
                return true;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {

                //Reabilita a mensagem de perda de conexão
                GISagriMobileActivity.MSG_LOST_CONNECTION = true;
                //Se o listener for diferente de nulo (alguém se cadastrou para receber um evento de conectividade) informamos o tipo de conectividade.
                if (connectivityChangeListener != null) {
                    connectivityChangeListener.onConnectivityChangeed(ConnectivityType.WIFI);
                }
                //Caso habilitado o Offline retorna negativo, caso a conexão for wifi e não tiver offline
                //Retorna positivo.
                return !PreferenceManager.isOfflineMode();
            }
        }
        // Any other network type returns false and notifies no listener.
        return false;
    }

    //Método que fornece acesso externo da classe diretamente, verifica se possui conexão ativa.
    public static boolean isOnline() {
        // A network that is still connecting also counts, so this can be true before the link is
        // fully up.
        return isConnectionEnable() && !PreferenceManager.isOfflineMode();
    }

    public static boolean isConnectionEnable() {
        ConnectivityManager cm = (ConnectivityManager)
                GISagriApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    //Retorna o tipo da conexão ativa, ou -1 se não houver conexão.
    public static int getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager)
                GISagriApplication.getAppContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null)
            return -1;

        // A ConnectivityManager TYPE_* value, for example TYPE_WIFI (1) or TYPE_MOBILE (0).
        return netInfo.getType();
    }

    //Cria uma interface responsavel para retornar a mudança de conectividade.
    public interface ConnectivityChangeListener {
        void onConnectivityChangeed(ConnectivityType type);
    }

    //Tipos de conectividade possíveis.
    public enum ConnectivityType {
        OFFLINE, MOBILE, WIFI
    }

    public enum MSG_CONEXAO_DADOS{
        OPERACAO,
        TELA,
        ONLINE,
        OFFLINE
    }

}
