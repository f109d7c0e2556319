/*
 * Stand-in for strongSwan's profile store. Profiles are kept in memory for the life of the process
 * (the app makes this source without a Context), shared by every instance; the main screen finds a
 * stored profile by gateway and credentials, and VpnProfileControlActivity by UUID.
 */
package org.strongswan.android.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class VpnProfileSqlDataSource {
    /**
     * Profiles live in memory only, shared statically across instances; strongSwan's data source
     * keeps them in an SQLite database that open() and close() manage, so they survive a restart.
     */
    private static final List<VpnProfile> profiles = new ArrayList<>();

    /** Nothing to open: the profiles live in memory. */
    public void open() {
    }

    /** Nothing to close: the profiles live in memory. */
    public void close() {
    }

    public void insertProfile(VpnProfile profile) {
        synchronized (profiles) {
            profiles.add(profile);
        }
    }

    /** Stores the changes of a profile, found by its UUID; false when it isn't stored. */
    public boolean updateVpnProfile(VpnProfile profile) {
        synchronized (profiles) {
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).getUUID().equals(profile.getUUID())) {
                    profiles.set(i, profile);
                    return true;
                }
            }
            return false;
        }
    }

    /** True when a profile for this gateway and these credentials is stored. */
    public boolean checkProfile(String gateway, String username, String password) {
        return getProfileID(gateway, username, password) != null;
    }

    /** The stored profile for this gateway and these credentials, or null. */
    public VpnProfile getProfileID(String gateway, String username, String password) {
        synchronized (profiles) {
            for (VpnProfile profile : profiles) {
                if (Objects.equals(profile.getGateway(), gateway) && Objects.equals(profile.getUsername(), username)
                        && Objects.equals(profile.getPassword(), password)) {
                    return profile;
                }
            }
            return null;
        }
    }

    /** The stored profile of that UUID, or null. */
    public VpnProfile getVpnProfile(UUID uuid) {
        synchronized (profiles) {
            for (VpnProfile profile : profiles) {
                if (profile.getUUID().equals(uuid)) {
                    return profile;
                }
            }
            return null;
        }
    }
}
