/*
 * Applies the stored dark mode flag before the screen is built; a false or missing flag means
 * light mode.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/** Base of every screen: applies the dark mode choice SettingsActivity stores ("locked"). */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean darkMode = getSharedPreferences("shared_pref_light_dark_mode", MODE_PRIVATE).getBoolean("locked", false);
        // Set before super.onCreate so the activity is created in the chosen theme rather than
        // recreated afterwards; the setting is process-wide.
        AppCompatDelegate.setDefaultNightMode(darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
    }
}
