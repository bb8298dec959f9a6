// Stand-in for the ArcGIS Runtime SDK class PortalItem, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

/** An item found on a portal; never made here, as portal searches fail. */
public final class PortalItem {

    private PortalItem() {
    }

    public String getItemId() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getOwner() {
        return null;
    }

    public ListenableFuture<byte[]> fetchThumbnailAsync() {
        SettableListenableFuture<byte[]> future = new SettableListenableFuture<>();
        future.setException(Portal.noNetwork());
        return future;
    }
}
