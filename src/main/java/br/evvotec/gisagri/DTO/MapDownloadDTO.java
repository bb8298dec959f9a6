/*
 * Read-only description of a downloadable map, whose extent is turned into an ArcGIS Envelope on
 * request.
 */
package br.evvotec.gisagri.DTO;

import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.io.Serializable;

/**
 * One map of the ListMapsToDownload answer. It goes into the card fragment's arguments, so it is
 * Serializable.
 */
public class MapDownloadDTO implements Serializable {

    private String id;
    private String name;
    private String description;
    /**
     * Java serialization also writes this field, so a non-null extent needs ExtentDTO to be
     * Serializable too, or serializing the DTO fails.
     */
    private ExtentDTO extent;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The extent's coordinates in the given spatial reference, or null when the map has no extent.
     */
    public Envelope getEsriExtent(SpatialReference sr) {
        if (extent == null)
            return null;

        // A new Envelope is built on every call, with all four coordinates in the given reference
        // sr.
        return new Envelope(extent.xMin, extent.yMin, extent.xMax, extent.yMax, sr);
    }
}
