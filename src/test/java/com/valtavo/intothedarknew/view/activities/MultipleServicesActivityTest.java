package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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
        login.onInternetCheckResult(true, "validateLogin");
        Intent[] next = new Intent[1];
        PanelRule.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MultipleServicesActivity.class.getName(), next[0].getComponent().getClassName());

        MultipleServicesActivity services = Robolectric.buildActivity(MultipleServicesActivity.class, next[0]).setup().get();
        RecyclerView list = services.findViewById(R.id.servicesRecycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).findViewById(R.id.rowLayout).performClick();

        PanelRule.await(() -> (next[0] = shadowOf(services).getNextStartedActivity()) != null);
        assertEquals(LaunchVPN_IKEV2.class.getName(), next[0].getComponent().getClassName());
        assertEquals(504, (int) ServiceSelector.getInstance().getSelectedService().getId());
        assertEquals("504", panel.context.getSharedPreferences("loginPrefs", 0).getString("service_id", ""));
        assertEquals(6, ServerCache.getInstance().getServers().size());
    }
}
