/*
 * Checks PreferenceStore against real SharedPreferences under Robolectric. The protocol is read
 * and written through an instance, while the server and WireGuard values go through static setters
 * and getters; each value must read back exactly as written.
 */
package app.vpn;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missingProtocolReadsAsOpenVpnAndIsStored() {
        // An empty store reads as the OpenVPN protocol, and the next line shows the getter also
        // writes that default under "vpnprotocol" in the "shared_pref_new" file, so it is stored
        // and not only returned.
        assertEquals("vpnprotocolopenvpn", new PreferenceStore(context).getVpnProtocol(context));
        assertEquals("vpnprotocolopenvpn", context.getSharedPreferences("shared_pref_new", 0).getString("vpnprotocol", ""));
        // Reading through a new instance after the write shows the choice lives in preferences,
        // not in the object.
        new PreferenceStore(context).setVpnProtocol(context, "vpnprotocolwireguard", "");
        assertEquals("vpnprotocolwireguard", new PreferenceStore(context).getVpnProtocol(context));
    }

    @Test
    public void serverAndWireGuardValuesRoundTrip() {
        // All six keys are written before any is read, so a getter reading a neighbour's key would
        // fail here.
        PreferenceStore.setServerFlag(context, "flag.png");
        PreferenceStore.setServerIp(context, "127.0.0.2");
        PreferenceStore.setServerName(context, "Berlin");
        PreferenceStore.setConnectionTime(context, "1234");
        PreferenceStore.setWireguardConfig(context, "[Interface]");
        PreferenceStore.setWireguardTunnel(context, "wg0");
        assertEquals("flag.png", PreferenceStore.getServerFlag(context));
        assertEquals("127.0.0.2", PreferenceStore.getServerIp(context));
        assertEquals("Berlin", PreferenceStore.getServerName(context));
        assertEquals("1234", PreferenceStore.getConnectionTime(context));
        assertEquals("[Interface]", PreferenceStore.getWireguardConfig(context));
        assertEquals("wg0", PreferenceStore.getWireguardTunnel(context));
    }
}
