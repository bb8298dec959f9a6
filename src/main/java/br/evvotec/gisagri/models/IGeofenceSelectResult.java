/*
 * Callback through which a chooser hands back the selected GeofenceGeometry.
 */
package br.evvotec.gisagri.models;

public interface IGeofenceSelectResult {
    void onSelect(GeofenceGeometry selectedItem);
}
