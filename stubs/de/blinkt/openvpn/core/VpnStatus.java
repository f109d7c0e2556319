/*
 * Stand-in for the OpenVPN engine's status hub. Written from the app's callers: screens register
 * state listeners and byte-count listeners, the engine reports each state change to the state
 * listeners (updateStateString), isVPNActive() tells whether a tunnel is up or coming up, and
 * errors are logged. No tunnel is made on this machine, so no byte counts are ever reported.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VpnStatus {
    private static final String TAG = "OpenVPN";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<Object> log = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    /** Receives every state change of the engine. */
    public interface StateListener {
        void updateState(String state, String logMessage, int resId, ConnectionStatus level, Intent intent);

        /** The UUID of the profile that connected. */
        void setConnectedVPN(String uuid);
    }

    /** Receives the traffic counters of the tunnel. */
    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /** Adds a state listener and tells it the current state. */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel, null);
    }

    /**
     * No byte counts are ever sent to these listeners, since no tunnel runs; the engine reports
     * traffic to them from the running connection.
     */
    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** A new state of the engine, told to every state listener. */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        Log.i(TAG, state + " " + message);
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resId, level, null);
        }
    }

    /** Tells the state listeners which profile connected. */
    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    /** True while a tunnel is up or being brought up. */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static synchronized void clearLog() {
        log.clear();
    }

    public static synchronized void logError(int resId) {
        log.add(resId);
        Log.e(TAG, "error " + resId);
    }

    public static synchronized void logException(Throwable e) {
        log.add(e);
        Log.e(TAG, "exception", e);
    }

    public static synchronized void logException(String context, Throwable e) {
        log.add(context + ": " + e);
        Log.e(TAG, context, e);
    }
}
