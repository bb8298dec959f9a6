// Stand-in for the ArcGIS Runtime SDK interface ListenableList, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

import java.util.List;

public interface ListenableList<E> extends List<E> {
}
