// Stand-in for the ArcGIS Runtime SDK class FeatureTemplate, written from the app's callers.
package com.esri.arcgisruntime.data;

import java.util.Map;

/** A named set of default attributes that a new feature starts with. */
public final class FeatureTemplate {

    private final String name;
    private final Map<String, Object> prototypeAttributes;

    FeatureTemplate(String name, Map<String, Object> prototypeAttributes) {
        this.name = name;
        this.prototypeAttributes = prototypeAttributes;
    }

    public String getName() {
        return name;
    }

    /**
     * This getter is package-private in this stub, so only classes of this package read the
     * prototype attributes; the SDK's FeatureTemplate makes it public.
     */
    Map<String, Object> getPrototypeAttributes() {
        return prototypeAttributes;
    }
}
