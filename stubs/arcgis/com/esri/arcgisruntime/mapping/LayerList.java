// Stand-in for the ArcGIS Runtime SDK class LayerList, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.Layer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A mutable list of layers; a layer added to a map's list is loaded, as the map's view would do. */
public final class LayerList extends AbstractList<Layer> {

    private final List<Layer> layers = new ArrayList<>();

    LayerList() {
    }

    @Override
    public Layer get(int index) {
        return layers.get(index);
    }

    @Override
    public int size() {
        return layers.size();
    }

    @Override
    public Layer set(int index, Layer layer) {
        layer.loadAsync();
        return layers.set(index, layer);
    }

    @Override
    public void add(int index, Layer layer) {
        layer.loadAsync();
        layers.add(index, layer);
    }

    @Override
    public Layer remove(int index) {
        return layers.remove(index);
    }
}
