/*
 * A Gson target for the panel's connection answer. Fields stay null when the JSON lacks them, so
 * unboxing needs a null check first.
 */
package com.valtavo.intothedarknew.model.callbacks;

import com.google.gson.annotations.SerializedName;

/** The panel's online and maximum connections of a service. */
public class GetMaxConnectionCallback {
    private Boolean success;
    private Connection connection;

    public Boolean getSuccess() {
        return success;
    }

    public Connection getConnection() {
        return connection;
    }

    public static class Connection {
        /**
         * Read from the key max_connections; onlineusers matches its key by the field name.
         */
        @SerializedName("max_connections")
        private Integer maxConnections;
        private Integer onlineusers;

        public Integer getMaxConnections() {
            return maxConnections;
        }

        public Integer getOnlineusers() {
            return onlineusers;
        }
    }
}
