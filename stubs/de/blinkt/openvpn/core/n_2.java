/*
 * Stand-in for the OpenVPN engine's profile manager. Written from the app's callers: profiles are
 * kept (in memory, for the life of the process) by name and UUID, the main screen finds the
 * imported profile by name (g(ctx).j(name)) and by UUID (c), records the last used one (u), and
 * marks the connected profile as disconnected before stopping the service (s).
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import e3.s_2;

import java.util.LinkedHashMap;
import java.util.Map;

public final class n_2 {
    private static final n_2 INSTANCE = new n_2();
    private static s_2 connected;

    private final Map<String, s_2> profiles = new LinkedHashMap<>();

    private n_2() {
    }

    public static n_2 g(Context context) {
        return INSTANCE;
    }

    /** Adds an imported profile; one of the same name is replaced. */
    public synchronized void addProfile(s_2 profile) {
        s_2 old = j(profile.getName());
        if (old != null) {
            profiles.remove(old.I());
        }
        profiles.put(profile.I(), profile);
    }

    /** The profile of that name, or null. */
    public synchronized s_2 j(String name) {
        for (s_2 profile : profiles.values()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    /** The profile of that UUID, or null. */
    public static s_2 c(Context context, String uuid) {
        synchronized (INSTANCE) {
            return INSTANCE.profiles.get(uuid);
        }
    }

    /** Moves the profile to the end of the list: the profiles are kept least recently used first. */
    public static void u(Context context, s_2 profile) {
        synchronized (INSTANCE) {
            INSTANCE.profiles.remove(profile.I());
            INSTANCE.profiles.put(profile.I(), profile);
        }
    }

    /** No profile is connected any more. */
    public static void s(Context context) {
        connected = null;
    }

    /** The profile the engine runs now (set by z_2.b). */
    public static void setConnected(s_2 profile) {
        connected = profile;
    }

    public static s_2 getConnected() {
        return connected;
    }
}
