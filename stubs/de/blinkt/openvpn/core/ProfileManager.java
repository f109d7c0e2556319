/*
 * Stand-in for the OpenVPN engine's profile manager. Written from the app's callers: profiles are
 * kept (in memory, for the life of the process) by name and UUID, the main screen finds the
 * imported profile by name (getInstance(ctx).getProfileByName(name)) and by UUID (get), records the
 * last used one (updateLRU), and marks the connected profile as disconnected before stopping the
 * service (setConnectedVpnProfileDisconnected).
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ProfileManager {
    private static final ProfileManager INSTANCE = new ProfileManager();
    private static VpnProfile connected;

    /**
     * Profiles live only in this map and vanish with the process, and getInstance ignores its
     * context; the engine's ProfileManager saves profiles in the app's storage, so they survive a
     * restart.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {
    }

    public static ProfileManager getInstance(Context context) {
        return INSTANCE;
    }

    /** Adds an imported profile; one of the same name is replaced. */
    public synchronized void addProfile(VpnProfile profile) {
        VpnProfile old = getProfileByName(profile.getName());
        if (old != null) {
            profiles.remove(old.getUUIDString());
        }
        profiles.put(profile.getUUIDString(), profile);
    }

    /** The profile of that name, or null. */
    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** The profile of that UUID, or null. */
    public static VpnProfile get(Context context, String uuid) {
        synchronized (INSTANCE) {
            return INSTANCE.profiles.get(uuid);
        }
    }

    /** Moves the profile to the end of the list: the profiles are kept least recently used first. */
    public static void updateLRU(Context context, VpnProfile profile) {
        synchronized (INSTANCE) {
            INSTANCE.profiles.remove(profile.getUUIDString());
            INSTANCE.profiles.put(profile.getUUIDString(), profile);
        }
    }

    /** No profile is connected any more. */
    public static void setConnectedVpnProfileDisconnected(Context context) {
        connected = null;
    }

    /** The profile the engine runs now (set by VPNLaunchHelper.startOpenVpn). */
    public static void setConnected(VpnProfile profile) {
        connected = profile;
    }

    public static VpnProfile getConnected() {
        return connected;
    }
}
