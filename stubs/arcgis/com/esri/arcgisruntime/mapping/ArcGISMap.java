// Stand-in for the ArcGIS Runtime SDK class ArcGISMap, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.data.TransportationNetworkDataset;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.layers.Layer;

import java.util.ArrayList;
import java.util.List;

/**
 * A map: basemap, operational layers, scale limits. Its spatial reference is that of the first layer
 * (base layers first) with an extent, else Web Mercator (102100); it is fixed once a layer gives it.
 */
public final class ArcGISMap {

    private Basemap basemap;
    private final LayerList operationalLayers = new LayerList();
    private final List<TransportationNetworkDataset> transportationNetworks = new ArrayList<>();
    private double minScale;
    private double maxScale;
    private Viewpoint initialViewpoint;
    private SpatialReference spatialReference;

    public ArcGISMap(Basemap basemap) {
        this.basemap = basemap;
    }

    public LayerList getOperationalLayers() {
        return operationalLayers;
    }

    public Basemap getBasemap() {
        return basemap;
    }

    public void setBasemap(Basemap basemap) {
        this.basemap = basemap;
    }

    public double getMinScale() {
        return minScale;
    }

    public void setMinScale(double minScale) {
        this.minScale = minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(double maxScale) {
        this.maxScale = maxScale;
    }

    /** A mutable list: the mobile map package that opens the map fills it. */
    public List<TransportationNetworkDataset> getTransportationNetworks() {
        return transportationNetworks;
    }

    /** Where a view showing the map starts (null: the extent of its first layer). */
    public Viewpoint getInitialViewpoint() {
        return initialViewpoint;
    }

    public void setInitialViewpoint(Viewpoint initialViewpoint) {
        this.initialViewpoint = initialViewpoint;
    }

    /**
     * Unlike the SDK, where this is null until the map has loaded, the stub works it out on demand
     * and loads layers on the way. The Web Mercator fallback is not kept, so a layer added later
     * can still set the spatial reference.
     */
    public synchronized SpatialReference getSpatialReference() {
        if (spatialReference == null) {
            Envelope extent = firstExtent();
            if (extent == null || extent.getSpatialReference() == null) return SpatialReference.create(102100);
            spatialReference = extent.getSpatialReference();
        }
        return spatialReference;
    }

    /** The full extent of the first layer that has one, base layers first (null if none). */
    public Envelope firstExtent() {
        List<Layer> layers = new ArrayList<>();
        if (basemap != null) layers.addAll(basemap.getBaseLayers());
        layers.addAll(operationalLayers);
        for (Layer layer : layers) {
            layer.loadAsync();
            if (layer.getFullExtent() != null) return layer.getFullExtent();
        }
        return null;
    }
}
