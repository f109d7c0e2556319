/*
 * Stand-in for the OpenVPN engine's status hub. Written from the app's callers: screens register
 * state listeners (e_2) and byte-count listeners (b_2), the engine reports each state change to the
 * state listeners (L), m() tells whether a tunnel is up or coming up, and errors are logged.
 * No tunnel is made on this machine, so no byte counts are ever reported.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.util.Log;

import g3.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class p_2 {
    private static final String TAG = "OpenVPN";
    private static final List<e_2> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<b_2> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<Object> log = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    private static c_2 lastLevel = c_2.LEVEL_NOTCONNECTED;

    private p_2() {
    }

    /** Receives every state change of the engine. */
    public interface e_2 {
        void w(String state, String logMessage, int resId, c_2 level, Intent intent);

        /** The UUID of the profile that connected. */
        void F(String uuid);
    }

    /** Receives the traffic counters of the tunnel. */
    public interface b_2 {
        void c(long in, long out, long diffIn, long diffOut);
    }

    /** Adds a state listener and tells it the current state. */
    public static void d(e_2 listener) {
        stateListeners.add(listener);
        listener.w(lastState, lastMessage, lastResId, lastLevel, null);
    }

    public static void a(b_2 listener) {
        byteCountListeners.add(listener);
    }

    public static void G(e_2 listener) {
        stateListeners.remove(listener);
    }

    public static void E(b_2 listener) {
        byteCountListeners.remove(listener);
    }

    /** A new state of the engine, told to every state listener. */
    public static void L(String state, String message, int resId, c_2 level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        Log.i(TAG, state + " " + message);
        for (e_2 listener : stateListeners) {
            listener.w(state, message, resId, level, null);
        }
    }

    /** Tells the state listeners which profile connected. */
    public static void setConnectedVpn(String uuid) {
        for (e_2 listener : stateListeners) {
            listener.F(uuid);
        }
    }

    /** True while a tunnel is up or being brought up. */
    public static boolean m() {
        return lastLevel != c_2.LEVEL_NOTCONNECTED && lastLevel != c_2.LEVEL_AUTH_FAILED;
    }

    public static synchronized void e() {
        log.clear();
    }

    public static synchronized void p(int resId) {
        log.add(resId);
        Log.e(TAG, "error " + resId);
    }

    public static synchronized void u(Throwable e) {
        log.add(e);
        Log.e(TAG, "exception", e);
    }

    public static synchronized void t(String context, Throwable e) {
        log.add(context + ": " + e);
        Log.e(TAG, context, e);
    }
}
