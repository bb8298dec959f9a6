// Stand-in for the ArcGIS Runtime SDK class Portal, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;

/**
 * A portal stands for the online portal and its sign-in service, which can't be had here: it loads
 * as it would without a network (FAILED_TO_LOAD), its searches fail, and it has no credential and no
 * portal info, so it grants no licence level.
 */
public final class Portal {

    private final SettableListenableFuture<Void> loading = new SettableListenableFuture<>();
    private volatile LoadStatus loadStatus = LoadStatus.NOT_LOADED;

    public Portal(String url) {
    }

    public Portal(String url, boolean loginRequired) {
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public void loadAsync() {
        synchronized (this) {
            if (loadStatus != LoadStatus.NOT_LOADED) return;
            loadStatus = LoadStatus.FAILED_TO_LOAD;
        }
        loading.set(null);
    }

    public void addDoneLoadingListener(Runnable listener) {
        loading.addDoneListener(listener);
    }

    public ListenableFuture<PortalQueryResultSet<PortalItem>> findItemsAsync(PortalQueryParameters queryParameters) {
        SettableListenableFuture<PortalQueryResultSet<PortalItem>> future = new SettableListenableFuture<>();
        future.setException(noNetwork());
        return future;
    }

    public Credential getCredential() {
        return null;
    }

    public PortalInfo getPortalInfo() {
        return null;
    }

    static ArcGISRuntimeException noNetwork() {
        return new ArcGISRuntimeException("The portal can't be reached (no network).");
    }
}
