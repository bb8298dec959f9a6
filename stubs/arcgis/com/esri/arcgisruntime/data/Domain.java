// Stand-in for the ArcGIS Runtime SDK class Domain, written from the app's callers.
package com.esri.arcgisruntime.data;

/** The values a field may take: a CodedValueDomain or a RangeDomain. */
public abstract class Domain {

    Domain() {
    }
}
