// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.PartCollection, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A mutable list of parts for building polylines and polygons. */
public final class PartCollection extends AbstractList<Part> {

    final List<Part> parts = new ArrayList<>();
    final SpatialReference spatialReference;

    public PartCollection(SpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /**
     * add(Part), set and remove throw UnsupportedOperationException here; the SDK collection
     * accepts them.
     */
    @Override
    public Part get(int index) {
        return parts.get(index);
    }

    /** Adds a new part made of these points. */
    public boolean add(PointCollection points) {
        return parts.add(new Part(new ArrayList<>(points), false));
    }

    @Override
    public int size() {
        return parts.size();
    }
}
