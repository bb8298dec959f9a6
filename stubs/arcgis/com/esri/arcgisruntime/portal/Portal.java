// Stand-in for the ArcGIS Runtime SDK class Portal, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A portal, reached over HTTP at the URL it is given, at the portal's REST paths below
 * "sharing/rest/": its load reads "portals/self", a search asks "search" (q, sortField, sortOrder),
 * and an item's thumbnail is "content/items/&lt;id&gt;/info/&lt;thumbnail&gt;". Signing in stays
 * refused here: a portal that requires it fails to load, and no portal has a credential or portal
 * info, so none grants a licence level.
 */
public final class Portal {

    private final String url;
    private final boolean loginRequired;
    private final LoadState loadState = new LoadState();

    public Portal(String url) {
        this(url, false);
    }

    public Portal(String url, boolean loginRequired) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.loginRequired = loginRequired;
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public void loadAsync() {
        if (loadState.begin()) new Thread(this::load).start();
    }

    private void load() {
        ArcGISRuntimeException error = null;
        try {
            // The library would raise an authentication challenge for such a portal instead of
            // failing its load.
            if (loginRequired) throw new ArcGISRuntimeException("Signing in to the portal is refused here.");
            get("portals/self?f=json");
        } catch (Exception e) {
            error = e instanceof ArcGISRuntimeException ? (ArcGISRuntimeException) e
                    : new ArcGISRuntimeException("The portal can't be loaded: " + e.getMessage(), e);
        }
        loadState.end(error);
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    /** Loads the portal first, as a search needs it loaded. */
    public ListenableFuture<PortalQueryResultSet<PortalItem>> findItemsAsync(PortalQueryParameters queryParameters) {
        return SettableListenableFuture.run(() -> {
            if (loadState.begin()) load();
            if (loadState.status() != LoadStatus.LOADED) throw loadState.error();
            // Only the first page of results is asked for; the library's result set can also give
            // the parameters for the next page.
            JSONArray results = new JSONObject(new String(get("search?f=json&q=" + URLEncoder.encode(queryParameters.query, "UTF-8")
                    + "&sortField=" + queryParameters.sortField + "&sortOrder="
                    + (queryParameters.sortOrder == PortalQueryParameters.SortOrder.DESCENDING ? "desc" : "asc")), "UTF-8"))
                    .getJSONArray("results");
            List<PortalItem> items = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                items.add(new PortalItem(this, item.getString("id"), item.optString("title"), item.optString("owner"),
                        item.isNull("thumbnail") ? null : item.getString("thumbnail")));
            }
            return new PortalQueryResultSet<>(items);
        });
    }

    public Credential getCredential() {
        // Always null in this stub; the library gives the credential the portal signed in with.
        return null;
    }

    public PortalInfo getPortalInfo() {
        // Always null in this stub; the library fills this in once the portal has loaded.
        return null;
    }

    /** The bytes that the portal answers at a path below sharing/rest/. */
    byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/sharing/rest/" + path).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new ArcGISRuntimeException("The portal answered HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
