package br.evvotec.gisagri.login;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.utils.GISagriApplication;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

/** Test support for the login jobs: a fresh start of the app's statics, and what a dialog shows. */
public final class Tela {
    private Tela() {
    }

    /** The app's statics that outlive one test: DB connections, the logged user, the runtime licence. */
    public static void reiniciar() {
        Database.disconnectDataBase();
        GISagriApplication.setLoggedUser(null);
        ArcGISRuntimeEnvironment.setLicense("");
    }

    /** The texts of the dialog on screen, one per line; "" when none shows. */
    public static String dialogo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (dialog != null && dialog.isShowing()) textos(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }
}
