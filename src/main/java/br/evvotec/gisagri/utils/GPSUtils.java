/*
 * Wraps the Android LocationManager: it checks which location providers are on, reads a last known
 * position from the first provider that has one, and registers itself for later updates, which go
 * to an optional ILocationChanged callback. Every provider check refetches the manager into the
 * locationManager field, and stopUsingGPS reads that field. Updates registered through
 * getAnyLocation therefore stay active until stopUsingGPS is called. Permission checks and a
 * dialog that opens the system location settings sit beside these calls and share only the
 * context.
 */
package br.evvotec.gisagri.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import br.evvotec.gisagri.R;

public class GPSUtils extends Service implements LocationListener {

    private final Context mContext;

    /**
     * Holds the last result of getAnyLocation and is null when no provider gave one; update
     * callbacks do not change it, and onProviderEnabled passes it on as it is.
     */
    Location location;

    private ILocationChanged onLocationChangedListener;

    public ILocationChanged getOnLocationChangedListener() {
        return onLocationChangedListener;
    }

    public void setOnLocationChangedListener(ILocationChanged onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
    }

    // Declaring a Location Manager
    protected LocationManager locationManager;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 60000 * 1; // 1 minute

    public GPSUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Tests only the GPS provider. Each call also stores the freshly fetched manager in the field
     * that stopUsingGPS later uses.
     */
    public boolean canGetLocation() {
        locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);

        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean canGetPassiveLocation() {
        locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);

        return locationManager != null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    public boolean canGetNetworkLocation() {
        locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);

        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Short-circuits in GPS, passive, network order, so later providers are queried only when
     * earlier ones are off.
     */
    public boolean canGetAnyLocation() {
        return canGetLocation() || canGetPassiveLocation() || canGetNetworkLocation();
    }

    /**
     * The location field is assigned only here. Each call clears it and asks the providers again,
     * tried as GPS, then passive, then network. Any exception, such as missing permission, is
     * printed and turns into null.
     */
    public Location getAnyLocation() {
        try {
            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);

            if(locationManager == null)
                return null;

            boolean isGPSEnabled = canGetLocation();
            boolean isPassiveEnabled = canGetPassiveLocation();
            boolean isNetworkEnabled = canGetNetworkLocation();

            if(isGPSEnabled || isNetworkEnabled || isPassiveEnabled) {
                location = null;
                // A provider is tried only while location is still null, so an earlier provider's
                // fix wins. A provider that returned null keeps the update registration made for
                // it.
                if(isGPSEnabled && location == null)
                    location = getLocationFromProvider(locationManager, LocationManager.GPS_PROVIDER);
                if(isPassiveEnabled && location == null)
                    location = getLocationFromProvider(locationManager, LocationManager.PASSIVE_PROVIDER);
                if(isNetworkEnabled && location == null)
                    location = getLocationFromProvider(locationManager, LocationManager.NETWORK_PROVIDER);

                return location;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Registers this object for updates from the provider first, then returns the cached last fix,
     * which is null when the provider has none yet. Because registration comes before the caller's
     * null check, every provider that was tried stays registered.
     */
    private Location getLocationFromProvider(LocationManager locationManager, String provider){
        if(locationManager == null)
            return null;
        locationManager.requestLocationUpdates(
                provider,
                MIN_TIME_BW_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                this);
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS() {
        // removeUpdates drops every registration of this listener at once, covering all providers
        // that getAnyLocation registered; if no check has run yet, the field is null and nothing
        // happens.
        if (locationManager != null) {
            locationManager.removeUpdates(GPSUtils.this);
        }
    }

    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle("GPS");

        alertDialog.setMessage(mContext.getString(R.string.msg_gps_disable));

        // The button labels and message come from string resources, while the title is fixed; the
        // settings intent is started through mContext with no extra flags.
        alertDialog.setPositiveButton(mContext.getString(R.string.label_sim), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(mContext.getString(R.string.label_nao), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Called for each update registered in getLocationFromProvider; the fix goes straight to the
     * callback and is not stored in the location field.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(this.onLocationChangedListener != null)
            this.onLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Replays the stored fix, which may be null or old, to the callback whenever any provider is
     * switched on.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if(this.onLocationChangedListener != null)
            this.onLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Passes a separately fetched manager to a new AgpsExtraManager run and leaves the
     * locationManager field untouched.
     */
    public void downloadAgpsData() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(LOCATION_SERVICE);
        new AgpsExtraManager().execute(locationManager);
    }

    public interface ILocationChanged {
        void onLocationChanged(Location location);
    }

    /**
     * Checks permission first and short-circuits, so when permission is missing the request is
     * shown and the GPS check is skipped; true means permission is held and the GPS provider, not
     * network or passive, is on.
     */
    public boolean isActive(Activity activity, int requestCode){
        return checkRequestPermission(activity, requestCode) && canGetLocation();
    }

    /**
     * Requests both permissions only when neither is granted, so holding either one returns true.
     * On false, the answer arrives later in the activity's onRequestPermissionsResult under
     * requestCode, and callers must check again there.
     */
    public boolean checkRequestPermission(Activity activity, int requestCode){
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode);
            return false;
        }
        return true;
    }
}
