/*
 * Callback that receives the reconciled notifications after each geofence intersection.
 */
package br.evvotec.gisagri.modules.geofence;

import java.util.List;

public interface INotificationReport {
    void onIntersectResult(List<GeofenceNotification> intersectionNotifications);
}
