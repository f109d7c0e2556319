/*
 * Stand-in for the OpenVPN engine's status service. Bound by the main screen when a profile asks
 * for the user's password: its IServiceStatus interface hands the password to the profile.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNStatusService extends Service {
    /** Password type of the user's password. */
    private static final int AUTH_PASSWORD = 3;

    private final IServiceStatus.Stub binder = new IServiceStatus.Stub() {
        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            VpnProfile profile = ProfileManager.get(OpenVPNStatusService.this, uuid);
            // Other password types are ignored here, while the engine also caches a private key's
            // password.
            if (profile != null && type == AUTH_PASSWORD) {
                profile.mPassword = password;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
