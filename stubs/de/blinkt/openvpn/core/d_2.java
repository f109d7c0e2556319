/*
 * Stand-in for the OpenVPN engine's service interface, which the screens get by binding
 * OpenVPNService with the action "de.blinkt.openvpn.START_SERVICE" and use to stop the tunnel.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface d_2 {
    /** Stops the running tunnel (replaceConnection: a new one follows at once). */
    void a(boolean replaceConnection) throws RemoteException;

    /** The binder OpenVPNService hands out. */
    abstract class a_2 extends Binder implements d_2 {
        /** The interface behind a binder of OpenVPNService, or null. */
        public static d_2 c(IBinder binder) {
            return binder instanceof d_2 ? (d_2) binder : null;
        }
    }
}
