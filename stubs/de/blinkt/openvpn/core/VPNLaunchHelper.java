/*
 * Stand-in for the OpenVPN engine's launch helper, which starts a profile. No tunnel can be made on
 * this machine (it is a device), so starting a profile only records it as the connected one and
 * reports the states the real engine goes through: connecting, then connected (or an
 * authentication failure when the profile asks for credentials it doesn't have).
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

public final class VPNLaunchHelper {
    private VPNLaunchHelper() {
    }

    /** Starts the profile, replacing any running one. */
    public static void startOpenVpn(VpnProfile profile, Context context, String startReason, boolean replaceRunningVpn) {
        // Unlike the engine, which starts OpenVPNService to run the profile, no service starts
        // here: the states are only reported, and the connected or auth-failed outcome follows on
        // the main thread.
        ProfileManager.setConnected(profile);
        VpnStatus.updateStateString("CONNECTING", startReason, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ProfileManager.getConnected() != profile) {
                return;
            }
            if (profile.needsCredentials()) {
                ProfileManager.setConnectedVpnProfileDisconnected(context);
                VpnStatus.updateStateString("AUTH_FAILED", profile.getName(), 0, ConnectionStatus.LEVEL_AUTH_FAILED);
                return;
            }
            VpnStatus.setConnectedVPN(profile.getUUIDString());
            VpnStatus.updateStateString("CONNECTED", profile.getName(), 0, ConnectionStatus.LEVEL_CONNECTED);
        });
    }
}
