/*
 * Reconciles the features hit by one GPS fix with the stored notification table on a background
 * thread and reports the outcome on the main thread. doInBackground turns each feature into a
 * GeofenceNotification through its geofence record. It keeps stored ones and inserts new ones,
 * which inherit notified and dismissed from a record returned by getLessLevel. It also deletes
 * stored ones no longer hit and prunes higher-level duplicates. It then re-reads the table and
 * returns not-dismissed notifications in foreground mode or not-notified ones otherwise, and
 * onPostExecute passes any non-null result to the report.
 */
package br.evvotec.gisagri.modules.geofence;

import android.os.AsyncTask;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Geofence;
import br.evvotec.gisagri.utils.ExceptionManager;

import com.esri.arcgisruntime.data.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProcessGeofencesTask extends AsyncTask<Void,Void, List<GeofenceNotification>> {

    private  INotificationReport notificationReport;
    private List<Feature> intersectedFeatures;
    private boolean isForeground;

    ProcessGeofencesTask(INotificationReport notificationReport, List<Feature> intersectedFeatures, boolean isForeground) {
        this.intersectedFeatures = intersectedFeatures;
        this.isForeground = isForeground;
        this.notificationReport = notificationReport;
    }

    @Override
    protected List<GeofenceNotification> doInBackground(Void... voids) {

        // Without a receiver nothing is processed, and the null result makes onPostExecute skip
        // the callback.
        if (notificationReport==null) {
            return null;
        }

        // An empty intersection deletes every stored notification and returns an empty list.
        if (intersectedFeatures.size()==0) {
            List<GeofenceNotification> staleNotifications = Database.TABLE_GEOFENCE_NOTIFICATION.listAll();
            try {
                // The table is opened once for the whole batch and closed in finally, even when a
                // delete fails.
                Database.TABLE_GEOFENCE_NOTIFICATION.open();
                for (GeofenceNotification staleNotification : staleNotifications) {
                    Database.TABLE_GEOFENCE_NOTIFICATION.delete(staleNotification, false);
                }
            } catch (Exception e) {
                ExceptionManager.writeLog(this.getClass().getName(), "doInBackground", e);
            } finally {
                Database.TABLE_GEOFENCE_NOTIFICATION.close();
            }
            return new ArrayList<>();
        }

        List<GeofenceNotification> currentNotifications = new ArrayList<>();

        // Snapshot of the stored rows taken before any insert; the stale check and the pruning
        // both work from this snapshot.
        List<GeofenceNotification> notificationsFromBase = Database.TABLE_GEOFENCE_NOTIFICATION.listAll();

        try {
            Database.TABLE_GEOFENCE_NOTIFICATION.open();
            //Converte os features encontrados para notificações
            for (Feature feature : intersectedFeatures) {
                GeofenceNotification notification = getNotificationFromFeature(feature);
                if (notification == null) {
                    continue;
                }

                //Se a determinda notificação estiver na base, é adicionada na lista atual
                if (notificationsFromBase.contains(notification)) {
                    // Not re-inserted; because the result is re-read from the table, the caller
                    // sees the stored notified and dismissed flags.
                    currentNotifications.add(notification);
                } else {
                    //Se já existe na base uma notificação de nível menor para o mesmo poligono,
                    //o notified e o dismissed dela são copiados para a atual, que é guardada na base
                    final GeofenceNotification geofenceNotificationWithHighLevel = Database.TABLE_GEOFENCE_NOTIFICATION.getLessLevel(notification);
                    if (geofenceNotificationWithHighLevel != null) {
                        notification.setNotified(geofenceNotificationWithHighLevel.isNotified());
                        notification.setDismissed(geofenceNotificationWithHighLevel.isDismissed());
                        currentNotifications.add(notification);
                        Database.TABLE_GEOFENCE_NOTIFICATION.insert(notification, false);
                    }
                    //Se o poligono é novo, é guardado na base como está
                    else {
                        // A brand-new notification is stored with the flags that
                        // GeofenceNotification starts with.
                        currentNotifications.add(notification);
                        Database.TABLE_GEOFENCE_NOTIFICATION.insert(notification, false);
                    }
                }
            }

            //Deleta do banco as notificações presentes, mas que não estão mais no intersect
            for (GeofenceNotification notificationFromBase : notificationsFromBase) {
                // A stored row not matched by any current notification belongs to a buffer the fix
                // has left.
                if (!currentNotifications.contains(notificationFromBase)) {
                    Database.TABLE_GEOFENCE_NOTIFICATION.delete(notificationFromBase, false);
                }
            }

            //Adicionar as atuais na lista de notificações
            notificationsFromBase.addAll(currentNotifications);

            //Remove as notificações de um mesmo feature e geofence que tenham nível maior que outra
            for (int i = 0; i < notificationsFromBase.size(); i++) {
                GeofenceNotification current = notificationsFromBase.get(i);

                for (int j = 0; j < notificationsFromBase.size(); j++) {
                    GeofenceNotification nested = notificationsFromBase.get(j);

                    if (nested.getIdFeature()==current.getIdFeature() && nested.getCdGeofence() == current.getCdGeofence()
                            && nested.getLevel() < current.getLevel()) {
                        Database.TABLE_GEOFENCE_NOTIFICATION.delete(current, false);
                        break;
                    }
                }
            }
        }catch (Exception e){
            // Any failure, including attribute parsing, is logged and ends the remaining steps of
            // this pass; the table is still closed and the result still read.
            ExceptionManager.writeLog(this.getClass().getName(),"doInBackground", e );
        }
        finally {
            Database.TABLE_GEOFENCE_NOTIFICATION.close();
        }
        // Read after the table is closed, so it reflects every insert and delete made above.
        return isForeground? Database.TABLE_GEOFENCE_NOTIFICATION.getNotDismissed() : Database.TABLE_GEOFENCE_NOTIFICATION.getNotNotified();
    }


    @Override
    protected void onPostExecute(List<GeofenceNotification> geofenceNotifications) {
        super.onPostExecute(geofenceNotifications);

        if(geofenceNotifications !=null) {
            notificationReport.onIntersectResult(geofenceNotifications);
        }
    }

    /**
     * Returns null when no geofence row matches GEOFENCE_ID, which makes doInBackground skip the
     * feature. ID_FEATURE, LEVEL and BUFFER go through Integer.valueOf, so a missing value arrives
     * as an empty string and throws NumberFormatException, caught in doInBackground.
     */
    private GeofenceNotification getNotificationFromFeature(Feature feature) {
        GeofenceNotification notification = new GeofenceNotification();
        Map<String, Object> attributes = feature.getAttributes();

        Geofence geofence = Database.TABLE_GEOFENCE
                .getFirst(Database.TABLE_GEOFENCE.COLUMN_ID + "=?", new String[]{getAttribute(attributes, "GEOFENCE_ID")});

        if (geofence == null) {
            return null;
        }

        notification.setIdFeature(Integer.valueOf(getAttribute(attributes, "ID_FEATURE")));
        notification.setCdGeofence(geofence.getCdGeofence());
        notification.setName(geofence.getName());
        notification.setDescription(getAttribute(attributes, "DESCRIPTION"));
        notification.setIcon(geofence.getIcon());
        notification.setLevel(Integer.valueOf(getAttribute(attributes, "LEVEL")));
        notification.setType(geofence.getType());
        notification.setDistance(Integer.valueOf(getAttribute(attributes, "BUFFER")));

        return notification;
    }

    /**
     * Returns the attribute's toString value, or an empty string when the key is absent or mapped
     * to null.
     */
    private String getAttribute(Map<String, Object> attributes, String attributeName) {

        if (attributes.containsKey(attributeName) && attributes.get(attributeName) != null) {
            return attributes.get(attributeName).toString();
        } else {
            return "";
        }
    }
}
