/*
 * Drives LoginActivity through field validation, the password toggle, the forgot-password and
 * signup dialogs, successful and failed sign-ins, remember-me and the no-internet path. Most tests
 * fill the fields, press login, then call onInternetCheckResult directly, so the request to the
 * panel runs without waiting on a real check. Outcomes are read from the latest toast, the next
 * started activity, the loginPrefs values and ServerCache.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.data.ServerCache;
import app.vpn.AppConfig;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.callbacks.getServicesPanelCallback;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * A one-slot array, because the await lambda must store the started intent and cannot assign a
     * local variable.
     */
    private final Intent[] next = new Intent[1];

    /** Fills the form and presses sign-in (the device check only disables the button), then goes on behind the check. */
    private LoginActivity submit(LoginActivity login, String user, String pass, String server) {
        login.usernameField.setText(user);
        login.passwordField.setText(pass);
        login.serverUrlField.setText(server);
        login.loginButton.performClick();
        login.onInternetCheckResult(true, "validateLogin");
        return login;
    }

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens the dialog behind the given link, enters the address and presses connect; returns the
     * started intent as "action data", or null when nothing was started.
     */
    private String page(LoginActivity login, int link, String address) {
        login.findViewById(link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.server_url_field)).setText(address);
        dialog.findViewById(R.id.connect_to_server).performClick();
        Intent view = shadowOf(login).getNextStartedActivity();
        return view == null ? null : view.getAction() + " " + view.getDataString();
    }

    @Test
    public void theFormChecksItsFieldsTogglesThePasswordAndOpensThePanelPages() {
        LoginActivity login = open();
        // Each press with one more field filled shows the message for the next gap: both fields,
        // then the password, then the server URL.
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.msg_enter_username_password), toast());
        login.usernameField.setText("alice");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.msg_enter_password), toast());
        login.passwordField.setText("alice-pass-1");
        login.loginButton.performClick();
        assertEquals(login.getString(R.string.msg_enter_server_url), toast());

        // One press switches the field to one input type and a second press restores the other, so
        // the toggle must work both ways.
        login.passwordToggle.performClick();
        assertEquals(145, login.passwordField.getInputType());
        login.passwordToggle.performClick();
        assertEquals(129, login.passwordField.getInputType());

        // A bare host gains the http scheme and the forgot-password path; a full https address
        // with a trailing slash gives the signup path with no doubled slash.
        assertEquals(Intent.ACTION_VIEW + " http://panel.test/auth/forgot-password", page(login, R.id.forgot_password_text, "panel.test"));
        // An empty address starts nothing and leaves a plain toast; pressing cancel closes that
        // dialog before the next one opens.
        assertNull(page(login, R.id.signup_layout, ""));
        assertEquals("Please enter server url", toast());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://panel.test/auth/signup", page(login, R.id.signup_layout, "https://panel.test/"));

        // Back starts an intent with the home category instead of leaving for an earlier screen.
        login.onBackPressed();
        assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void rightCredentialsOpenTheMainScreenAndRememberMeFillsTheNextForm() throws Exception {
        LoginActivity login = open();
        // Signs in twice, first with remember-me ticked and then unticked, reopening the form
        // after each pass to see what it restores.
        for (boolean remember : new boolean[]{true, false}) {
            LoginActivity screen = login;
            screen.rememberMeCheckBox.setChecked(remember);
            submit(screen, "alice", "alice-pass-1", AppConfig.serverUrl);
            // Keeps polling, storing the next started activity, until the sign-in work has started
            // one.
            PanelRule.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
            assertEquals(LaunchVPN_IKEV2.class.getName(), next[0].getComponent().getClassName());
            assertFalse(screen.loginPrefs.getString("bearer_token", "").isEmpty());
            assertEquals("501", screen.loginPrefs.getString("service_id", ""));
            // This account has service 501 and four servers, all stored before the main screen
            // starts.
            assertEquals(4, ServerCache.getInstance().getServers().size());
            login = open();
            assertEquals(remember, login.rememberMeCheckBox.isChecked());
            // With remember-me the new form holds user, password and server; without it all three
            // are empty, so unticking also clears what the first pass saved.
            assertEquals(remember ? "alice|alice-pass-1|" + AppConfig.serverUrl : "||",
                    login.usernameField.getText() + "|" + login.passwordField.getText() + "|" + login.serverUrlField.getText());
        }
    }

    @Test
    public void afterTheNoInternetScreenTheFormTakesANewSignIn() {
        LoginActivity login = open();
        login.usernameField.setText("alice");
        login.passwordField.setText("alice-pass-1");
        login.serverUrlField.setText(AppConfig.serverUrl);
        login.loginButton.performClick();
        // Puts the form into its loading state before a failed check is reported, so the test can
        // show that state is undone.
        login.load(login.loginButton);
        login.onInternetCheckResult(false, "validateLogin");
        assertEquals(NoInternetActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Advancing the main looper two seconds runs the delayed restore, after which the button
        // is enabled and clickable again and the title is fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(login.loginButton.isEnabled() && login.loginButton.isClickable());
        assertEquals(1f, login.titleText.getAlpha(), 0f);
    }

    @Test
    public void noActiveServiceAFailedServiceListAWrongPasswordAndAnUnreachablePanelEachSaySo() throws Exception {
        // This account has no active service, so sign-in ends on the "No Service Found" toast.
        LoginActivity login = submit(open(), "dave", "dave-pass-3", AppConfig.serverUrl);
        PanelRule.await(() -> "No Service Found".equals(toast()));
        ShadowToast.reset();
        // A services reply with success false, fed straight to the callback, must give the same
        // toast.
        login.onServicesReceived(new Gson().fromJson("{\"success\":false}", getServicesPanelCallback.class));
        assertEquals("No Service Found", toast());

        submit(login, "alice", "wrong", AppConfig.serverUrl);
        PanelRule.await(() -> login.getString(R.string.auth_failed).equals(toast()));
        // A wrong password leaves the button disabled with the auth_failed toast; two seconds on
        // the main looper enable it again.
        assertFalse(login.loginButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(login.loginButton.isEnabled());

        // An unreachable panel ends on some toast other than auth_failed, and no screen is
        // started.
        submit(login, "alice", "alice-pass-1", PanelRule.closedAddress());
        PanelRule.await(() -> !login.getString(R.string.auth_failed).equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
