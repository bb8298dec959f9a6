/*
 * Handler that applies ShowMessage, HideMessage, ChangeMessage and ChangeProgressMessage objects,
 * sent as Message.obj, to one ProgressDialog, so other threads can drive the dialog on the Looper
 * of the thread that created the handler.
 */
package br.evvotec.gisagri.utils.HandlerMessages;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

public class ProgressHandler extends Handler {

    private ProgressDialog downloadProgress;

    public ProgressHandler(ProgressDialog progressDialog) {
        downloadProgress = progressDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.obj instanceof ShowMessage) {
            if(((ShowMessage) msg.obj).showProgress) {
                downloadProgress.show();
            }
        } else if(msg.obj instanceof HideMessage) {
            if(((HideMessage) msg.obj).hideProgress)
                downloadProgress.dismiss();
        } else if(msg.obj instanceof ChangeMessage) {
            downloadProgress.setMessage(((ChangeMessage) msg.obj).message);
        } else if(msg.obj instanceof ChangeProgressMessage) {
            downloadProgress.setProgress(((ChangeProgressMessage) msg.obj).progressValue);
        }
    }
}
