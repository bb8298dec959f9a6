// Stand-in for the ArcGIS Runtime SDK class FeatureTable, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.util.List;
import java.util.Map;

/** A table of features. The stand-in's only kind is GeodatabaseFeatureTable, which does the work. */
public abstract class FeatureTable {

    FeatureTable() {
    }

    public abstract LoadStatus getLoadStatus();

    public abstract void loadAsync();

    public abstract void addDoneLoadingListener(Runnable listener);

    /** The where clause goes to SQLite as the app wrote it; the geometry is tested with intersects. */
    public abstract ListenableFuture<FeatureQueryResult> queryFeaturesAsync(QueryParameters queryParameters);

    /** The extent of the features the query finds (null when it finds none). */
    public abstract ListenableFuture<Envelope> queryExtentAsync(QueryParameters queryParameters);

    public abstract ListenableFuture<Void> addFeatureAsync(Feature feature);

    public abstract ListenableFuture<Void> updateFeatureAsync(Feature feature);

    public abstract ListenableFuture<Void> deleteFeatureAsync(Feature feature);

    /** A new feature (not yet added) with every field, the given attributes set over them. */
    public abstract Feature createFeature(Map<String, Object> attributes, Geometry geometry);

    public abstract List<Field> getFields();

    public abstract Field getField(String fieldName);

    public abstract String getTableName();

    public abstract GeometryType getGeometryType();

    public abstract boolean hasGeometry();

    /** The extent of all the table's features (null when none has a geometry). */
    public abstract Envelope getExtent();

    public abstract long getTotalFeatureCount();
}
