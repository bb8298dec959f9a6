/*
 * Declares a geofence job tag and start and stop methods whose bodies do nothing.
 */
package br.evvotec.gisagri.services;

import android.content.Context;

public class JobDispatcherManager {

    private static String GEOFENCE_JOB_TAG = "GISAGRI_GEOFENCE";

    public static void startGeofenceJob(Context ctx)
    {
    }

    public static void stopGeofenceJob(Context ctx)
    {
    }
}
