// Stand-in for the ArcGIS Runtime SDK class TransportationNetworkDataset, written from the app's callers.
package com.esri.arcgisruntime.data;

/**
 * A road network of a map package: a geodatabase file and the name of its table of roads
 * (polylines, see RouteTask), as the package's map.json names them.
 */
public final class TransportationNetworkDataset {

    private final String geodatabasePath;
    private final String name;

    public TransportationNetworkDataset(String geodatabasePath, String name) {
        this.geodatabasePath = geodatabasePath;
        this.name = name;
    }

    public String getGeodatabasePath() {
        return geodatabasePath;
    }

    public String getName() {
        return name;
    }
}
