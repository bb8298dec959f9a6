// Stand-in for the ArcGIS Runtime SDK class com.esri.arcgisruntime.geometry.ImmutablePartCollection, written from the app's callers.
package com.esri.arcgisruntime.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutablePartCollection extends AbstractList<ImmutablePart> {

    private final List<ImmutablePart> parts;

    ImmutablePartCollection(List<ImmutablePart> parts) {
        this.parts = parts;
    }

    @Override
    public ImmutablePart get(int index) {
        return parts.get(index);
    }

    @Override
    public int size() {
        return parts.size();
    }

    /** The vertices of all parts, part after part. */
    public Iterable<Point> getPartsAsPoints() {
        List<Point> all = new ArrayList<>();
        for (ImmutablePart part : parts) {
            all.addAll(part.points);
        }
        return Collections.unmodifiableList(all);
    }
}
