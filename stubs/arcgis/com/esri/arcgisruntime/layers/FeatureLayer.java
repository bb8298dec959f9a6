// Stand-in for the ArcGIS Runtime SDK class FeatureLayer, written from the app's callers.
package com.esri.arcgisruntime.layers;

import android.graphics.Color;

import com.esri.arcgisruntime.ArcGISRuntimeException;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.concurrent.SettableListenableFuture;
import com.esri.arcgisruntime.data.ArcGISFeatureTable;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureQueryResult;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.FeatureType;
import com.esri.arcgisruntime.data.QueryParameters;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.UniqueValueRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A layer over a feature table. Its definition expression filters what it selects and identifies;
 * its renderer, until one is set, is a plain one by the table's geometry type.
 */
public final class FeatureLayer extends Layer {

    public enum SelectionMode {
        NEW,
        ADD,
        SUBTRACT
    }

    private final FeatureTable featureTable;
    private final List<Feature> selection = new ArrayList<>();
    private Renderer renderer;
    private String definitionExpression = "";
    private boolean labelsEnabled;

    public FeatureLayer(FeatureTable featureTable) {
        this.featureTable = featureTable;
        setName(featureTable.getTableName());
    }

    @Override
    void startLoading() {
        featureTable.loadAsync();
        if (featureTable.getLoadStatus() == LoadStatus.LOADED || featureTable.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
            tableLoaded();
        } else {
            featureTable.addDoneLoadingListener(this::tableLoaded);
        }
    }

    private void tableLoaded() {
        loaded(featureTable.getLoadStatus() == LoadStatus.LOADED ? null
                : new ArcGISRuntimeException("Feature table failed to load: " + featureTable.getTableName()));
    }

    public FeatureTable getFeatureTable() {
        return featureTable;
    }

    @Override
    public Envelope getFullExtent() {
        return getLoadStatus() == LoadStatus.LOADED ? featureTable.getExtent() : null;
    }

    /** The query with the layer's definition expression added to its where clause. */
    public QueryParameters filtered(QueryParameters query) {
        QueryParameters q = new QueryParameters();
        String where = query == null ? null : query.getWhereClause();
        boolean hasWhere = where != null && !where.trim().isEmpty();
        boolean hasDefinition = definitionExpression != null && !definitionExpression.trim().isEmpty();
        if (hasWhere && hasDefinition) q.setWhereClause("(" + definitionExpression + ") AND (" + where + ")");
        else q.setWhereClause(hasDefinition ? definitionExpression : where);
        if (query != null) {
            q.setGeometry(query.getGeometry());
            q.setReturnGeometry(query.isReturnGeometry());
            q.setOutSpatialReference(query.getOutSpatialReference());
        }
        return q;
    }

    public void selectFeature(Feature feature) {
        synchronized (selection) {
            selection.add(feature);
        }
    }

    /**
     * Unlike the SDK, where the selection completes later, this stub runs the query on the calling
     * thread and blocks until it ends. The returned future is already complete. A selected feature
     * is only kept in the list and is never highlighted.
     */
    public ListenableFuture<FeatureQueryResult> selectFeaturesAsync(QueryParameters queryParameters, SelectionMode mode) {
        SettableListenableFuture<FeatureQueryResult> result = new SettableListenableFuture<>();
        try {
            FeatureQueryResult found = featureTable.queryFeaturesAsync(filtered(queryParameters)).get();
            synchronized (selection) {
                if (mode == SelectionMode.NEW) selection.clear();
                for (Feature f : found) {
                    if (mode == SelectionMode.SUBTRACT) selection.remove(f);
                    else selection.add(f);
                }
            }
            result.set(found);
        } catch (ExecutionException e) {
            result.setException(e.getCause());
        } catch (InterruptedException e) {
            result.setException(e);
        }
        return result;
    }

    public void clearSelection() {
        synchronized (selection) {
            selection.clear();
        }
    }

    public Renderer getRenderer() {
        if (renderer == null) renderer = defaultRenderer();
        return renderer;
    }

    /** A table with feature types draws each type in its own colour (on its type id field), else all features alike. */
    private Renderer defaultRenderer() {
        List<FeatureType> types = featureTable instanceof ArcGISFeatureTable ? ((ArcGISFeatureTable) featureTable).getFeatureTypes() : null;
        if (types == null || types.isEmpty()) return new SimpleRenderer(symbol(Color.DKGRAY));
        UniqueValueRenderer byType = new UniqueValueRenderer(((ArcGISFeatureTable) featureTable).getTypeIdField(), symbol(Color.DKGRAY));
        for (int i = 0; i < types.size(); i++) {
            byType.addValue(types.get(i).getId(), symbol(Color.HSVToColor(new float[]{360f * i / types.size(), 0.8f, 0.8f})));
        }
        return byType;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void resetRenderer() {
        renderer = null;
    }

    private Symbol symbol(int color) {
        SimpleLineSymbol line = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, color, 1);
        switch (featureTable.hasGeometry() ? featureTable.getGeometryType() : com.esri.arcgisruntime.geometry.GeometryType.POLYGON) {
            case POINT:
            case MULTIPOINT:
                return new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, color, 8);
            case POLYLINE:
                return line;
            default:
                return new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, Color.argb(64, Color.red(color), Color.green(color), Color.blue(color)), line);
        }
    }

    public String getDefinitionExpression() {
        return definitionExpression;
    }

    public void setDefinitionExpression(String expression) {
        this.definitionExpression = expression;
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    /**
     * The flag is only stored here and no labels are ever drawn, whereas the SDK labels the
     * layer's features when labels are enabled.
     */
    public void setLabelsEnabled(boolean enabled) {
        this.labelsEnabled = enabled;
    }

    /** One entry per feature type (named after it), else one unnamed entry; the symbols are the renderer's for them. */
    @Override
    public ListenableFuture<List<LegendInfo>> fetchLegendInfosAsync() {
        List<LegendInfo> legend = new ArrayList<>();
        Renderer r = getRenderer();
        if (featureTable instanceof ArcGISFeatureTable && !((ArcGISFeatureTable) featureTable).getFeatureTypes().isEmpty()) {
            String typeIdField = ((ArcGISFeatureTable) featureTable).getTypeIdField();
            for (FeatureType type : ((ArcGISFeatureTable) featureTable).getFeatureTypes()) {
                Feature ofType = featureTable.createFeature(Collections.singletonMap(typeIdField, type.getId()), null);
                legend.add(new LegendInfo(type.getName(), r.getSymbol(ofType)));
            }
        } else {
            legend.add(new LegendInfo("", r.getSymbol(null)));
        }
        return SettableListenableFuture.completed(legend);
    }
}
