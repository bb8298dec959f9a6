// Stand-in for the ArcGIS Runtime SDK class CodedValueDomain, written from the app's callers.
package com.esri.arcgisruntime.data;

import java.util.List;

public final class CodedValueDomain extends Domain {

    private final List<CodedValue> codedValues;

    CodedValueDomain(List<CodedValue> codedValues) {
        this.codedValues = codedValues;
    }

    public List<CodedValue> getCodedValues() {
        return codedValues;
    }
}
