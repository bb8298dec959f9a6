// Stand-in for the ArcGIS Runtime SDK class DrawStatusChangedEvent, written from the app's callers.
package com.esri.arcgisruntime.mapping.view;

public class DrawStatusChangedEvent {

    private final DrawStatus drawStatus;

    DrawStatusChangedEvent(DrawStatus drawStatus) {
        this.drawStatus = drawStatus;
    }

    public DrawStatus getDrawStatus() {
        return drawStatus;
    }
}
