// Stand-in for the ArcGIS Runtime SDK class MarkerSymbol, written from the app's callers.
package com.esri.arcgisruntime.symbology;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MarkerSymbol extends Symbol {

    float leaderOffsetY;

    MarkerSymbol() {
    }

    public void setLeaderOffsetY(float offsetY) {
        leaderOffsetY = offsetY;
    }

    JSONObject putLeader(JSONObject o) throws JSONException {
        return o.put("leaderOffsetY", leaderOffsetY);
    }

    <T extends MarkerSymbol> T readLeader(JSONObject o) {
        leaderOffsetY = (float) o.optDouble("leaderOffsetY", 0);
        @SuppressWarnings("unchecked") T self = (T) this;
        return self;
    }
}
