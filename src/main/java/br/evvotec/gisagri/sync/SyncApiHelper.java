package br.evvotec.gisagri.sync;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

import br.evvotec.gisagri.GISagriMobileActivity;

/**
 * Isola as chamadas de API elevadas (API 26+) num método próprio, assim,
 * o Android Studio não gerará warnings quando estiver compilando para uma API anterior.
 */
public final class SyncApiHelper {

    /**
     * NotificationChannel exists only on API 26 and later, so callers must check the SDK version
     * first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Wrapper para registerReceiver com flags.
     */
    public static Intent registerReceiver(GISagriMobileActivity context, BroadcastReceiver receiver, IntentFilter filter, int flags) {

            // Returns the registration result unchanged, including null when no sticky broadcast
            // matches.
            return context.registerReceiver(receiver, filter, flags);

    }
}
