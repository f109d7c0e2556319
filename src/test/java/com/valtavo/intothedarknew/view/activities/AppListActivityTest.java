/*
 * Verifies that apps ticked on AppListActivity are stored as disallowed and then kept out of the
 * WireGuard tunnel the main screen starts. A Robolectric shadow of GoBackend captures the Config
 * handed to setState and then delegates to the real backend, so the tunnel really comes up and the
 * test can read its excluded applications. The flow runs in order: install packages, open the
 * list, toggle checkboxes, start the tunnel, compare the captured excluded set.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerCache;

import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.database.VPNProfileDatabase;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import testsupport.BoundServices;
import testsupport.PanelRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppListActivityTest.RecordingGoBackend.class)
public class AppListActivityTest {
    @Rule
    public PanelRule panel = new PanelRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's WireGuard backend, recording the config it is handed (where the excluded apps are). */
    @Implements(GoBackend.class)
    public static class RecordingGoBackend {
        /**
         * Static so the test can read it after the activity has run; a setState call with a null
         * config keeps the previous value instead of erasing it.
         */
        static Config config;
        @RealObject GoBackend real;

        @Implementation
        public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config c) throws Exception {
            config = c != null ? c : config;
            // Goes through the reflector's @Direct method to the unshadowed setState, so the state
            // change really happens.
            return reflector(Backend.class, real).setState(tunnel, state, c);
        }

        @ForType(GoBackend.class)
        interface Backend {
            @Direct Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config c) throws Exception;
        }
    }

    /**
     * Registers a package with a plain label through the shadow package manager, so the activity's
     * app list can find it.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void checkedAppsShowCheckedAndStayOutOfTheTunnelTheMainScreenStarts() throws Exception {
        install("org.example.mail", "Mail");
        install("org.example.maps", "Maps");
        VPNProfileDatabase db = new VPNProfileDatabase(app);
        db.addDisallowedApp("org.example.mail");
        // Mail is stored as disallowed before the screen opens, so its checkbox has to start
        // checked from the database.
        AppListActivity screen = Robolectric.buildActivity(AppListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.appsRecycler);
        // Measuring and laying out the list in a 1000 by 2000 area makes the RecyclerView bind its
        // rows; the next assert requires one child per app.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(screen.apps.size(), list.getChildCount());
        CheckBox maps = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString();
            CheckBox check = list.getChildAt(i).findViewById(R.id.appCheck);
            // Only Mail may be checked; the app name serves as the failure message.
            assertEquals(name, name.equals("Mail"), check.isChecked());
            maps = name.equals("Maps") ? check : maps;
        }
        // Two clicks tick and untick Maps, leaving Mail as the one stored app; the third click
        // ticks it again so both packages are disallowed when the tunnel starts.
        maps.performClick();
        maps.performClick();
        assertEquals(1, db.getDisallowedApps().size());
        maps.performClick();

        BoundServices.register(app);
        ServerListModel server = new ServerListModel();
        server.setServerName("Frankfurt");
        server.setServerIP("127.0.0.11");
        server.setLatency(12f);
        // The main screen takes its servers from ServerCache, so one server with a latency is
        // placed there before it opens.
        ServerCache.getInstance().setServers(new ArrayList<>(Arrays.asList(server)));
        LaunchVPN_IKEV2 main = Robolectric.buildActivity(LaunchVPN_IKEV2.class, new Intent()).setup().get();
        // A complete config with one interface and one peer is set on the activity directly,
        // together with the profile name, so connecting needs no fetch.
        main.wgConfigText = "[Interface]\nPrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs=\nAddress = 10.8.0.2/32\n\n"
                + "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.2:51820\n";
        main.wgProfileName = "Frankfurt";
        main.connectWireGuardTunnel();
        // The user allows the VPN when the system asks.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Polls until the tunnel manager reports UP, by which time the shadow has captured the
        // config.
        PanelRule.await(() -> main.tunnelManager.getCurrentState() == Tunnel.State.UP);
        // The excluded set must equal both ticked packages, showing the stored list reaches the
        // config's interface section.
        assertEquals(new HashSet<>(Arrays.asList("org.example.mail", "org.example.maps")), RecordingGoBackend.config.getInterface().getExcludedApplications());
        // Stops the tunnel and closes the database so no running tunnel or open handle outlives
        // the test.
        main.tunnelManager.stopTunnel();
        db.close();
    }
}
