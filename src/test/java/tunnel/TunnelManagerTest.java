package tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.vpn.PreferenceStore;

import com.wireguard.android.backend.Tunnel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TunnelManagerTest {
    /**
     * A complete config with interface and peer sections; the first test needs it to parse, since
     * unparsable text reaches the callback as an error.
     */
    private static final String CONFIG = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\n"
            + "Address = 10.8.0.2/32\nDNS = 127.0.0.53\n\n[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\n"
            + "AllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.2:51820\n";

    private final Context context = RuntimeEnvironment.getApplication();

    private Exception start(TunnelManager manager, String config) throws InterruptedException {
        AtomicReference<Exception> result = new AtomicReference<>();
        // A lambda cannot assign a local, so a one-element array carries the flag; a separate flag
        // is needed because a null error is the success result.
        boolean[] called = {false};
        manager.startTunnel(config, "wg0", Collections.singleton("com.example.app"), error -> {
            called[0] = true;
            result.set(error);
            // The callback is a Kotlin function type returning Unit, so the Java lambda must
            // return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        // Up to 200 rounds of 10 ms, about 2 s, idling the main looper so a callback posted there
        // can run.
        for (int i = 0; i < 200 && !called[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(called[0]);
        return result.get();
    }

    @Test
    public void startBringsTheTunnelUpAndStopBringsItDown() throws Exception {
        TunnelManager manager = new TunnelManager(context);
        assertNull(start(manager, CONFIG));
        assertEquals(Tunnel.State.UP, manager.getTunnelState().getValue());
        assertEquals(CONFIG, PreferenceStore.getWireguardConfig(context));
        assertEquals("wg0", PreferenceStore.getWireguardTunnel(context));
        assertFalse(PreferenceStore.getConnectionTime(context).isEmpty());
        // The default false means this passes only if the flag was actually written as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restartvpnonboot", false));
        assertEquals("wg0", manager.getActiveTunnel().getName());

        manager.stopTunnel();
        // Idled once so anything stopTunnel posted to the main looper has run before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tunnel.State.DOWN, manager.getCurrentState());
        // The default true means this passes only if the flag was written as false, not merely
        // left absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restartvpnonboot", true));
    }

    @Test
    public void configThatDoesNotParseReachesTheCallback() throws Exception {
        assertNotNull(start(new TunnelManager(context), "not a config"));
    }
}
