/*
 * Keeps the user on a permission screen until camera, fine location and (below API 32)
 * storage-write permissions are granted, then finishes with RESULT_OK. The button runs
 * requireAuthorizePermissions, which either shows the system permission dialog or opens the app's
 * settings page. The system's answer arrives in onRequestPermissionsResult, which makes the same
 * choice again or finishes. After the settings page is opened, a background task re-checks the
 * static permission array until all are granted and then finishes the screen. onDestroy cancels
 * that task, and so does each new settings launch.
 */
package br.evvotec.gisagri;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.evvotec.gisagri.utils.DialogUtils;
import br.evvotec.gisagri.utils.GISagriApplication;

public class PermissionsRequiredActivity extends AppCompatActivity{

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores callbacks that
     * carry any other code.
     */
    private static final int REQUEST_PERMISSIONS = 101 ;

    /**
     * Shared static list of required permissions. setupApi32Permissions replaces it with a
     * two-entry array on API 32 and above, so every check and request uses whatever
     * checkPermissions last left here.
     */
    private static String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Polling task started after the settings page is opened. It is null until then and is reset
     * to null before a new one starts.
     */
    private AsyncTask<Void, Integer, Void> threadCheckRequestPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_permissions_required);

        if(getSupportActionBar() != null)
            getSupportActionBar().hide();

        // This is the screen's only action. Every tap re-runs the check-and-request flow, so the
        // user can retry after a refusal.
        View button = findViewById(R.id.permissions_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireAuthorizePermissions();
            }
        });

    }

    /**
     * Runs on every checkPermissions call and only ever narrows the array. Nothing restores the
     * three-entry list once it has been replaced.
     */
    private static void setupApi32Permissions() {
        //from API 32 on, WRITE_EXTERNAL_STORAGE is not requested
        if (Build.VERSION.SDK_INT >= 32){
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION };
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // Only the first result (CAMERA) decides whether the error toast is shown.
            if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(this, this.getString(R.string.request_permissions_error_message), Toast.LENGTH_SHORT).show();
            }

            // A permission still missing with no rationale to show was refused for good: the
            // system will not ask again, so the app settings screen is opened. Otherwise the
            // screen finishes.
            if (!checkPermissions() && canShowRequestPermissionDialog())
                startAppDetailsActivity();
            else
                finishActivity();
        }
    }



    @Override
    public void onBackPressed() {
        // Back does not leave the screen, because super is not called. It only shows an
        // explanatory alert, so the exits go through finishActivity.
        DialogUtils.showAlertDialog(this, this.getString(R.string.request_permissions_title), this.getString(R.string.request_permissions_msg_back));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so finishActivity is not called after
        // destroy, and isCancelled turning true ends the polling loop.
        if(threadCheckRequestPermission != null)
            threadCheckRequestPermission.cancel(true);
    }

    private void finishActivity(){
        // The same RESULT_OK is set on every exit, including the path from
        // onRequestPermissionsResult where a permission may still be denied.
        PermissionsRequiredActivity.this.setResult(RESULT_OK);

        PermissionsRequiredActivity.this.finish();

    }




    // --------------------------------------------------------------------------------
    // Permissions
    // --------------------------------------------------------------------------------

    public static boolean checkPermissions() {
        // The array is narrowed first so that API 32+ devices are not held back by the storage
        // permission.
        setupApi32Permissions();
        return hasPermissions();
    }

    /**
     * True only when every entry in the static array is granted; the loop stops at the first
     * denial. For example, on API 33 with camera granted and location denied, it returns false on
     * the second entry. It uses the application context so the static check and the background
     * task need no activity. An empty array would give true.
     */
    private static boolean hasPermissions(){
        boolean result = true;
        for (String permission : permissions){
            result = result && ContextCompat.checkSelfPermission(GISagriApplication.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
            if(!result) break;
        }
        return result;
    }

    public void requireAuthorizePermissions(){
        if(!checkPermissions()) {
            // On first use no permission has a rationale pending, so the system dialog is shown.
            // If a rationale is pending for any permission, the settings page opens instead.
            if (canShowRequestPermissionDialog()){
                ActivityCompat.requestPermissions(PermissionsRequiredActivity.this, permissions, REQUEST_PERMISSIONS);
            }else {
                startAppDetailsActivity();
            }

        }
    }

    /**
     * Returns true only when shouldShowRequestPermissionRationale is false for every permission,
     * stopping at the first one that is true.
     */
    private boolean canShowRequestPermissionDialog(){
        boolean result = true;
        for (String permission : permissions)
        {
            result = result && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if(!result) break;
        }
        return result;
    }

    private void startAppDetailsActivity(){
        // Cancels any earlier polling task so that only one runs, even after repeated trips to
        // settings.
        if(threadCheckRequestPermission != null) {
            threadCheckRequestPermission.cancel(true);
            threadCheckRequestPermission = null;
        }

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + GISagriApplication.getAppContext().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS open settings in its own task, keeping it
        // out of this back stack and out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // No result comes back from the settings page, so polling starts right after the launch to
        // notice the change.
        startActivity(intent);

        //wait for permissions be change
        startThreadToWaitingForPermission();

    }

    /**
     * Polls in the background until every permission is granted, then finishes on the main thread
     * from onPostExecute. A cancelled task stops polling and does not reach onPostExecute.
     */
    private void startThreadToWaitingForPermission() {
        threadCheckRequestPermission = new AsyncTask<Void, Integer, Void>() {

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                finishActivity();
            }

            // hasPermissions is called statically with the application context, so the background
            // loop reads no activity state.
            @Override
            protected Void doInBackground(Void... voids) {
                while (!isCancelled() && !PermissionsRequiredActivity.hasPermissions());

                return null;
            }
        };

        // execute() runs doInBackground off the main thread; onPostExecute, and therefore
        // finishActivity, runs back on the main thread.
        threadCheckRequestPermission.execute();
    }

}
