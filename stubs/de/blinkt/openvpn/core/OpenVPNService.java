/*
 * Stand-in for the OpenVPN engine's service. No tunnel is made on this machine (it is a device):
 * bound with the action "de.blinkt.openvpn.START_SERVICE" it hands out the IOpenVPNServiceInternal
 * interface, whose stopVPN(..) stops the connected profile and reports "not connected" to the
 * status listeners.
 * humanReadableByteCount formats a byte count for the status line.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;


import java.util.Locale;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            ProfileManager.setConnectedVpnProfileDisconnected(OpenVPNService.this);
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Other actions get null here; the engine's service also runs as the VpnService itself.
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    /** A byte count (or a rate, when speed is true) in B, kB, MB, GB or TB. */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        // The res argument is ignored here, and speed only appends "/s"; the engine's version
        // counts bits in steps of 1000 when speed is true.
        String[] units = {"B", "kB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = unit == 0 ? bytes + " " + units[0] : String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
        return speed ? text + "/s" : text;
    }
}
