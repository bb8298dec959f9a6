/*
 * Holds the outcome of an automatic update: when it happened, its local result and the server's
 * reported status, which reuses FireBaseData.Status. Setters return this so calls can be chained,
 * e.g. new AutoUpdateStatus().setData(now).setStatus(Status.SUCCESS).
 */
package br.evvotec.gisagri.DTO;

import java.util.Date;

public class AutoUpdateStatus {

    private Date data;
    private Status status;
    private FireBaseData.Status statusServer;

    public AutoUpdateStatus() {
        // Default constructor
    }

    public Status getStatus() {
        return status;
    }

    public AutoUpdateStatus setStatus(Status status) {
        this.status = status;
        return this;
    }

    public FireBaseData.Status getStatusServer() {
        return statusServer;
    }

    public AutoUpdateStatus setStatusServer(FireBaseData.Status statusServer) {
        this.statusServer = statusServer;
        return this;
    }

    public Date getData() {
        return data;
    }

    public AutoUpdateStatus setData(Date data) {
        this.data = data;
        return this;
    }

    public enum Status {
        SUCCESS("success"), ERROR("error");

        private String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Matches against the lower-case values ignoring case, so "SUCCESS" and "success" both
         * give SUCCESS; null or an unknown string gives null.
         */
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
}
