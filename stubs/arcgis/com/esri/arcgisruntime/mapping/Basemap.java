// Stand-in for the ArcGIS Runtime SDK class Basemap, written from the app's callers.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.layers.ArcGISTiledLayer;
import com.esri.arcgisruntime.layers.ArcGISVectorTiledLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.layers.OpenStreetMapLayer;

import java.util.Locale;

/**
 * The base layers of a map. The online basemaps are plain stand-ins: one base layer of the kind the
 * name says, named after the basemap, that fetches nothing (see ArcGISTiledLayer).
 */
public final class Basemap {

    public enum Type {
        DARK_GRAY_CANVAS_VECTOR,
        IMAGERY,
        IMAGERY_WITH_LABELS,
        IMAGERY_WITH_LABELS_VECTOR,
        LIGHT_GRAY_CANVAS,
        LIGHT_GRAY_CANVAS_VECTOR,
        NATIONAL_GEOGRAPHIC,
        NAVIGATION_VECTOR,
        OCEANS,
        OPEN_STREET_MAP,
        STREETS,
        STREETS_NIGHT_VECTOR,
        STREETS_VECTOR,
        STREETS_WITH_RELIEF_VECTOR,
        TERRAIN_WITH_LABELS,
        TERRAIN_WITH_LABELS_VECTOR,
        TOPOGRAPHIC,
        TOPOGRAPHIC_VECTOR
    }

    private final LayerList baseLayers = new LayerList();

    /** An empty basemap, for a map package without tile packages. */
    Basemap() {
    }

    public Basemap(Layer baseLayer) {
        baseLayers.add(baseLayer);
    }

    /**
     * Unlike the SDK, whose factories build basemaps from online services with their own layers,
     * each one here is a single layer that fetches nothing, named after the enum constant, such as
     * STREETS_VECTOR.
     */
    private static Basemap online(Type type) {
        String uri = "basemap://" + type.name().toLowerCase(Locale.ROOT);
        Layer layer;
        if (type == Type.OPEN_STREET_MAP) layer = new OpenStreetMapLayer();
        else if (type.name().endsWith("_VECTOR")) layer = new ArcGISVectorTiledLayer(uri);
        else layer = new ArcGISTiledLayer(uri);
        layer.setName(type.name());
        return new Basemap(layer);
    }

    public LayerList getBaseLayers() {
        return baseLayers;
    }

    public static Basemap createDarkGrayCanvasVector() {
        return online(Type.DARK_GRAY_CANVAS_VECTOR);
    }

    public static Basemap createImagery() {
        return online(Type.IMAGERY);
    }

    public static Basemap createImageryWithLabels() {
        return online(Type.IMAGERY_WITH_LABELS);
    }

    public static Basemap createImageryWithLabelsVector() {
        return online(Type.IMAGERY_WITH_LABELS_VECTOR);
    }

    public static Basemap createLightGrayCanvas() {
        return online(Type.LIGHT_GRAY_CANVAS);
    }

    public static Basemap createLightGrayCanvasVector() {
        return online(Type.LIGHT_GRAY_CANVAS_VECTOR);
    }

    public static Basemap createNationalGeographic() {
        return online(Type.NATIONAL_GEOGRAPHIC);
    }

    public static Basemap createNavigationVector() {
        return online(Type.NAVIGATION_VECTOR);
    }

    public static Basemap createOceans() {
        return online(Type.OCEANS);
    }

    public static Basemap createOpenStreetMap() {
        return online(Type.OPEN_STREET_MAP);
    }

    public static Basemap createStreets() {
        return online(Type.STREETS);
    }

    public static Basemap createStreetsNightVector() {
        return online(Type.STREETS_NIGHT_VECTOR);
    }

    public static Basemap createStreetsVector() {
        return online(Type.STREETS_VECTOR);
    }

    public static Basemap createStreetsWithReliefVector() {
        return online(Type.STREETS_WITH_RELIEF_VECTOR);
    }

    public static Basemap createTerrainWithLabels() {
        return online(Type.TERRAIN_WITH_LABELS);
    }

    public static Basemap createTerrainWithLabelsVector() {
        return online(Type.TERRAIN_WITH_LABELS_VECTOR);
    }

    public static Basemap createTopographic() {
        return online(Type.TOPOGRAPHIC);
    }

    public static Basemap createTopographicVector() {
        return online(Type.TOPOGRAPHIC_VECTOR);
    }
}
