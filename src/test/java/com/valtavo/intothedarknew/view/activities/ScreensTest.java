/*
 * Smoke tests that the launcher reaches LoginActivity and that each screen opens from a plain
 * intent with its key views present. The open helper points each intent at its activity class and
 * runs the full Robolectric lifecycle. Screens that read shared state get it first:
 * ServiceSelector for the services list and ServerCache for the main screen.
 */
package com.valtavo.intothedarknew.view.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerCache;
import app.data.ServiceSelector;

import com.google.gson.Gson;
import com.valtavo.intothedarknew.R;
import com.valtavo.intothedarknew.model.ServerListModel;
import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import de.blinkt.openvpn.LaunchVPN_IKEV2;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.BoundServices;
import testsupport.PanelRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public PanelRule panel = new PanelRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the class on the intent it is given, so extras the caller added are kept.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    @Test
    public void launcherReachesLoginWithItsFieldsAndButtons() throws Exception {
        // Takes the launcher from the package manager instead of naming it, so the test follows
        // the manifest, which must point at SplashActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(SplashActivity.class, launcher);
        Robolectric.buildActivity(launcher, launch).setup();
        // Advancing two seconds lets the splash screen's delayed start run; the started intent is
        // then read from the application shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The three input fields must be EditText, the login button clickable and the QR link a
        // TextView.
        for (int id : new int[]{R.id.usernamefield, R.id.passwordfield, R.id.serverUrlFiled}) {
            assertTrue(login.findViewById(id) instanceof EditText);
        }
        assertTrue(login.findViewById(R.id.login_button).isClickable());
        assertTrue(login.findViewById(R.id.qr_code_text) instanceof TextView);
    }

    @Test
    public void eachScreenOpensFromTheAppsIntent() {
        BoundServices.register(app);
        // NoInternetActivity gets the "from" extra that LoginActivity sends.
        assertTrue(open(NoInternetActivity.class, new Intent().putExtra("from", "login")).findViewById(R.id.retryButton) instanceof Button);
        assertTrue(open(QrCodeScannerActivity.class, new Intent()).findViewById(R.id.scannerView) instanceof ZXingScannerView);

        // One parsed service added twice gives the services screen two rows; the same service is
        // also the selected one.
        getServicesPojo service = new Gson().fromJson("{\"id\":7,\"userid\":3,\"status\":\"active\",\"nextduedate\":\"2027-01-31\",\"product\":{\"title\":\"Pro\"}}", getServicesPojo.class);
        ServiceSelector.getInstance().setServices(new ArrayList<>(Arrays.asList(service, service)));
        ServiceSelector.getInstance().setSelectedService(service);
        RecyclerView services = open(MultipleServicesActivity.class, new Intent()).findViewById(R.id.servicesRecycler);
        // Counts adapter items, not children, since this list is never laid out here.
        assertEquals(2, services.getAdapter().getItemCount());

        ServerListModel server = new ServerListModel();
        server.setServerName("Frankfurt");
        server.setServerIP("127.0.0.11");
        server.setGroupName("Germany");
        server.setLatency(12f);
        // One server with a group and latency in ServerCache lets the main screen show location
        // text containing Frankfurt.
        ServerCache.getInstance().setServers(new ArrayList<>(Arrays.asList(server)));
        Activity main = open(LaunchVPN_IKEV2.class, new Intent());
        assertNotNull(main.findViewById(R.id.fabButton));
        assertTrue(((TextView) main.findViewById(R.id.serverLocationText)).getText().toString().contains("Frankfurt"));

        // The remaining screens need no prepared state; each only has to inflate its key view.
        Activity settings = open(SettingsActivity.class, new Intent());
        assertNotNull(settings.findViewById(R.id.darkModeSwitch));
        assertNotNull(open(VPNProtocolsActivity.class, new Intent()).findViewById(R.id.vpn_openvpn_layout));
        assertNotNull(open(AppListActivity.class, new Intent()).findViewById(R.id.appsRecycler));
    }
}
