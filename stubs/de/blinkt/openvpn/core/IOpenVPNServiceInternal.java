/*
 * Stand-in for the OpenVPN engine's service interface, which the screens get by binding
 * OpenVPNService with the action "de.blinkt.openvpn.START_SERVICE" and use to stop the tunnel.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    /** Stops the running tunnel (replaceConnection: a new one follows at once). */
    void stopVPN(boolean replaceConnection) throws RemoteException;

    /** The binder OpenVPNService hands out. */
    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        /** The interface behind a binder of OpenVPNService, or null. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            // A binder from another process gives null here, where an AIDL stub would wrap it in a
            // proxy.
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
