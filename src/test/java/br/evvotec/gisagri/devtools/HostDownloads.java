/*
 * Acts as the download service under Robolectric, in two parts. completePending walks the ids the
 * shadowed DownloadManager has given out and fetches each new request over HttpURLConnection, so
 * the ArquivoHosts routes apply. It then sets the request's status and sizes and broadcasts its
 * completion. Queue records each refusing HTTP status, and its query reports that status as
 * COLUMN_REASON. Downloads serves a finished request's destination file by id, and completePending
 * registers it under the "downloads" authority on its first call.
 */
package br.evvotec.gisagri.devtools;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the download service's part, which does not download under Robolectric: fetches each
 * request enqueued since the last call into its destination (with the request's headers), marks it
 * successful (or failed, when the server refuses it) and broadcasts ACTION_DOWNLOAD_COMPLETE for
 * it, as the device does; its provider hands
 * a completed download's file to DownloadManager.openDownloadedFile.
 */
public final class HostDownloads {
    /**
     * Ids already handled by this instance; a later call fetches only requests enqueued since, and
     * never fetches one twice.
     */
    private final Set<Long> done = new HashSet<>();
    /**
     * The provider is registered once per instance; a second instance registers it again.
     */
    private boolean provider;

    /** Completes the pending downloads; returns how many. */
    public int completePending() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadows.shadowOf(dm);
        if (!provider) Robolectric.setupContentProvider(Downloads.class, "downloads");
        provider = true;
        int count = 0;
        // up to the last id given (the app removes a request once it has taken its file)
        long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        // Starts at 0 although ids start at 1; getRequest(0) gives null and is skipped, like any
        // id the app has removed.
        for (long id = 0; id <= last; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || done.contains(id)) continue;
            done.add(id);
            ShadowDownloadManager.ShadowRequest r = Shadows.shadowOf(request);
            // Opens through the URL stream handlers, so a routed https host reaches the local
            // server; any other host fails through SemRedeExterna.
            HttpURLConnection conn = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            for (Pair<String, String> header : r.getRequestHeaders()) conn.setRequestProperty(header.first, header.second);
            // Only 200 counts as success; any other answer, including 206 or 304, marks the
            // download failed and writes no file.
            boolean ok = conn.getResponseCode() == 200;
            if (ok) {
                File destination = new File(r.getDestination().getPath());
                // The destination's folders may not exist yet, and FileOutputStream does not
                // create them.
                destination.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    in.transferTo(out);
                }
                // Total and received sizes both become the file's length, replacing the -1 set at
                // enqueue.
                r.setTotalSize(destination.length());
                r.setBytesSoFar(destination.length());
            }
            r.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            // Keyed by the request object, because Queue.query finds the reason through
            // getRequest(id).
            if (!ok) Queue.refused.put(request, conn.getResponseCode());
            // setPackage limits the broadcast to the app's own receivers, which then query the
            // status set above.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
            count++;
        }
        return count;
    }

    /**
     * The download service's queue (robolectric.properties' shadows): its ids start at 1, as the
     * rows of its table do (the app takes 0 as "not enqueued"), and a request's total size is
     * unknown (-1) until its download runs, as on the device.
     */
    @Implements(DownloadManager.class)
    public static class Queue extends ShadowDownloadManager {
        /**
         * Weak keys drop a refusal once its request is no longer referenced; the map is
         * synchronized because completePending and query may run on different threads.
         */
        private static final Map<DownloadManager.Request, Integer> refused = Collections.synchronizedMap(new WeakHashMap<>());

        /** A download the server refused gives as its reason the HTTP status it answered, as the service does. */
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the reason column is replaced: it gives the HTTP status the server
                    // refused with, e.g. 404, or 0 for a request that was not refused.
                    return column != getColumnIndex(DownloadManager.COLUMN_REASON) ? super.getInt(column)
                            : refused.getOrDefault(getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))), 0);
                }
            };
        }

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // A negative counter is raised to 0 before super.enqueue hands out the next id, which
            // gives the first-id-is-1 rule above.
            long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
            if (last < 0) ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
            long id = super.enqueue(request);
            // -1 until completePending runs, so the app sees an unknown size while the download is
            // pending.
            Shadows.shadowOf(request).setTotalSize(-1);
            return id;
        }
    }

    /** The download service's provider (content://downloads/all_downloads/id): the downloaded file. */
    public static class Downloads extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = Shadows.shadowOf(dm).getRequest(ContentUris.parseId(uri));
            // An unknown or removed id gives FileNotFoundException.
            if (request == null) throw new FileNotFoundException(uri.toString());
            File file = new File(Shadows.shadowOf(request).getDestination().getPath());
            // Read-only whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true tells Android the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
