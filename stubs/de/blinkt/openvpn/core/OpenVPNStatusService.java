/*
 * Stand-in for the OpenVPN engine's status service. Bound by the main screen when a profile asks
 * for the user's password: its e_2 interface hands the password to the profile (n_2).
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import e3.s_2;

public class OpenVPNStatusService extends Service {
    /** Password type of the user's password. */
    private static final int AUTH_PASSWORD = 3;

    private final e_2.a_2 binder = new e_2.a_2() {
        @Override
        public void j(String uuid, int type, String password) {
            s_2 profile = n_2.c(OpenVPNStatusService.this, uuid);
            if (profile != null && type == AUTH_PASSWORD) {
                profile.D = password;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
