package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void anEmptyServiceListOpensLoginOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onServicesReceived(new Gson().fromJson("{\"success\":true,\"services\":[]}", getServicesPanelCallback.class));

        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("error", login.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
