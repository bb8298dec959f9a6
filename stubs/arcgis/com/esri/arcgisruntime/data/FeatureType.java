// Stand-in for the ArcGIS Runtime SDK class FeatureType, written from the app's callers.
package com.esri.arcgisruntime.data;

import java.util.List;

/** A subtype of a table's features (a value of its type id field), with its templates. */
public final class FeatureType {

    private final Object id;
    private final String name;
    private final List<FeatureTemplate> templates;

    FeatureType(Object id, String name, List<FeatureTemplate> templates) {
        this.id = id;
        this.name = name;
        this.templates = templates;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FeatureTemplate> getTemplates() {
        return templates;
    }
}
