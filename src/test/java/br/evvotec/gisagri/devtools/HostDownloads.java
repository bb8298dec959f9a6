package br.evvotec.gisagri.devtools;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Plays the download service's part, which does not download under Robolectric: fetches each
 * request enqueued since the last call into its destination (with the request's headers), marks it
 * successful and broadcasts ACTION_DOWNLOAD_COMPLETE for it, as the device does.
 */
public final class HostDownloads {
    private final Set<Long> done = new HashSet<>();

    /** Completes the pending downloads; returns how many. */
    public int completePending() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(dm);
        int count = 0;
        for (long id = 1; done.size() < shadow.getRequestCount() && id < 10000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || done.contains(id)) continue;
            done.add(id);
            ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(request);
            HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            for (Pair<String, String> header : r.getRequestHeaders()) conn.setRequestProperty(header.first, header.second);
            boolean ok = conn.getResponseCode() == 200;
            if (ok) {
                File destination = new File(r.getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    in.transferTo(out);
                }
                r.setTotalSize(destination.length());
                r.setBytesSoFar(destination.length());
            }
            r.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
            count++;
        }
        return count;
    }
}
