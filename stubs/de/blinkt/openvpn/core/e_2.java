/*
 * Stand-in for the OpenVPN engine's status-service interface, which the main screen gets by binding
 * OpenVPNStatusService and uses to hand over a password the profile asked for.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface e_2 {
    /** Gives the profile of that UUID a password (type 3: the user's password). */
    void j(String uuid, int type, String password) throws RemoteException;

    /** The binder OpenVPNStatusService hands out. */
    abstract class a_2 extends Binder implements e_2 {
        /** The interface behind a binder of OpenVPNStatusService, or null. */
        public static e_2 c(IBinder binder) {
            return binder instanceof e_2 ? (e_2) binder : null;
        }
    }
}
