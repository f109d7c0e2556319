/*
 * Stand-in for the OpenVPN engine's preferences: the default shared preferences of the app, where
 * the main screen reads "clearlogconnect", "useCM9Fix" and "loadTunModule".
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {
    private Preferences() {
    }

    /** The app's default shared preferences. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
