/*
 * Stand-in for the OpenVPN engine's connection levels (the level a status report carries). Written
 * from the app's callers: the main screen, Settings and the protocol screen receive it in
 * VpnStatus.StateListener.updateState(..), and the main screen maps the WireGuard backend's
 * levels onto it.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
}
