/*
 * Lets screens that bind the OpenVPN, OpenVPN status and strongSwan state services receive working
 * binders under Robolectric. Each service is built and created, then the binder from its onBind is
 * registered with the shadow application for that service's intent.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNStatusService;

import org.robolectric.Robolectric;
import org.strongswan.android.logic.VpnStateService;

/** Does what the device does when a screen binds a VPN service: creates it and hands over its binder. */
public class BoundServices {
    public static void register(Application app) {
        // OpenVPNService is registered with its START_SERVICE action, so its intent carries that
        // action; the other two intents carry none.
        register(app, OpenVPNService.class, OpenVPNService.START_SERVICE);
        register(app, OpenVPNStatusService.class, null);
        register(app, VpnStateService.class, null);
    }

    private static void register(Application app, Class<? extends Service> type, String action) {
        Intent intent = new Intent(app, type).setAction(action);
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
}
