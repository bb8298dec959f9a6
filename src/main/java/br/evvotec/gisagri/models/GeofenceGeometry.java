/*
 * Pairs a Geofence with a description text.
 */
package br.evvotec.gisagri.models;

import java.io.Serializable;

/**
 * A fence picked on the map (or named by a notification) with the description of the feature.
 * It travels in MapActivity's intent, so it is Serializable.
 */
public class GeofenceGeometry implements Serializable {

    /**
     * Held by reference; the setter does not copy it.
     */
    private Geofence geofence;
    private String description;

    public Geofence getGeofence() {
        return geofence;
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
