// Stand-in for the ArcGIS Runtime SDK interface com.esri.arcgisruntime.io.JsonSerializable, written from the app's callers.
package com.esri.arcgisruntime.io;

import java.util.Map;

public interface JsonSerializable {

    String toJson();

    Map<String, Object> getUnknownJson();

    Map<String, Object> getUnsupportedJson();
}
