/*
 * Runs the main VPN screen through Robolectric against the test panel. Opening the server panel
 * loads grouped servers, groups and search lead to a chosen server, the fastest and recent cards
 * pick servers, and each protocol connects and disconnects while the screen follows. The before
 * method signs in and empties the server cache, the chosen server and every tunnel engine, since
 * ServerCache, ServiceSelector, AppConfig, VpnStatus and TunnelManager are process-wide. Only one
 * screen is alive at a time: open destroys the previous controller before building the next, and
 * close destroys the last one. Helpers wait on conditions instead of fixed delays, answering the
 * VPN consent and starting strongSwan's control screen where a device would.
 */
package de.blinkt.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerCache;
import app.data.ServiceSelector;
import app.vpn.AppConfig;
import app.vpn.AppUtils;
import app.vpn.PreferenceStore;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.database.VPNProfileDatabase;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;
import com.valtavo.intothedarknew.view.activities.LoginActivity;
import com.valtavo.intothedarknew.view.activities.NoInternetActivity;
import com.valtavo.intothedarknew.view.activities.SettingsActivity;
import com.wireguard.android.backend.Tunnel;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import app.vpn.ServerListLoader;

import com.valtavo.intothedarknew.view.activities.QrCodeScannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.ui.VpnProfileControlActivity;

