// Stand-in for the ArcGIS Runtime SDK class Attachment, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A file attached to a feature, kept in the geodatabase's attachments table (see Geodatabase). */
public final class Attachment {

    private final GeodatabaseFeatureTable table;
    private final long id;
    private final String name;

    Attachment(GeodatabaseFeatureTable table, long id, String name) {
        this.table = table;
        this.id = id;
        this.name = name;
    }

    /**
     * Package-private here, whereas the SDK's Attachment exposes the id as getAttachmentId, along
     * with a content type and size.
     */
    long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ListenableFuture<InputStream> fetchDataAsync() {
        return SettableListenableFuture.run(() -> new ByteArrayInputStream(table.fetchAttachmentData(id)));
    }
}
