package br.evvotec.gisagri.models;

import br.evvotec.gisagri.utils.UnidadeMedidaUtils;

import com.esri.arcgisruntime.geometry.Unit;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson maps the JSON keys "PreferenceKey" and "PreferenceValue"; fromJson reads the same keys by
 * hand.
 */
public class UserPreference {
    private int id;
    @SerializedName("PreferenceKey")
    private String preferenceKey;
    @SerializedName("PreferenceValue")
    public List<String> preferenceValues = new ArrayList<>();

    /**
     * ATTRIBUTE GETTERS AND SETTERS
     */

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(String preferenceKey) {
        this.preferenceKey = preferenceKey;
    }

    public List<String> getPreferenceValues() {
        return preferenceValues;
    }

    /**
     * STATIC METHODS
     */

    public static UserPreference fromJson(JSONObject jsonObject) throws JSONException {
        // id is not read from JSON and stays 0.
        UserPreference userPreference = new UserPreference();
        // Both keys are required; a missing one makes getString or getJSONArray throw
        // JSONException.
        userPreference.setPreferenceKey(jsonObject.getString("PreferenceKey"));
        JSONArray jsonArrayPreference = jsonObject.getJSONArray("PreferenceValue");
        for (int i=0;i < jsonArrayPreference.length(); i++){
            // Appends to the live list returned by getPreferenceValues, keeping the JSON order.
            userPreference.getPreferenceValues().add(jsonArrayPreference.getString(i));
        }
        return userPreference;
    }

    public Unit getUnit(){
        // Uses only the first value as the unit abbreviation; an empty list throws
        // IndexOutOfBoundsException.
        return UnidadeMedidaUtils.getUnidadeMedidaByAbrev(preferenceValues.get(0)).getUnit();
    }

    public String getUnitAbrev(){
        // First value only, the same one getUnit resolves.
        return preferenceValues.get(0);
    }

}
