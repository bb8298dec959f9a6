// Stand-in for the ArcGIS Runtime SDK class ListenableFuture, written from the app's callers.
package com.esri.arcgisruntime.concurrent;

import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {

    /** Runs the listener once the future is done (at once if it already is), on the main thread when there is one. */
    void addDoneListener(Runnable listener);
}
