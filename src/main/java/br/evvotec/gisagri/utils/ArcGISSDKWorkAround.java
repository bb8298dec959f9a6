/*
 * Reads layer ids and names straight from a geodatabase file's GDB_ServiceItems table through
 * SQLite, parsing the ItemInfo JSON of each row that has a non-empty DatasetName.
 */
package br.evvotec.gisagri.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class ArcGISSDKWorkAround {
    /**
     * Returns a map from each layer's id to its name, where a repeated id keeps the last row's
     * name; any failure in opening, querying or parsing is logged and gives null instead of a
     * partial map.
     */
    public static HashMap<String, String> GetLayerNames(Context context, String dbPath) {
        SQLiteDatabase theDb = null;
        try {
            final HashMap<String, String> result = new HashMap<>();
            theDb = context.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            Cursor cTemp = theDb.rawQuery("SELECT ItemInfo FROM GDB_ServiceItems where DatasetName <> ''", null);

            while (cTemp.moveToNext()) {
                JSONObject layerJson = new JSONObject(cTemp.getString(0));
                result.put(layerJson.get("id").toString(), layerJson.get("name").toString());
            }

            cTemp.close();

            return result;
        } catch (Exception e) {
            Log.d("DataBaseManager", "DbValue: ", e);
            return null;
        } finally {
            // Runs on both the success and the failure path, so the database is closed either way.
            if (theDb != null) {
                theDb.close();
            }
        }
    }
}
