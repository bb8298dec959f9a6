/*
 * Carries an incoming message's type and status as raw strings and exposes them as enums. parse
 * turns a string map into JSON and lets Gson fill the two private fields by their names, so only
 * the "type" and "status" keys matter. The getters then map those strings ignoring case, and
 * return null for unknown or missing values.
 */
package br.evvotec.gisagri.DTO;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public class FireBaseData implements Serializable {

    private String type;
    private String status;

    public FireBaseData() {
        // Default constructor
    }

    public Type getType() {
        return Type.fromString(type);
    }

    /**
     * Stores the enum's lower-case value. A null argument throws NullPointerException at toString,
     * and setStatus does the same.
     */
    public FireBaseData setType(Type type) {
        this.type = type.toString();
        return this;
    }

    public Status getStatus() {
        return Status.fromString(status);
    }

    public FireBaseData setStatus(Status status) {
        this.status = status.toString();
        return this;
    }

    public enum Status {
        OK("ok"), ERRO("erro");

        private String value;

        Status(String value) {
            this.value = value;
        }

        public static Status fromString(String value) {
            for (Status type : Status.values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public enum Type {
        AUTO_SYNC("auto_sync");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public static Type fromString(String value) {
            for (Type type : Type.values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Example: {"type": "AUTO_SYNC", "status": "OK"} gives getType() AUTO_SYNC and getStatus() OK,
     * since matching ignores case.
     */
    public static FireBaseData parse(Map<String, String> data) {
        JSONObject jsonObject = new JSONObject(data);
        return new GsonBuilder().create().fromJson(jsonObject.toString(), FireBaseData.class);
    }


}
