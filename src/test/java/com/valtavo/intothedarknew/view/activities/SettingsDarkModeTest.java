/*
 * Flips the app between light and dark mode through the settings switch and follows the restart
 * this causes. The switch stores a flag in shared preferences, shows a toast and starts the splash
 * screen in a fresh task. The splash then comes up with the night configuration. A new settings
 * screen reads the stored mode back into the switch, and a second click reverses each step.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatDelegate;

import com.valtavo.intothedarknew.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import testsupport.PanelRule;

/** In a sandbox of its own (the extra instrumented package is only the key): no other test's activity is open when the night mode flips. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "base")
public class SettingsDarkModeTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @After
    public void lightAgain() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static int night(Activity activity) {
        // Keeps only the night bits of uiMode, so the result compares directly with
        // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_YES.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void theSwitchStoresTheModeAndRestartsThroughSplashInIt() {
        ActivityController<SettingsActivity> light = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, night(light.get()));
        ((CompoundButton) light.get().findViewById(R.id.darkModeSwitch)).performClick();
        assertEquals("Switching to Dark Mode...", ShadowToast.getTextOfLatestToast());
        assertTrue(panel.context.getSharedPreferences("shared_pref_light_dark_mode", 0).getBoolean("locked", false));
        Intent restart = shadowOf(light.get().getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("themechange", restart.getAction());
        // assertEquals on the whole flag set means the restart carries exactly these two flags, so
        // the old task is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The light screen is destroyed before the splash starts, so only one activity is alive
        // when the night mode takes effect.
        light.pause().stop().destroy();

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night(splash.get()));
        splash.pause().stop().destroy();
        SettingsActivity dark = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompoundButton darkSwitch = dark.findViewById(R.id.darkModeSwitch);
        assertTrue(darkSwitch.isChecked());
        darkSwitch.performClick();
        assertEquals("Switching to Light Mode...", ShadowToast.getTextOfLatestToast());
        // The default here is true, so the assertion passes only if false was actually written.
        assertFalse(panel.context.getSharedPreferences("shared_pref_light_dark_mode", 0).getBoolean("locked", true));
    }
}
