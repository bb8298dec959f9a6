/*
 * Contract for a sync-center item that reports a kind (File or Json), a name and a path, and that
 * refreshes itself from a JSONObject passed to update.
 */
package br.evvotec.gisagri.models.SyncCenter;

import org.json.JSONObject;

public interface SynchronizableItem {

    enum Type{
        File,
        Json
    }

    void update(JSONObject objects);
    Type getType();
    String getName();
    String getPath();
}
