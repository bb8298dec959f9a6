// Stand-in for the ArcGIS Runtime SDK class ArcGISFeatureTable, written from the app's callers.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo;

import java.util.List;

/** A feature table with a service's schema: subtypes, templates, attachments and the layer's id. */
public abstract class ArcGISFeatureTable extends FeatureTable {

    ArcGISFeatureTable() {
    }

    public abstract List<FeatureType> getFeatureTypes();

    public abstract List<FeatureTemplate> getFeatureTemplates();

    public abstract ArcGISFeatureLayerInfo getLayerInfo();

    public abstract String getTypeIdField();

    /** A new feature (not yet added) with every field, the template's attributes set over them. */
    public abstract Feature createFeature(FeatureTemplate template);

    public abstract boolean hasAttachments();

    public abstract long getServiceLayerId();
}
