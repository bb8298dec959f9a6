/*
 * Mutable holder for one fence row: its numeric key, id, type, name, icon, a layer name and one
 * field of that layer, plus a display flag. Every field has a getter and a setter, and only
 * visible starts at a value other than the default.
 */
package br.evvotec.gisagri.models;

/**
 * A virtual fence, stored in the GEOFENCE table. visible is not stored: every fence starts shown
 * on the map until the user hides it in the geofence menu.
 */
public class Geofence implements IDatabaseEntity {

    /**
     * 0 until set.
     */
    private int cdGeofence;
    private String id;
    private int type;
    private String name;
    private String icon;
    private String layer;
    /**
     * Name of a field of the layer in layer.
     */
    private String layerDescriptionField;
    /**
     * Starts true on every new object, so a fence that is read again from the table is shown
     * again.
     */
    private boolean visible = true;

    public int getCdGeofence() {
        return cdGeofence;
    }

    public void setCdGeofence(int cdGeofence) {
        this.cdGeofence = cdGeofence;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getLayerDescriptionField() {
        return layerDescriptionField;
    }

    public void setLayerDescriptionField(String layerDescriptionField) {
        this.layerDescriptionField = layerDescriptionField;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
