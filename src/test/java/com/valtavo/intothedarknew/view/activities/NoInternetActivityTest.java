/*
 * Checks the round trip through NoInternetActivity. A failed check in
 * LoginActivity.loadUserServices opens it with "from" set to "login"; retry keeps it open while
 * the check fails and finishes it once the address answers; tapping its layout finishes it at
 * once.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.vpn.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class NoInternetActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @Test
    public void aFailedCheckOfLoginOpensItRetryClosesItOnceTheCheckPassesATapGoesBack() throws Exception {
        // Aiming the check at the closed address makes the first check, and the first retry, fail.
        AppConfig.internetCheckUrl = PanelRule.closedAddress();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.loadUserServices();
        Intent[] next = new Intent[1];
        PanelRule.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(NoInternetActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("login", next[0].getStringExtra("from"));

        NoInternetActivity screen = Robolectric.buildActivity(NoInternetActivity.class, next[0]).setup().get();
        screen.retryButton.performClick();
        // Sleeps, then drains the main looper, so the failed retry's result is delivered before
        // asserting the screen stays open.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        // Pointing the check at the server URL makes the next retry pass, which finishes the
        // screen.
        AppConfig.internetCheckUrl = AppConfig.serverUrl;
        screen.retryButton.performClick();
        PanelRule.await(screen::isFinishing);

        // A fresh instance from the same intent shows that a tap finishes it without any check.
        NoInternetActivity tapped = Robolectric.buildActivity(NoInternetActivity.class, next[0]).setup().get();
        tapped.noInternetLayout.performClick();
        assertTrue(tapped.isFinishing());
    }
}
