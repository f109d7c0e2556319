/*
 * Stand-in for strongSwan's VPN profile: an IKEv2 connection (gateway, type, credentials, CA
 * alias, apps kept out of the tunnel), identified by a UUID.
 */
package org.strongswan.android.data;

import java.util.SortedSet;
import java.util.UUID;

/**
 * Only the fields the app sets are kept, and SelectedAppsHandling has only SELECTED_APPS_EXCLUDE;
 * strongSwan's profile also offers SELECTED_APPS_DISABLE and SELECTED_APPS_ONLY.
 */
public class VpnProfile {
    /** How the selected apps are treated. */
    public enum SelectedAppsHandling {
        /** The selected apps stay out of the tunnel. */
        SELECTED_APPS_EXCLUDE
    }

    private UUID uuid = UUID.randomUUID();
    private String name;
    private String gateway;
    private VpnType vpnType;
    private String username;
    private String password;
    private String certificateAlias;
    private SelectedAppsHandling selectedAppsHandling;
    private SortedSet<String> selectedApps;

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }

    public void setSelectedApps(SortedSet<String> selectedApps) {
        this.selectedApps = selectedApps;
    }
}