import testsupport.BoundServices;
import testsupport.PanelRule;
import testsupport.Recorder;
import tunnel.TunnelManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LaunchVPN_IKEV2Test {
    @Rule
    public PanelRule panel = new PanelRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen under test; it is replaced every time open is called.
     */
    private LaunchVPN_IKEV2 screen;
    private ActivityController<LaunchVPN_IKEV2> controller;

    @Before
    public void signedInWithNothingChosen() throws Exception {
        // Service 501 matches the service_id given at sign-in, and the selected service carries
        // the VPN account's username and password.
        panel.signIn("alice", "alice-pass-1", "501");
        ServiceSelector.getInstance().setSelectedService(new Gson().fromJson("{\"id\":501,\"username\":\"vpn-alice\",\"password\":\"alice-vpn-secret\"}", getServicesPojo.class));
        // Empty server and group lists force the first panel opening to fetch from the panel
        // rather than reuse a cache left by another test.
        ServerCache.getInstance().setServers(new ArrayList<>());
        ServerCache.getInstance().setServerGroups(new ArrayList<>());
        AppUtils.clearSelectedServer();
        TunnelManager.getInstance(app).stopTunnel();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        BoundServices.register(app);
        // Notifications are granted by default, so a permission request is raised only in the test
        // that denies them.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        protocol("vpnprotocolopenvpn");
    }

    private void protocol(String protocol) {
        // The same string is passed for both protocol arguments.
        new PreferenceStore(app).setVpnProtocol(app, protocol, protocol);
    }

    private LaunchVPN_IKEV2 open(Intent intent) {
        // The previous screen is paused, stopped and destroyed first, so only one screen of this
        // class is alive at a time. theTimerThreadEndsWithItsScreen relies on this to see the
        // first screen's timer end.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(LaunchVPN_IKEV2.class, intent).setup();
        return screen = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        // The tunnel's last state report runs before the test ends, so the next test's reports reach it.
        TunnelManager.getInstance(app).stopTunnel();
        // Idling runs what the tunnel stop and the destroy left on the main looper, so none of it
        // runs during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the server panel and waits for its group list. */
    private void openPanel() throws Exception {
        // Clearing the adapter first means the wait ends only when this opening has built its
        // list, not on an adapter left from an earlier one.
        screen.recentAdapter = null;
        screen.resetLayout.performClick();
        PanelRule.await(() -> screen.recentAdapter != null);
    }

    private void wireGuardUp() throws Exception {
        boolean[] up = {false};
        String config = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nAddress = 10.8.0.2/32\n\n"
                + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.2:51820\n";
        // A null error in the callback means the tunnel came up; the helper returns only once that
        // has happened.
        TunnelManager.getInstance(app).startTunnel(config, "wg0", new java.util.HashSet<>(), error -> { up[0] = error == null; return kotlin.Unit.INSTANCE; });
        PanelRule.await(() -> up[0]);
    }

    /** Opens the group of two servers. */
    private void openEurope() {
        int europe = 0;
        // Walks the groups until it finds one whose first server is in the "Europe" group; the row
        // at the same index in serverListView is then clicked.
        while (!screen.sortedServerGroups.get(europe).get(0).getGroupName().equals("Europe")) {
            europe++;
        }
        row(screen.serverListView, europe).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView has no child rows to click until it is measured and laid out, so a fixed
        // 1000 by 2000 pixel pass is forced first. getChildAt then returns the row at that
        // position as long as the list starts at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private void type(String text) {
        // Setting the text is enough for the list to filter, as the counts checked after each call
        // show.
        screen.searchEditText.setText(text);
    }

    @Test
    public void thePanelLoadsEnabledOnlineServersInGroupsByLatencyAndSaysWhatFailed() throws Exception {
        open(new Intent());
        openPanel();
        // The loading dialog has the expected message but is already dismissed once the group list
        // is ready.
        assertEquals("Loading. Please wait...", shadowOf(screen.progressDialog).getMessage());
        assertFalse(screen.progressDialog.isShowing());
        assertEquals(View.VISIBLE, screen.serverPanel.getVisibility());
        // The test panel's servers fall into three groups.
        assertEquals(3, screen.serverListView.getAdapter().getItemCount());
        float last = 0;
        // Only enabled, online servers reach the list. Groups are ordered by the latency of their
        // first server, so each group's first latency is at least the one before it.
        for (ArrayList<ServerListModel> group : screen.sortedServerGroups) {
            for (ServerListModel server : group) {
                assertEquals("Enabled", server.getServerEnabledOrDisabled());
                assertEquals("Online", server.getStatus());
            }
            assertTrue(group.get(0).getLatency() >= last);
            last = group.get(0).getLatency();
        }

        // From the cache: no loading dialog.
        screen.progressDialog = null;
        // With the progress dialog set to null, a second opening served from the cache must not
        // create a new one.
        screen.handleBackPress();
        openPanel();
        assertNull(screen.progressDialog);

        // The menu's refresh fetches again; a token the panel refuses gives no list.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("bearer_token", "not-issued").commit();
        // Toasts are reset before each trigger, so the wait ends on the new toast and not on a
        // leftover one.
        ShadowToast.reset();
        // The refresh goes back to the panel, which refuses the unissued bearer token stored
        // above. The screen then shows the empty-response toast and dismisses the dialog.
        shadowOf(screen).clickMenuItem(R.id.refreshBtn);
        PanelRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.empty_server_response), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.progressDialog.isShowing());
        ShadowToast.reset();
        // onResponse is fed replies directly. A success field given as the string "false" yields
        // the no-servers toast, and text that is not JSON yields the list-error toast.
        screen.onResponse("{\"success\":\"false\"}");
        PanelRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.no_servers_found), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.onResponse("<html>");
        PanelRule.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.server_list_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupOpensItsServersForTheStoredProtocolAndAClickPicksOne() throws Exception {
        open(new Intent());
        openPanel();
        openEurope();
        assertEquals("Europe", screen.statusText.getText().toString());
        assertEquals(View.VISIBLE, screen.groupRecycler.getVisibility());
        // Amsterdam is a WireGuard-category server: OpenVPN lists only Frankfurt.
        assertEquals(1, screen.groupRecycler.getAdapter().getItemCount());
        // The only row is Frankfurt; clicking it makes that server the profile and returns to the
        // main panel.
        row(screen.groupRecycler, 0).performClick();
        assertEquals("Frankfurt", AppConfig.profileName);
        assertEquals(View.VISIBLE, screen.mainPanel.getVisibility());
    }

    @Test
    public void searchFiltersByNameOrGroupAndAResultPicksItsServer() throws Exception {
        open(new Intent());
        openPanel();
        screen.searchToggle.performClick();
        assertEquals(View.VISIBLE, screen.searchBoxContainer.getVisibility());
        // "zzz" matches nothing and shows the hint. "europe" matches both servers of that group by
        // group name, and "york" matches one server by its name.
        type("zzz");
        assertEquals(View.VISIBLE, screen.searchHintText.getVisibility());
        type("europe");
        assertEquals(2, screen.serverAdapter.getItemCount());
        type("york");
        assertEquals(1, screen.serverAdapter.getItemCount());
        // The back button leaves search: the group list is shown again and the result list is made
        // invisible.
        screen.searchBackButton.performClick();
        assertEquals(View.VISIBLE, screen.serverListView.getVisibility());
        assertEquals(View.INVISIBLE, screen.serverRecycler.getVisibility());

        screen.searchToggle.performClick();
        type("york");
        row(screen.serverRecycler, 0).performClick();
        assertEquals("New York", AppConfig.profileName);
        assertEquals(View.VISIBLE, screen.mainPanel.getVisibility());
    }

    @Test
    public void theFastestCardAndTheRecentLocationsPickTheirServerAndClearingResetsTheCard() throws Exception {
        open(new Intent());
        openPanel();
        screen.handleBackPress();
        ArrayList<ServerListModel> servers = ServerCache.getInstance().getServers();
        VPNProfileDatabase recent = new VPNProfileDatabase(app);
        // Internet checking is switched off so that the connect started by the card does not
        // depend on reaching the check address. The finally block turns it back on even if an
        // assertion fails.
        AppConfig.internetCheckEnabled = false;
        try {
            screen.serverLayout.performClick();
            // servers.get(0) must be the lowest-latency server, and the card must pick it, as the
            // loop below checks against every server.
            ServerListModel fastest = servers.get(0);
            ServerListModel other = servers.get(servers.size() - 1);
            assertEquals(fastest.getServerName(), AppConfig.profileName);
            for (ServerListModel server : servers) {
                assertTrue(fastest.getLatency() <= server.getLatency());
            }
            // The connect it starts puts the server first among the recent locations.
            PanelRule.await(() -> recent.getAllVPNRecent().size() == 1);
            // Once the connect has run, the chosen server is the only recent location.
            assertEquals(fastest.getServerName(), recent.getAllVPNRecent().get(0).getServerName());

            // A second recent location is added and the choice is cleared, so the reopened screen
            // has two entries and no chosen server.
            recent.addVPNRecent(new ArrayList<>(Arrays.asList(other)));
            AppUtils.clearSelectedServer();
            open(new Intent());
            // With no server chosen, the card shows the fastest entry and picks it.
            assertTrue(screen.recentLocationText.getText().toString().contains(fastest.getServerName()));
            screen.recentLayout.performClick();
            assertEquals(fastest.getServerName(), AppConfig.profileName);
            // With a server chosen, the card offers the one before it.
            screen.recentLayout.performClick();
            assertEquals(other.getServerName(), AppConfig.profileName);
        } finally {
            AppConfig.internetCheckEnabled = true;
        }

        // The refresh icon clears the choice: the profile name is emptied, the label goes back to
        // the smart location text and the icon itself is hidden.
        screen.refreshIcon.performClick();
        assertEquals("", AppConfig.profileName);
        assertEquals(screen.getString(R.string.smart_location), screen.locationLabel.getText().toString());
        assertEquals(View.VISIBLE, screen.disconnectedLayout.getVisibility());
        assertEquals(View.GONE, screen.refreshIcon.getVisibility());
    }

    @Test
    public void menuSettingsLogoutAndBack() throws Exception {
        open(new Intent());
        shadowOf(screen).clickMenuItem(R.id.networkMenuItem);
        // The wait allows for the settings screen being started after the click returns. Peek
        // leaves the intent in place for the assertion to take.
        PanelRule.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        openPanel();
        screen.searchToggle.performClick();
        type("york");
        // Back from search returns to the group list, back from an opened group hides that group's
        // servers, and back from the group list shows the main panel.
        screen.handleBackPress();
        assertEquals(View.VISIBLE, screen.serverListView.getVisibility());
        openEurope();
        screen.handleBackPress();
        assertEquals(View.INVISIBLE, screen.groupRecycler.getVisibility());
        assertEquals(View.VISIBLE, screen.serverListView.getVisibility());
        screen.handleBackPress();
        assertEquals(View.VISIBLE, screen.mainPanel.getVisibility());
        // On the main panel the first back only shows a toast and keeps the screen; a second back
        // finishes it.
        screen.handleBackPress();
        assertEquals(screen.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.handleBackPress();
        assertTrue(screen.isFinishing());

        open(new Intent());
        // Both OpenVPN and WireGuard are reported up, so logout can be seen to stop both engines.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        wireGuardUp();
        shadowOf(screen).clickMenuItem(R.id.logoutBtn);
        // No leaves the screen open and the VPN running.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(VpnStatus.isVPNActive());
        shadowOf(screen).clickMenuItem(R.id.logoutBtn);
        // Yes stops OpenVPN and WireGuard, then starts the login screen and finishes this one.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        PanelRule.await(() -> !VpnStatus.isVPNActive());
        assertEquals(Tunnel.State.DOWN, TunnelManager.getInstance(app).getCurrentState());
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDisconnectIntentStopsTheTunnelNotificationsAreAskedAndDpadMovesFocus() throws Exception {
        protocol("vpnprotocolwireguard");
        wireGuardUp();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The disconnect action in the launching intent brings the WireGuard tunnel down as the
        // screen is created. With notifications denied, the screen asks for them.
        open(new Intent("de.blinkt.openvpn.DISCONNECT_VPN"));
        assertEquals(Tunnel.State.DOWN, TunnelManager.getInstance(app).getCurrentState());
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

        protocol("vpnprotocolopenvpn");
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        open(new Intent());
        // The same action, delivered to a running screen through onNewIntent, stops an OpenVPN
        // connection.
        screen.onNewIntent(new Intent("de.blinkt.openvpn.DISCONNECT_VPN"));
        PanelRule.await(() -> !VpnStatus.isVPNActive());

        // A chosen server shows the refresh icon; a remote takes the screen out of touch mode, which Robolectric keeps.
        screen.refreshIcon.setVisibility(View.VISIBLE);
        // Both views are made focusable in touch mode so that they can take focus while
        // Robolectric stays in touch mode.
        for (View view : new View[]{screen.refreshIcon, screen.disconnectedLayout}) {
            view.setFocusableInTouchMode(true);
        }
        // The shadow's current focus is set by hand. Left from the refresh icon must move focus to
        // the disconnected layout and right must move it back, with onKeyDown reporting each key
        // as handled.
        shadowOf(screen).setCurrentFocus(screen.refreshIcon);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(screen.disconnectedLayout.isFocused());
        shadowOf(screen).setCurrentFocus(screen.disconnectedLayout);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(screen.refreshIcon.isFocused());
    }

    @Test
    public void theTimerThreadEndsWithItsScreen() throws Exception {
        // The first screen's timer thread is kept. Opening again destroys that screen, after which
        // the thread must end within five seconds.
        Thread timer = open(new Intent()).timerThread;
        open(new Intent());
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    /** Idles until the condition holds, answering the VPN consent and starting strongSwan's control screen as the device does. */
    private void until(java.util.function.BooleanSupplier condition) throws Exception {
        PanelRule.await(() -> {
            // A pending startActivityForResult, such as the VPN consent request, is answered with
            // RESULT_OK as if the user had agreed.
            org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
            if (asked != null) {
                shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
            Intent started = shadowOf(screen).getNextStartedActivity();
            // Robolectric only records started activities, so the strongSwan control screen is
            // built here to run as it would on a device.
            if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(VpnProfileControlActivity.class.getName())) {
                Robolectric.buildActivity(VpnProfileControlActivity.class, started).setup();
            }
            return condition.getAsBoolean();
        });
    }

    /** Signed in by QR code: the server list with the CA and IKEv2 port that IKEv2 needs. */
    private void qrServers() throws Exception {
        // The bearer token is removed before the fetch. The loader reports to the Recorder, and
        // the last call it recorded, a string reply, is handed to the QR screen's onResponse.
        app.getSharedPreferences("loginPrefs", 0).edit().remove("bearer_token").commit();
        Recorder recorder = new Recorder(app);
        ServerListLoader loader = new ServerListLoader(recorder);
        loader.setListener(recorder);
        loader.fetchServers();
        PanelRule.await(() -> recorder.done);
        // create() alone is enough here, because only onResponse is called on the QR screen.
        Robolectric.buildActivity(QrCodeScannerActivity.class).create().get().onResponse((String) recorder.calls.get(recorder.calls.size() - 1));
    }

    /** The engine with a tunnel up: "openvpn", "wireguard", "ikev2" or "". */
    private String engineUp() {
        // The engines are checked in a fixed order: OpenVPN, then WireGuard, then IKEv2 through
        // the screen. If two were up, the first one named wins.
        return VpnStatus.isVPNActive() ? "openvpn" : TunnelManager.getInstance(app).getCurrentState() == Tunnel.State.UP ? "wireguard" : screen.isConnected() ? "ikev2" : "";
    }

    private void connectedTo(boolean connected) throws Exception {
        // Waits, answering consent on the way, until the connected layout and the status layout
        // are both shown or both hidden as asked. The disconnected layout must then be the
        // opposite, and an engine must be up exactly when connected is true.
        until(() -> (screen.connectedLayout.getVisibility() == View.VISIBLE) == connected && (screen.statusLayout.getVisibility() == View.VISIBLE) == connected);
        assertEquals(connected ? View.GONE : View.VISIBLE, screen.disconnectedLayout.getVisibility());
        assertEquals(connected, !engineUp().isEmpty());
        if (connected) {
            assertEquals(screen.getString(R.string.state_connected), screen.statusLabel.getText().toString());
            assertNotEquals("", AppConfig.profileName);
            assertEquals(AppConfig.profileName, screen.connectedNameText.getText().toString());
            // A connection counts as complete only once the flag image is set and the timer has
            // moved past zero. After a disconnect the timer must read 00:00:00 again.
            until(() -> screen.connectedFlag.getDrawable() != null && !screen.timerText.getText().toString().equals("00:00:00"));
        } else {
            assertEquals("00:00:00", screen.timerText.getText().toString());
        }
    }

    @Test
    public void eachProtocolConnectsFromAPickAndFromTheButtonAndTheScreenFollows() throws Exception {
        // Every protocol runs the same cycle: connect a picked server, disconnect with the
        // floating button, clear the choice, connect with the connect button, and disconnect
        // again.
        for (String protocol : new String[]{"vpnprotocolopenvpn", "vpnprotocolwireguard", "vpnprotocolikeyv2", "vpnprotocolautomatic"}) {
            protocol(protocol);
            AppUtils.clearSelectedServer();
            if (protocol.equals("vpnprotocolikeyv2")) {
                // The IKEv2 pass loads the QR list; the other protocols load the panel's list and
                // go back to the main panel before connecting.
                qrServers();
                open(new Intent());
            } else {
                open(new Intent());
                openPanel();
                screen.handleBackPress();
            }
            // With no server chosen, the server row picks one and starts the connect.
            screen.serverLayout.performClick();
            connectedTo(true);
            // The engine name is mapped to the stored form, so "ikev2" becomes
            // "vpnprotocolikeyv2"; Automatic may use any engine.
            assertTrue(protocol.equals("vpnprotocolautomatic") || protocol.equals("vpnprotocol" + engineUp().replace("ikev2", "ikeyv2")));
            if (protocol.equals("vpnprotocolikeyv2")) {
                // The CA of the QR list is trusted, and the gateway carries its IKEv2 port.
                assertNotNull(screen.caEntry);
                // The gateway must end in a colon followed by digits, as a host:port value does.
                assertTrue(AppConfig.gateway.matches(".+:\\d+"));
            }
            // The circle inside the floating button disconnects whichever engine is up.
            screen.fabButton.findViewById(R.id.fabbutton_circle).performClick();
            connectedTo(false);
            // With the chosen server cleared, the button connects the best server for the protocol.
            screen.refreshIcon.performClick();
            // The connect button then connects again without a server picked beforehand.
            screen.connectButton.performClick();
            connectedTo(true);
            screen.fabButton.findViewById(R.id.fabbutton_circle).performClick();
            connectedTo(false);
        }
        // With the internet check pointed at a closed address, the connect button opens the
        // no-internet screen and tells it the request came from "launch".
        AppConfig.internetCheckUrl = PanelRule.closedAddress();
        screen.connectButton.performClick();
        PanelRule.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offline = shadowOf(app).getNextStartedActivity();
        assertEquals(NoInternetActivity.class.getName(), offline.getComponent().getClassName());
        assertEquals("launch", offline.getStringExtra("from"));
    }
}
