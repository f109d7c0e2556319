/*
 * Tests the protocol picker screen: which row carries the check, what a pick stores through
 * PreferenceStore, and the disconnect dialog raised when a pick is made while a WireGuard or
 * OpenVPN tunnel is up. Tunnel state lives in process-wide objects, the TunnelManager instance and
 * the static VpnStatus. Each test therefore starts by putting both into the not-connected state
 * and registering the bound services. The stored protocol is written before the screen is built,
 * and the main looper is idled after each step so that posted work has run before the assertions.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.vpn.AppConfig;
import app.vpn.PreferenceStore;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.database.VPNProfileDatabase;
import com.wireguard.android.backend.Tunnel;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.BoundServices;
import testsupport.PanelRule;
import tunnel.TunnelManager;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VPNProtocolsActivityTest {
    /**
     * A WireGuard configuration used only to bring a tunnel up, so that the screen sees WireGuard
     * as connected.
     */
    private static final String CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nAddress = 10.8.0.2/32\n\n"
            + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.2:51820\n";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen's positive answer brings this instance's tunnel down, so it is the same tunnel
     * the assertions below follow.
     */
    private final TunnelManager wireGuard = TunnelManager.getInstance(app);

    @Before
    public void noTunnelUp() {
        // The tests share the tunnel and the VPN status. A tunnel left up by one test would
        // otherwise turn every later pick into a disconnect dialog.
        wireGuard.stopTunnel();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        BoundServices.register(app);
    }

    @After
    public void advancedProtocolsOn() {
        // advancedProtocolsEnabled is static and one test turns it off, so it is set back for the
        // tests that follow.
        AppConfig.advancedProtocolsEnabled = true;
    }

    private VPNProtocolsActivity open(String protocol) {
        // The protocol must be stored before setup, since the checks are expected to reflect it as
        // soon as the screen is built.
        new PreferenceStore(app).setVpnProtocol(app, protocol, "");
        VPNProtocolsActivity screen = Robolectric.buildActivity(VPNProtocolsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String stored() {
        return new PreferenceStore(RuntimeEnvironment.getApplication()).getVpnProtocol(RuntimeEnvironment.getApplication());
    }

    /** Answers the disconnect dialog the click raised and returns its title. */
    private static String answer(View row, int button) {
        // The title is read before a button is clicked, because the click dismisses the dialog.
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
        dialog.getButton(button).performClick();
        // Idling lets the button's handling, such as stopping a tunnel, finish before the caller
        // checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    @Test
    public void theCheckFollowsTheStoredProtocolAndAPickStoresItAndEmptiesTheRecentTable() {
        // One recent entry is stored first so that the pick can be seen to empty the recent table.
        ArrayList<ServerListModel> recent = new ArrayList<>(Collections.singletonList(new ServerListModel()));
        VPNProfileDatabase db = new VPNProfileDatabase(app);
        db.addVPNRecent(recent);
        VPNProtocolsActivity screen = open("vpnprotocolikeyv2");
        assertEquals(View.VISIBLE, screen.ikev2Check.getVisibility());
        assertEquals(View.GONE, screen.openVpnCheck.getVisibility());
        // The card with the other protocols is shown while advancedProtocolsEnabled is true.
        assertEquals(View.VISIBLE, screen.cardView.getVisibility());

        screen.automaticLayout.performClick();
        assertEquals("vpnprotocolautomatic", stored());
        assertEquals(View.VISIBLE, screen.automaticCheck.getVisibility());
        assertEquals(View.GONE, screen.ikev2Check.getVisibility());
        assertTrue(db.getAllVPNRecent().isEmpty());
        db.close();

        // With the flag off, a freshly built screen hides the advanced card and the WireGuard
        // text.
        AppConfig.advancedProtocolsEnabled = false;
        VPNProtocolsActivity basic = open("vpnprotocolopenvpn");
        assertEquals(View.GONE, basic.cardView.getVisibility());
        assertEquals(View.GONE, basic.wireGuardText.getVisibility());
    }

    @Test
    public void withATunnelUpOnlyYesDisconnectsAndStores() throws Exception {
        boolean[] up = {false};
        // The callback gets a null error on success, so up[0] turns true only once the tunnel is
        // up, and the test waits for that.
        wireGuard.startTunnel(CONFIG, "wg0", Collections.emptySet(), error -> { up[0] = error == null; return kotlin.Unit.INSTANCE; });
        PanelRule.await(() -> up[0]);
        VPNProtocolsActivity screen = open("vpnprotocolwireguard");
        // Picking the protocol already stored while its tunnel is up leaves the tunnel running.
        screen.wireGuardLayout.performClick();
        assertEquals(Tunnel.State.UP, wireGuard.getCurrentState());

        // Negative keeps both the tunnel and the stored protocol. Positive stops the tunnel,
        // stores the new protocol and moves the check.
        assertEquals("Disconnect from WireGuard Protocol", answer(screen.openVpnLayout, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Tunnel.State.UP, wireGuard.getCurrentState());
        assertEquals("vpnprotocolwireguard", stored());
        answer(screen.openVpnLayout, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Tunnel.State.DOWN, wireGuard.getCurrentState());
        assertEquals("vpnprotocolopenvpn", stored());
        assertEquals(View.VISIBLE, screen.openVpnCheck.getVisibility());

        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("Disconnect from OpenVPN Protocol", answer(screen.automaticLayout, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(VpnStatus.isVPNActive());
        answer(screen.automaticLayout, DialogInterface.BUTTON_POSITIVE);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("vpnprotocolautomatic", stored());

        // The dialog title names the stored protocol, not the running engine. With Automatic
        // stored and OpenVPN reported as connected, it reads "Disconnect from Automatic Protocol".
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("Disconnect from Automatic Protocol", answer(screen.openVpnLayout, DialogInterface.BUTTON_POSITIVE));
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("vpnprotocolopenvpn", stored());
    }

    @Test
    public void logoutAsksAndBackCloses() {
        app.getSharedPreferences("loginPrefs", 0).edit().putString("username", "alice").commit();
        VPNProtocolsActivity screen = open("vpnprotocolopenvpn");
        // The logout menu item asks through a dialog. Confirming clears loginPrefs, starts the
        // login screen and finishes this one.
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("loginPrefs", 0).getAll().isEmpty());
        assertTrue(screen.isFinishing());

        VPNProtocolsActivity again = open("vpnprotocolopenvpn");
        // The back row alone finishes the screen.
        again.backLayout.performClick();
        assertTrue(again.isFinishing());
    }
}
