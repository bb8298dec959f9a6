// Stand-in for the ArcGIS Runtime SDK class Layer, written from the app's callers.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.loadable.LoadState;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** A layer's state: name, id, visibility, scale range, extent and loading. Nothing is drawn. */
public abstract class Layer implements LayerContent {

    private final LoadState loadState = new LoadState();
    private String name = "";
    private String id = UUID.randomUUID().toString();
    private boolean visible = true;
    Envelope fullExtent;
    double minScale;
    double maxScale;

    Layer() {
    }

    public void loadAsync() {
        if (!loadState.begin()) return;
        startLoading();
    }

    /** The layer's own loading; it ends with {@link #loaded(ArcGISRuntimeException)}. */
    abstract void startLoading();

    void loaded(ArcGISRuntimeException error) {
        loadState.end(error);
    }

    public void addDoneLoadingListener(Runnable listener) {
        loadState.addDoneListener(listener);
    }

    public LoadStatus getLoadStatus() {
        return loadState.status();
    }

    public ArcGISRuntimeException getLoadError() {
        return loadState.error();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Every layer but FeatureLayer gives an empty legend here, already complete, where the SDK
     * builds legend entries from the layer's source.
     */
    public ListenableFuture<List<LegendInfo>> fetchLegendInfosAsync() {
        return SettableListenableFuture.completed(Collections.<LegendInfo>emptyList());
    }

    /** The layer's extent once loaded (null before, or when it has none). */
    public Envelope getFullExtent() {
        return fullExtent;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }
}
