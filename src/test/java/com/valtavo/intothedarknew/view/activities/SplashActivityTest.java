/*
 * Starts the splash screen with saved credentials and follows where it sends the user. A sign-in
 * that succeeds loads services and servers and opens the main VPN screen. A failed check, a failed
 * sign-in or an empty service list opens the login screen. Credentials go into loginPrefs before
 * the activity is built, and the next screen is read back from the activity's shadow.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.data.ServerCache;
import app.data.ServiceSelector;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * A one-element array lets the await lambda keep the intent it found, because a lambda cannot
     * assign a local variable.
     */
    private final Intent[] next = new Intent[1];

    private SplashActivity start(String password) {
        // The credentials must be stored before the build, since the tests expect the splash to
        // have read them by the time it exists.
        panel.context.getSharedPreferences("loginPrefs", 0).edit().putString("username", "alice").putString("password", password).commit();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private String nextScreen(SplashActivity splash) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so the intent is kept in next[0]
        // rather than asked for a second time.
        PanelRule.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void savedCredentialsSignInLoadTheServicesAndServersAndOpenTheMainScreen() throws Exception {
        SplashActivity splash = start("alice-pass-1");
        // The sign-in is called directly, with the fields the splash read from loginPrefs.
        splash.loginWithCredentials(splash.username, splash.password);
        assertEquals(LaunchVPN_IKEV2.class.getName(), nextScreen(splash));
        assertFalse(splash.loginPrefs.getString("bearer_token", "").isEmpty());
        assertEquals("501", splash.loginPrefs.getString("service_id", ""));
        assertEquals(501, (int) ServiceSelector.getInstance().getSelectedService().getId());
        // The test panel gives this account four servers, and all of them must be in ServerCache
        // by the time the main screen opens.
        assertEquals(4, ServerCache.getInstance().getServers().size());
    }

    @Test
    public void withTheCheckFailingOrAFailedSignInLoginOpensAfterTheDelay() throws Exception {
        SplashActivity splash = start("wrong");
        // The redirect is delayed: nothing has started after 500 ms, while after 1100 ms in total
        // the login screen has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        splash.navigationPending = true; // the redirect above was the check's; behind it, the sign-in decides
        splash.loginWithCredentials(splash.username, splash.password);
        // Each poll also moves the main looper on by 100 ms, so that delayed work on it gets to
        // run while the test waits.
        PanelRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
        });
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // A refused sign-in leaves no bearer token behind.
        assertEquals("", splash.loginPrefs.getString("bearer_token", ""));
    }

    @Test
    public void anEmptyServiceListOpensLoginOnce() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // An empty services array in an otherwise successful reply must send the user to login
        // with the "error" action. The null check after it shows the login screen is started only
        // once.
        splash.onServicesReceived(new Gson().fromJson("{\"success\":true,\"services\":[]}", getServicesPanelCallback.class));

        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("error", login.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
