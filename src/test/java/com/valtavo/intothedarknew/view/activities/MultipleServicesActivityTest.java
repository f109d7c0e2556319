/*
 * Follows an account with two services from LoginActivity to MultipleServicesActivity and then to
 * the main screen. Sign-in starts from the username and password set directly on the activity plus
 * a passing check result; the services screen lists both services, marks the stored one, and loads
 * servers for the row tapped. ServiceSelector, ServerCache and the loginPrefs file carry state
 * between the screens.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerCache;
import app.data.ServiceSelector;
import app.vpn.AppConfig;

import com.valtavo.intothedarknew.R;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class MultipleServicesActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @Test
    public void anAccountWithTwoServicesPicksOneAndLoadsItsServers() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.serverUrlFiled)).setText(AppConfig.serverUrl);
        login.username = "bob";
        login.password = "bob-pass-2";
        // Skips the button and the real check, so sign-in runs straight from the values set above.
        login.onInternetCheckResult(true, "validateLogin");
        Intent[] next = new Intent[1];
        PanelRule.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MultipleServicesActivity.class.getName(), next[0].getComponent().getClassName());

        SharedPreferences prefs = panel.context.getSharedPreferences("loginPrefs", 0);
        // Storing "504" as service_id before the screen opens makes that row the marked one:
        // below, the second row's action text is black and the first's is not.
        prefs.edit().putString("service_id", "504").commit();
        MultipleServicesActivity services = Robolectric.buildActivity(MultipleServicesActivity.class, next[0]).setup().get();
        RecyclerView list = services.findViewById(R.id.servicesRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        // Rows keep the panel's order, each title followed by "Due on" and its date.
        assertEquals("Family VPN|Due on 2027-03-15|Business VPN|Due on 2027-06-30", text(list, 0) + "|" + text(list, 1));
        assertEquals(Color.BLACK, ((TextView) list.getChildAt(1).findViewById(R.id.actionText)).getCurrentTextColor());
        assertNotEquals(Color.BLACK, ((TextView) list.getChildAt(0).findViewById(R.id.actionText)).getCurrentTextColor());

        String token = prefs.getString("bearer_token", "");
        // With an expired token the first row's server fetch fails with the empty_sever_list
        // toast, yet that row's user id 102 is still stored as active_user_id.
        prefs.edit().putString("bearer_token", "expired").commit();
        list.getChildAt(0).findViewById(R.id.rowLayout).performClick();
        PanelRule.await(() -> services.getString(R.string.empty_sever_list).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("102", prefs.getString("active_user_id", ""));
        // Restoring the real token lets the second row succeed: it becomes the selected service,
        // is stored as service_id, and its six servers fill ServerCache before the main screen
        // starts.
        prefs.edit().putString("bearer_token", token).commit();
        list.getChildAt(1).findViewById(R.id.rowLayout).performClick();

        PanelRule.await(() -> (next[0] = shadowOf(services).getNextStartedActivity()) != null);
        assertEquals(LaunchVPN_IKEV2.class.getName(), next[0].getComponent().getClassName());
        assertEquals(504, (int) ServiceSelector.getInstance().getSelectedService().getId());
        assertEquals("504", panel.context.getSharedPreferences("loginPrefs", 0).getString("service_id", ""));
        assertEquals(6, ServerCache.getInstance().getServers().size());
    }

    /**
     * Joins a row's title and due-date text with a bar for a one-line comparison.
     */
    private static String text(RecyclerView list, int row) {
        View view = list.getChildAt(row);
        return ((TextView) view.findViewById(R.id.titleText)).getText() + "|" + ((TextView) view.findViewById(R.id.dueDateText)).getText();
    }
}
