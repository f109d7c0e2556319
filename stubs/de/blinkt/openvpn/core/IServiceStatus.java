/*
 * Stand-in for the OpenVPN engine's status-service interface, which the main screen gets by binding
 * OpenVPNStatusService and uses to hand over a password the profile asked for.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IServiceStatus {
    /** Gives the profile of that UUID a password (type 3: the user's password). */
    void setCachedPassword(String uuid, int type, String password) throws RemoteException;

    /** The binder OpenVPNStatusService hands out. */
    abstract class Stub extends Binder implements IServiceStatus {
        /** The interface behind a binder of OpenVPNStatusService, or null. */
        public static IServiceStatus asInterface(IBinder binder) {
            // A binder from another process gives null here, where an AIDL stub would wrap it in a
            // proxy.
            return binder instanceof IServiceStatus ? (IServiceStatus) binder : null;
        }
    }
}
