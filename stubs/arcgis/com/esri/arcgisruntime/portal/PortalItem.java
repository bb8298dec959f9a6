// Stand-in for the ArcGIS Runtime SDK class PortalItem, written from the app's callers.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

/** An item found by a portal's search. */
public final class PortalItem {

    private final Portal portal;
    private final String itemId;
    private final String title;
    private final String owner;
    private final String thumbnailFileName;

    /**
     * The library lets the app make a PortalItem from a portal and an item id; here only a search
     * makes one.
     */
    PortalItem(Portal portal, String itemId, String title, String owner, String thumbnailFileName) {
        this.portal = portal;
        this.itemId = itemId;
        this.title = title;
        this.owner = owner;
        this.thumbnailFileName = thumbnailFileName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getOwner() {
        return owner;
    }

    /** The thumbnail's bytes, from the portal; null for an item without one. */
    public ListenableFuture<byte[]> fetchThumbnailAsync() {
        return SettableListenableFuture.run(() -> thumbnailFileName == null ? null
                : portal.get("content/items/" + itemId + "/info/" + thumbnailFileName));
    }
}
