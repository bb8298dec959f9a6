/*
 * Gives the tests a common start and a way to find what is on screen. A test calls reiniciar
 * first, then usually telaPrincipal to reach the main screen without typing credentials. The
 * lookups read only the dialog most recently shown or walk a given view tree. So they see what the
 * last step left on screen.
 */
package br.evvotec.gisagri.login;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.GISagriMobileActivity;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.devtools.AppDriver;
import br.evvotec.gisagri.devtools.LicencaConcedida;
import br.evvotec.gisagri.models.Usuario;
import br.evvotec.gisagri.utils.GISagriApplication;
import br.evvotec.gisagri.utils.PreferenceManager;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support for the login and main-screen jobs: a fresh start of the app's statics, a logged-in
 * start, the drawer, and what a dialog or a list shows.
 */
public final class Tela {
    private Tela() {
    }

    /** The app's statics that outlive one test: DB connections, the logged user, the runtime licence. */
    public static void reiniciar() {
        AppDriver.fecharBancos();
        GISagriApplication.setLoggedUser(null);
        // An empty runtime licence, so a licence set in one test can't carry into the next.
        ArcGISRuntimeEnvironment.setLicense("");
    }

    /**
     * A user who logged in online this week (stored by the app's DAO, with the preferences the
     * login writes): a start logs in by itself and opens the main screen.
     */
    public static AppDriver telaPrincipal(String urlGisRest, String... configuracoes) {
        LicencaConcedida.gravar("BASIC", urlGisRest, configuracoes);
        PreferenceManager prefs = PreferenceManager.getInstance();
        // A 7-day expiry plus today's date as the last online login keep the stored login within
        // its window, so the start skips the login form.
        prefs.setGeneralPreferences("DaysOnlineLoginToExpire", "7");
        prefs.setGeneralPreferences("LastOnlineLogin", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        prefs.setLastUser("ana", "segredo");
        Database.TABLE_SEG_USUARIO.insertUpdateUsuario(new Usuario("ana", 7, "Ana Lima", "segredo", 3));
        return new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), EsriLoginActivity.class));
    }

    /** Taps an entry of the main screen's drawer. */
    public static void gaveta(AppDriver app, int item) {
        ((GISagriMobileActivity) app.current()).getNavigationView().getMenu().performIdentifierAction(item, 0);
        // Lets the menu action run and any activity it starts come up before the caller checks.
        app.settle();
    }

    /** The texts of the dialog on screen, one per line; "" when none shows. */
    public static String dialogo() {
        return AppDriver.textoDoDialogo();
    }

    /** A view of the dialog on screen, e.g. android.R.id.button1 (its positive button). */
    public static View noDialogo(int id) {
        // Searches only the last dialog shown; the result is null if that dialog has no view with
        // the id.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The row of a list under root that shows the text, or null. */
    public static View linha(View root, String texto) {
        // Depth-first: a TextView whose text equals texto matches before its children are
        // searched.
        if (root instanceof TextView && texto.contentEquals(((TextView) root).getText())) return root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View achada = linha(((ViewGroup) root).getChildAt(i), texto);
            // Inside a RecyclerView the direct child, the whole row, comes back instead of the
            // inner TextView, so callers can reach the row's other views. Elsewhere the match
            // itself is returned.
            if (achada != null) return root instanceof RecyclerView ? ((ViewGroup) root).getChildAt(i) : achada;
        }
        return null;
    }
}
