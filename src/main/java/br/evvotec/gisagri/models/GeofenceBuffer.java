/*
 * Database entity of three ints: its own code, the code of the geofence it is tied to, and a
 * buffer value. It is Serializable through IDatabaseEntity.
 */
package br.evvotec.gisagri.models;

public class GeofenceBuffer implements IDatabaseEntity {
    private int cdGeofenceBuffer;
    private int cdGeofence;
    private int value;

    public int getCdGeofenceBuffer() {
        return cdGeofenceBuffer;
    }

    public void setCdGeofenceBuffer(int cdGeofenceBuffer) {
        this.cdGeofenceBuffer = cdGeofenceBuffer;
    }

    public int getCdGeofence() {
        return cdGeofence;
    }

    public void setCdGeofence(int cdGeofence) {
        this.cdGeofence = cdGeofence;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
