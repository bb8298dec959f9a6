// Part of the ArcGIS Runtime SDK stand-in: the loading state that its loadable classes share.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

/** NOT_LOADED, then LOADING once, then LOADED or FAILED_TO_LOAD with its error; listeners run when it ends. */
public final class LoadState {

    private final SettableListenableFuture<Void> loading = new SettableListenableFuture<>();
    private volatile LoadStatus status = LoadStatus.NOT_LOADED;
    private ArcGISRuntimeException error;

    /** Moves to LOADING; false when loading has already begun. */
    public synchronized boolean begin() {
        if (status != LoadStatus.NOT_LOADED) return false;
        status = LoadStatus.LOADING;
        return true;
    }

    /** Ends the loading: LOADED without an error, else FAILED_TO_LOAD with it. */
    public void end(ArcGISRuntimeException error) {
        this.error = error;
        status = error == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD;
        loading.set(null);
    }

    public LoadStatus status() {
        return status;
    }

    public ArcGISRuntimeException error() {
        return error;
    }

    public void addDoneListener(Runnable listener) {
        loading.addDoneListener(listener);
    }
}
