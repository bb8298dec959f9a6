// Stand-in for the ArcGIS Runtime SDK class ArcGISFeature, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.List;
import java.util.Map;

/** A feature of a geodatabase table, with its attachments (kept in the geodatabase file). Always loaded. */
public final class ArcGISFeature extends Feature {

    ArcGISFeature(GeodatabaseFeatureTable table, Map<String, Object> attributes, Geometry geometry) {
        super(table, attributes, geometry);
    }

    private GeodatabaseFeatureTable table() {
        return (GeodatabaseFeatureTable) getFeatureTable();
    }

    public LoadStatus getLoadStatus() {
        return LoadStatus.LOADED;
    }

    /**
     * Empty here, and the feature always reports LOADED, whereas the SDK's ArcGISFeature can start
     * NOT_LOADED and loads its full attributes on this call.
     */
    public void loadAsync() {
    }

    public void addDoneLoadingListener(Runnable listener) {
        SettableListenableFuture.dispatch(listener);
    }

    public ListenableFuture<List<Attachment>> fetchAttachmentsAsync() {
        return SettableListenableFuture.run(() -> table().fetchAttachments(this));
    }

    public ListenableFuture<Attachment> addAttachmentAsync(byte[] data, String contentType, String name) {
        return SettableListenableFuture.run(() -> table().addAttachment(this, data, contentType, name));
    }

    public ListenableFuture<Void> deleteAttachmentAsync(Attachment attachment) {
        return SettableListenableFuture.run(() -> {
            table().deleteAttachment(this, attachment);
            return null;
        });
    }
}
