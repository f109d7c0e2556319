/*
 * Drives the settings screen through Robolectric against the test panel from PanelRule. open signs
 * in, fills ServiceSelector with a chosen number of copies of one service, builds the activity and
 * waits for the panel's answer to reach the connections field. The tests then read views by id,
 * click rows and menu items, and check what the screen shows and which activity it starts, through
 * the application shadow. ServiceSelector is a shared singleton, so each test sets the selected
 * service before the screen reads it.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.data.ServiceSelector;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.PanelRule;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * Builds a service through Gson from JSON so that only the due date varies; every copy has id
     * 501 and the same product title.
     */
    private static getServicesPojo service(String due) {
        return new Gson().fromJson("{\"id\":501,\"userid\":101,\"status\":\"active\",\"nextduedate\":\"" + due + "\",\"product\":{\"title\":\"Standard VPN\"}}", getServicesPojo.class);
    }

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * The username is written to loginPrefs separately because the first test expects the screen
     * to show it. The service list holds the given number of identical entries, and that count
     * decides whether the service row leads anywhere. The wait for "1/3" makes sure the panel's
     * reply has reached the screen before any test reads it.
     */
    private SettingsActivity open(int services) throws Exception {
        panel.signIn("alice", "alice-pass-1", "501");
        panel.context.getSharedPreferences("loginPrefs", 0).edit().putString("username", "alice").commit();
        ServiceSelector.getInstance().setServices(new ArrayList<>(Collections.nCopies(services, service("2027-01-31"))));
        ServiceSelector.getInstance().setSelectedService(service("2027-01-31"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PanelRule.await(() -> text(settings, R.id.connections).equals("1/3"));
        return settings;
    }

    /**
     * Each call consumes the recorded intent, so a second call returns a later one or null. Null
     * means the click started nothing.
     */
    private Intent next(SettingsActivity settings) {
        return shadowOf(settings.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheAccountTheServiceWithItsDueDateAndTheAppVersion() throws Exception {
        SettingsActivity settings = open(1);
        assertEquals("alice", text(settings, R.id.username));
        assertEquals("Standard VPN", text(settings, R.id.product));
        assertEquals("1.0", text(settings, R.id.versionView));

        LocalDate due = LocalDate.of(2027, 1, 31);
        // The expected count is one less than the calendar-day difference from today. If today
        // were 2027-01-21, DAYS.between gives 10 and the screen must show "9 Days Pending".
        long days = ChronoUnit.DAYS.between(LocalDate.now(), due) - 1;
        // Every pattern in DATE_FORMATS must be read the same way, so the same due date is written
        // in each form and the same suffix is expected each time.
        for (String format : SettingsActivity.DATE_FORMATS) {
            // Locale.US makes month names in patterns that use them independent of the machine's
            // locale.
            String date = due.format(DateTimeFormatter.ofPattern(format, Locale.US));
            ServiceSelector.getInstance().setSelectedService(service(date));
            settings.fetchServiceInfo();
            assertEquals(date + " (" + days + " Days Pending)", text(settings, R.id.dueDate));
        }
        // The test expects a due date in this dotted form to leave the earlier text in place, so
        // the last shown value is kept for comparison.
        String shown = text(settings, R.id.dueDate);
        ServiceSelector.getInstance().setSelectedService(service("31.01.2027"));
        settings.fetchServiceInfo();
        assertEquals(shown, text(settings, R.id.dueDate));
    }

    @Test
    public void theServiceRowOpensTheServiceListOnlyWithMoreThanOneService() throws Exception {
        // With one service, clicking the row must start no activity.
        SettingsActivity one = open(1);
        one.findViewById(R.id.serviceLayout).performClick();
        assertNull(next(one));

        // open is called again inside the same test; it signs in afresh and replaces the service
        // list with two entries.
        SettingsActivity two = open(2);
        assertEquals(View.VISIBLE, two.findViewById(R.id.serviceArrow).getVisibility());
        two.findViewById(R.id.serviceLayout).performClick();
        assertEquals(MultipleServicesActivity.class.getName(), next(two).getComponent().getClassName());
    }

    @Test
    public void pagesOpenAndCloseScreensOpenRefreshFetchesAgainAndLogoutAsks() throws Exception {
        SettingsActivity settings = open(1);
        // rows and texts are parallel arrays: the page opened by rows[i] must show the string
        // texts[i].
        int[] rows = {R.id.termsLayout, R.id.privacyLayout, R.id.networkLayout};
        int[] texts = {R.string.terms_text, R.string.privacy_text, R.string.network_protection_text};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // Idling the main looper runs the posted fragment work, so the page exists before it
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, settings.findViewById(R.id.container).getVisibility());
            assertEquals(settings.getString(texts[i]), text(settings, R.id.fragment_text));
            settings.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Back must remove the page's view, not only hide the container, so fragment_text can
            // no longer be found.
            assertNull(settings.findViewById(R.id.fragment_text));
            assertEquals(View.GONE, settings.findViewById(R.id.container).getVisibility());
        }
        settings.findViewById(R.id.vpnProtocolsLayout).performClick();
        assertEquals(VPNProtocolsActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.appListLayout).performClick();
        assertEquals(AppListActivity.class.getName(), next(settings).getComponent().getClassName());

        // Refresh asks the panel again (this service is unknown to it: N/A) and closes an open page.
        settings.findViewById(R.id.termsLayout).performClick();
        // A page is opened first so that the refresh can be seen to close it.
        shadowOf(Looper.getMainLooper()).idle();
        // Pointing service_id at an id the panel does not know makes the refreshed connections
        // field read "N/A". This proves a new request was made rather than the earlier "1/3" being
        // reused.
        panel.context.getSharedPreferences("loginPrefs", 0).edit().putString("service_id", "999").commit();
        shadowOf(settings).clickMenuItem(R.id.refreshBtn);
        PanelRule.await(() -> text(settings, R.id.connections).equals("N/A"));
        assertEquals(View.GONE, settings.findViewById(R.id.container).getVisibility());

        shadowOf(settings).clickMenuItem(R.id.logoutBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Answering no must dismiss the dialog and start nothing.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(next(settings));
        // The logout row raises the same confirmation as the menu item. Yes clears every login
        // preference, starts the login screen and finishes settings.
        settings.findViewById(R.id.logoutLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(LoginActivity.class.getName(), next(settings).getComponent().getClassName());
        assertTrue(panel.context.getSharedPreferences("loginPrefs", 0).getAll().isEmpty());
        assertTrue(settings.isFinishing());
    }
}
