/*
 * Posts and cancels status-bar notifications. These are geofence alerts that open the map focused
 * on a geofence, an ongoing offline-mode notice that opens preferences, and an ongoing
 * basic-licence notice that can open the login screen. Before posting, each builder is attached to
 * a channel on Android O and later. Each kind posts under a fixed id, so a new post replaces the
 * earlier one of that kind.
 */
package br.evvotec.gisagri.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.evvotec.gisagri.EsriLoginActivity;
import br.evvotec.gisagri.MapActivity;
import br.evvotec.gisagri.PreferencesActivity;
import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Geofence;
import br.evvotec.gisagri.models.GeofenceGeometry;
import br.evvotec.gisagri.models.Maps.GISagriMap;

public class NotificationUtils {
    private static int NOTIFICATION_AUTO_UPDATE = 0x1;
    /**
     * Offline mode shares the value 1 with the auto-update constant.
     */
    static int NOTIFICATION_OFFLINE_MODE = 0x1;
    public static int NOTIFICATION_BASIC_MODE = 0x2;
    public static int NOTIFICATION_GEOFENCES = 0x3;

    /**
     * Holds the builder of the latest geofence alert; each call replaces it.
     */
    private static NotificationCompat.Builder builder = null;

    /**
     * Posts under id 0.
     */
    public static void notify(NotificationCompat.Builder notifyBuilder) {
        notify(0, notifyBuilder);
    }

    public static void notify(int id, NotificationCompat.Builder notifyBuilder) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound is set on the caller's builder, so the builder is changed by this call.
        notifyBuilder.setSound(soundUri);
        // Uses the application context, so this works without an Activity.
        getManager().notify(id, notifyBuilder.build());
    }

    public static void notifyGeofence(Context ctx, int id, String title, String message, int cdGeofence, String msg) {
        Intent intent = new Intent(ctx, MapActivity.class);
        // Opens the first downloaded map, so at least one downloaded map must exist or get(0)
        // throws.
        GISagriMap map = Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedMaps().get(0);
        intent.putExtra(MapActivity.PARAM_MAP, map);
        intent.putExtra(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GEOFENCES");
        // If no geofence has this code, no feature extra is added and the map opens in geofence
        // mode without one.
        Geofence geo = Database.TABLE_GEOFENCE.getFirst( Database.TABLE_GEOFENCE.COLUMN_CD_GEOFENCE + "=?", new String[] {String.valueOf(cdGeofence)});
        if(geo != null){
            GeofenceGeometry geoGeo = new GeofenceGeometry();
            geoGeo.setGeofence(geo);
            geoGeo.setDescription(msg);
            intent.putExtra(MapActivity.PARAM_GEOFENCE_FEATURE, geoGeo);
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Up to API 30 this uses FLAG_UPDATE_CURRENT. From API 31 an explicit mutability flag is
        // required, so FLAG_IMMUTABLE is added.
        int flags = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R ?  PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code and FLAG_UPDATE_CURRENT mean a newer alert's extras replace those of
        // the pending intent already issued.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, NOTIFICATION_GEOFENCES, intent, flags);
        // The id parameter is decoded as a drawable resource for the large icon; it is not the
        // notification id.
        builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.gisagri_notify_icon_64)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), id))
                .setOngoing(false).setContentIntent(pendingIntent);

        // From Android N the title and message are shown directly. Below N the app name is the
        // title, the title becomes the text, and the message goes in the content info.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(title).setContentText(message);
        } else {
            builder.setContentTitle(ctx.getString(R.string.app_name)).setContentText(title).setContentInfo(message);
        }

        NotificationManager mNotificationManager = getManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after this alert's title; re-creating an existing channel id
            // can update its name.
            NotificationChannel channel = new NotificationChannel("NOTIFICATION_GEOFENCES", title, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
            builder.setChannelId("NOTIFICATION_GEOFENCES");
        }
        // Always id 3, so each geofence alert replaces the previous one.
        mNotificationManager.notify(NOTIFICATION_GEOFENCES, builder.build());
    }

    public static void notifyOfflineMode(Activity activity) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.gisagri_offline_png)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gisagri_offline_png))
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentText(activity.getString(R.string.txt_working_offline));

        Intent intent = new Intent(activity, PreferencesActivity.class);
        // Tells the preferences screen to offer disabling offline mode.
        intent.putExtra("ASK_TO_DISABLE_OFFLINE_MODE", true);
        // From API 31 only FLAG_IMMUTABLE is used. The extras never change, so whether an existing
        // pending intent gets updated has no effect.
        int flags = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R ?  PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(activity,
                        0,
                        intent,
                        flags
                );

        // Ongoing, so the user cannot swipe it away; cancelNotificationForOfflineMode removes it.
        notifyBuilder.setOngoing(true);
        notifyBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must be on the builder before build() for Android O and later.
        setStatusChannel(activity, notificationManager, notifyBuilder);
        notificationManager.notify(NOTIFICATION_OFFLINE_MODE, notifyBuilder.build());
    }

    private static void notifyBasicMode(Activity activity) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(activity)
                .setSmallIcon(R.drawable.gisagri_new_icon)
                .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gisagri_new_icon))
                .setContentTitle(activity.getString(R.string.app_name))
                .setContentText(activity.getString(R.string.agol_txt_atention_expired));

        notifyBuilder.setOngoing(true);
        // A tap action is attached only when there is no sync center or the user is not on first
        // access; otherwise tapping does nothing.
        if(!PreferenceManager.hasSyncCenter() || !PreferenceManager.getInstance().isUserFirstAccess()) {
            Intent intent = new Intent(activity, EsriLoginActivity.class);
            // Starts login in a fresh task, clearing the existing back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Below API 31 no flags are passed; from 31 a mutability flag is needed.
            int flags = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R ? 0 : PendingIntent.FLAG_IMMUTABLE;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
            notifyBuilder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        setStatusChannel(activity, notificationManager, notifyBuilder);
        notificationManager.notify(NOTIFICATION_BASIC_MODE, notifyBuilder.build());
    }

    private static void setStatusChannel(Context ctx, NotificationManager manager, NotificationCompat.Builder notifyBuilder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One low-importance channel, shared by the offline and basic-licence notices.
            NotificationChannel channel = new NotificationChannel("NOTIFICATION_STATUS", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            notifyBuilder.setChannelId("NOTIFICATION_STATUS");
        }
    }

    private static NotificationManager getManager() {
        // Application context, so it is usable from static code without an Activity.
        return (NotificationManager) GISagriApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancel(int id) {
        NotificationManager notificationManager = getManager();
        notificationManager.cancel(id);
    }

    public static void cancelNotificationForOfflineMode(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id used by notifyOfflineMode, so only that notice is removed.
        notificationManager.cancel(NOTIFICATION_OFFLINE_MODE);
    }

    public static void checkNotificationForLicence(Activity activity) {
        String licenseType = PreferenceManager.getInstance().getGeneralPreferences("ESRILicense");
        // Only the exact value "BASIC_TEMP" posts the notice; any other licence cancels it, so the
        // notice disappears once the licence changes.
        if (licenseType.equals("BASIC_TEMP")){
            NotificationUtils.notifyBasicMode(activity);
        }else {
            NotificationUtils.cancel(NOTIFICATION_BASIC_MODE);
        }
    }

}
