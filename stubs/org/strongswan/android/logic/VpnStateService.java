/*
 * Stand-in for strongSwan's VPN state service. No IKEv2 tunnel can be made on this machine (it is a
 * device): starting a profile (from VpnProfileControlActivity) checks it, then goes to CONNECTING
 * and CONNECTED, or to an error state when the profile has no gateway or no credentials; disconnect()
 * goes back to DISABLED. Each change is told to the registered listeners on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    /**
     * Fewer error states than strongSwan's, which also reports, for example, PEER_AUTH_FAILED,
     * UNREACHABLE and GENERIC_ERROR.
     */
    public enum ErrorState {
        NO_ERROR, LOOKUP_FAILED, AUTH_FAILED
    }

    /** Told of every change of state. */
    public interface VpnStateListener {
        void stateChanged();
    }

    /** The binder a bound client gets; it leads to the service itself. */
    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile VpnProfile profile;
    private volatile long connectionID;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    /** Counts the connections started, so a client can tell a new one from the last. */
    public long getConnectionID() {
        return connectionID;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /** The string id describing the error state. */
    public int getErrorText() {
        String name = errorState == ErrorState.LOOKUP_FAILED ? "error_lookup_failed" : "error_auth_failed";
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    /** Starts a profile: CONNECTING, then CONNECTED or an error state. */
    public void connect(VpnProfile newProfile) {
        // No tunnel is made: the outcome comes only from the checks posted below, whereas
        // strongSwan's service hands the profile to its charon VPN service and reports what that
        // service does.
        profile = newProfile;
        connectionID++;
        long id = connectionID;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        handler.post(() -> {
            if (connectionID != id || state != State.CONNECTING) {
                return;
            }
            if (newProfile.getGateway() == null || newProfile.getGateway().isEmpty()) {
                setState(State.DISABLED, ErrorState.LOOKUP_FAILED);
            } else if (newProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)
                    && (isEmpty(newProfile.getUsername()) || isEmpty(newProfile.getPassword()))) {
                setState(State.DISABLED, ErrorState.AUTH_FAILED);
            } else {
                setState(State.CONNECTED, ErrorState.NO_ERROR);
            }
        });
    }

    public void disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    private void setState(State newState, ErrorState newErrorState) {
        state = newState;
        errorState = newErrorState;
        handler.post(() -> {
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
