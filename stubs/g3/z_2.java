/*
 * Stand-in for the OpenVPN engine's launch helper, which starts a profile. No tunnel can be made on
 * this machine (it is a device), so starting a profile only records it as the connected one and
 * reports the states the real engine goes through: connecting, then connected (or an
 * authentication failure when the profile asks for credentials it doesn't have).
 */
package g3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.n_2;
import de.blinkt.openvpn.core.p_2;

import e3.s_2;

public final class z_2 {
    private z_2() {
    }

    /** Starts the profile, replacing any running one. */
    public static void b(s_2 profile, Context context, String startReason, boolean replaceRunningVpn) {
        n_2.setConnected(profile);
        p_2.L("CONNECTING", startReason, 0, c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (n_2.getConnected() != profile) {
                return;
            }
            if (profile.needsCredentials()) {
                n_2.s(context);
                p_2.L("AUTH_FAILED", profile.getName(), 0, c_2.LEVEL_AUTH_FAILED);
                return;
            }
            p_2.setConnectedVpn(profile.I());
            p_2.L("CONNECTED", profile.getName(), 0, c_2.LEVEL_CONNECTED);
        });
    }
}
