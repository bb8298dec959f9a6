/*
 * Runs the app from the command line under Robolectric. main stores the arguments in a system
 * property and runs Program through JUnitCore, then exits 0 or 1. Program starts
 * SplashScreenActivity through AppDriver, clicks through the permission screen if it appears, then
 * performs each action. If runapp.png is set, it draws the current window to that file.
 */
package br.evvotec.gisagri.devtools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.evvotec.gisagri.SplashScreenActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric (its host here) from the launcher, SplashScreenActivity,
 * follows each screen that the app opens and prints it; on the app's permission screen asks for the
 * permissions and grants them, as a user would; then performs the actions given:
 * {@code click:<id>}, {@code type:<id>=<text>}, {@code menu:<id>}, {@code back}.
 * <pre>
 *   mvn -q test-compile exec:exec@run-app -Dactions="type:client_auth_edt_chave=ABC click:client_auth_btn_ativar" -Dpng=target/screen.png
 * </pre>
 */
public class RunApp {
    /**
     * Program reads the actions from this property, because JUnitCore cannot pass it arguments.
     */
    static final String ARGS = "runapp.args";

    public static void main(String[] args) {
        // Keeps a value the caller set and defaults to false, since a property set here is seen by
        // the runner started below.
        System.setProperty("robolectric.usePreinstrumentedJars",
                System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        System.setProperty(ARGS, String.join(" ", args));
        // Failures are printed with their traces below, because JUnitCore prints nothing by
        // itself.
        Result result = new JUnitCore().run(Program.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test of the suite (its name does not end in Test); RunApp runs it. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Program {
        @Test
        public void run() throws Exception {
            AppDriver driver = new AppDriver();
            driver.echo = true;
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
            driver.start(launcher);
            // Compared by simple name because the activity class is not imported here.
            if (driver.current() != null && driver.current().getClass().getSimpleName().equals("PermissionsRequiredActivity")) {
                driver.act("click:permissions_button");
            }
            // Split on runs of whitespace; with no actions, the split gives one empty string,
            // which is skipped.
            for (String action : System.getProperty(ARGS, "").trim().split("\\s+")) {
                if (!action.isEmpty()) driver.act(action);
            }
            String png = System.getProperty("runapp.png", "");
            if (!png.isBlank() && driver.current() != null) {
                View root = driver.current().getWindow().getDecorView();
                // Sized to the decor view as laid out; NATIVE graphics mode lets draw render real
                // pixels.
                Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bmp));
                try (FileOutputStream out = new FileOutputStream(png.trim())) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + png.trim());
            }
        }
    }
}
