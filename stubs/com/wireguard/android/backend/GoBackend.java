/*
 * Stand-in for the WireGuard Go backend (a device: no tunnel can come up on this machine). The
 * library's own config classes are used for real; this class only records the requested state,
 * reports it to the tunnel and to the registered state listener, and keeps the profile name.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

public final class GoBackend {
    private static StateListener listener;
    private static String profileName = "";

    public GoBackend(Context context) {
    }

    /** State listener of the main screen. */
    public interface StateListener {
        void updateState(String state, String logmessage, String extra, ConnectionStatus level);
    }

    /** Connection levels reported to the state listener. */
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    /** Registers the state listener. */
    public static void setStateListener(StateListener stateListener) {
        listener = stateListener;
    }

    /** Sets the name of the profile being brought up. */
    public static void setProfileName(String name) {
        profileName = name;
    }

    /**
     * The library's GoBackend brings the interface up or down through its VPN service and Go code;
     * this only throws on UP without config, reports the state, and returns it.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (state == Tunnel.State.UP && config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
        tunnel.onStateChange(state);
        StateListener l = listener;
        if (l != null) {
            boolean up = state == Tunnel.State.UP;
            l.updateState(up ? "CONNECTED" : "NOPROCESS", profileName, "", up ? ConnectionStatus.LEVEL_CONNECTED : ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return state;
    }
}
