/*
 * Stand-in for the OpenVPN engine's preferences: the default shared preferences of the app, where
 * the main screen reads "clearlogconnect", "useCM9Fix" and "loadTunModule".
 */
package g3;

import android.content.Context;
import android.content.SharedPreferences;

public final class v_2 {
    private v_2() {
    }

    /** The app's default shared preferences. */
    public static SharedPreferences a(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
