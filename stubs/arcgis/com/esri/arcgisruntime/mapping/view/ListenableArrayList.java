// Part of the stand-in for the ArcGIS Runtime SDK: the mutable list behind its ListenableLists.
package com.esri.arcgisruntime.mapping.view;

import java.util.ArrayList;

final class ListenableArrayList<E> extends ArrayList<E> implements ListenableList<E> {
}
