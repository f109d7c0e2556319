/*
 * Gson reads the panel's getClientConfig answer into this class by field name. A response made
 * with new has success false and data null, which VpnViewModel uses as its failure value.
 */
package com.valtavo.intothedarknew.wireguard.model;

/** The panel's WireGuard client config for one server. */
public class ClientConfigResponse {
    private boolean success;
    private Data data;

    public boolean getSuccess() {
        return success;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String client_config;

        public String getClient_config() {
            return client_config;
        }
    }
}
