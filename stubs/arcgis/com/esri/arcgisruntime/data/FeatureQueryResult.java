// Stand-in for the ArcGIS Runtime SDK class FeatureQueryResult, written from the app's callers.
package com.esri.arcgisruntime.data;

import java.util.Iterator;
import java.util.List;

/** The features a query found, in table order. */
public final class FeatureQueryResult implements Iterable<Feature> {

    private final List<Feature> features;

    FeatureQueryResult(List<Feature> features) {
        this.features = features;
    }

    @Override
    public Iterator<Feature> iterator() {
        return features.iterator();
    }
}
