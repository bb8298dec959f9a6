/*
 * Database entity for one geofence notification: identifiers, texts, type, level, distance and
 * notified/dismissed flags. getTitle and getSpeech build display and spoken text from name,
 * description, level and message, using string resources from the application context. setDistance
 * also rewrites message, while the constructors set distance directly and leave message unset.
 * Equality and hashing use feature id, geofence code and level only.
 */
package br.evvotec.gisagri.modules.geofence;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.models.IDatabaseEntity;
import br.evvotec.gisagri.utils.GISagriApplication;

public class GeofenceNotification implements IDatabaseEntity, Cloneable {
    private int id;
    private int cdGeofence;
    private String name;
    private String description;
    private String message;
    private String icon;
    // 1 - Restrição, 2 - Aviso, 3 - Informação
    private int type;
    private int level;
    /**
     * Used by GeofenceComparator to rank notifications of the same type and level, smaller first.
     */
    private int distance;
    /**
     * False from the default constructor, true from both type/level constructors.
     */
    private boolean notified;
    private boolean dismissed;
    private int idFeature;

    public GeofenceNotification() {
        this.notified = false;
        this.dismissed = false;
    }

    /**
     * Derives distance from level, e.g. level 2 gives 20; message is not set here.
     */
    public GeofenceNotification(int type, int level) {
        this.type = type;
        this.level = level;
        this.distance = level * 10;
        this.notified = true;
        this.dismissed = false;
    }

    public GeofenceNotification(int type, int level, int distance) {
        this.type = type;
        this.level = level;
        this.distance = distance;
        this.notified = true;
        this.dismissed = false;
    }

    /**
     * Example: name "A" with description "B" gives "A B"; a null or empty description gives "A".
     * At level 0 that text is then formatted into the geofence_inside_notification resource.
     */
    public String getTitle() {
        String title;
        if (description != null && !description.isEmpty())
            title = name + " " + description;
        else
            title = name;

        if (level == 0)
            title = String.format(GISagriApplication.getAppContext().getString(R.string.geofence_inside_notification), title);

        return title;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCdGeofence() {
        return cdGeofence;
    }

    public void setCdGeofence(int cdGeofence) {
        this.cdGeofence = cdGeofence;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
        // A distance of 0 or less clears message to an empty string; e.g. 25 is formatted as "25"
        // into the geofence_distance resource.
        this.message = distance > 0 ? String.format(GISagriApplication.getAppContext().getString(R.string.geofence_distance), String.valueOf(distance)) : "";
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public int getIdFeature() {
        return idFeature;
    }

    public void setIdFeature(int idFeature) {
        this.idFeature = idFeature;
    }

    /**
     * Level 0 speaks the title alone; other levels append a space and the message, e.g. the
     * formatted distance after setDistance(25).
     */
    public String getSpeech() {
        return level == 0 ? getTitle() : getTitle() + " " + getMessage();
    }


    /**
     * Type, distance, texts and flags are ignored, so a type 1 and a type 2 notification for the
     * same feature, geofence and level are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GeofenceNotification))
            return false;
        GeofenceNotification notification = (GeofenceNotification) obj;
        return this.getIdFeature() == notification.getIdFeature()
                && this.getCdGeofence() == notification.getCdGeofence()
                && this.getLevel() == notification.getLevel();
    }

    /**
     * Combines the same three fields as equals, so equal objects hash alike; e.g. feature 1,
     * geofence 2, level 0 gives (1*31+2)*31+0 = 1023.
     */
    @Override
    public int hashCode() {
        int result = getIdFeature();
        result = 31 * result + getCdGeofence();
        result = 31 * result + getLevel();
        return result;
    }
}
