/*
 * Answers whether fine location permission is currently granted, using ContextCompat so the check
 * works the same on all API levels.
 */
package br.evvotec.gisagri.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * True when the app may use GPS positions (ACCESS_FINE_LOCATION granted).
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
