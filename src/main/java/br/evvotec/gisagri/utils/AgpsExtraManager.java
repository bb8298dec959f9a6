package br.evvotec.gisagri.utils;

import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Classe que gerencia o extra de configuração de gps
 */
public class AgpsExtraManager extends AsyncTask<LocationManager, Void, Boolean> {

    @Override
    protected Boolean doInBackground(LocationManager... locationManager) {
        // Only the first LocationManager passed in is used. The result is true only when all three
        // commands return true.
        try {
            //Cada comando só é enviado se o anterior tiver sucesso
            return locationManager[0].sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null)
                    && locationManager[0].sendExtraCommand(LocationManager.GPS_PROVIDER,
                    "force_xtra_injection", null)
                    && locationManager[0].sendExtraCommand(LocationManager.GPS_PROVIDER,
                    "force_time_injection", null);
        } catch (Exception e) {
            // An exception also yields false, the same as a rejected command.
            Log.e("AgpsExtraManager", e.getMessage());
            return false;
        }
    }
}
