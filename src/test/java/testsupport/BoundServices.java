package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;

import org.robolectric.Robolectric;
import org.strongswan.android.logic.VpnStateService;

/** Does what the device does when a screen binds a VPN service: creates it and hands over its binder. */
public class BoundServices {
    public static void register(Application app) {
        register(app, OpenVPNService.class, new Intent(OpenVPNService.START_SERVICE));
        register(app, OpenVPNStatusService.class, new Intent());
        register(app, VpnStateService.class, new Intent());
    }

    private static void register(Application app, Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
    }
}
