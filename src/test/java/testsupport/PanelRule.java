/*
 * Starts the panel server with its sample data before each test, points AppConfig's server and
 * internet check URLs at it, and stops it after the test. signIn logs in through LoginPresenter
 * and writes the result to the loginPrefs preferences that ConnectionChecker and VpnViewModel
 * tests read back. await and closedAddress are shared helpers for waiting on callbacks and for an
 * address with no listener.
 */
package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.vpn.AppConfig;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import panel.PanelServer;
import presenter.LoginPresenter;

/** Runs the panel stand-in on 127.0.0.1 for a test and points the app at it. */
public class PanelRule extends ExternalResource {
    public PanelServer panel;
    public Context context;

    @Override
    protected void before() throws Throwable {
        panel = new PanelServer(0, Paths.get("stubs/panel/panel-data.json"));
        panel.start();
        AppConfig.serverUrl = "http://127.0.0.1:" + panel.port() + "/";
        AppConfig.internetCheckUrl = AppConfig.serverUrl;
        context = RuntimeEnvironment.getApplication();
    }

    @Override
    protected void after() {
        panel.stop();
    }

    /** Signs in through LoginPresenter and saves the token, service and user as the screens do. */
    public void signIn(String username, String password, String serviceId) throws InterruptedException {
        Recorder recorder = new Recorder(context);
        new LoginPresenter(recorder, recorder).login(username, password);
        await(() -> recorder.done);
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so later code in the same test
        // reads these values at once. If the login ends in onRequestError instead, recorder.login
        // is null and this throws NullPointerException.
        context.getSharedPreferences("loginPrefs", 0).edit()
                .putString("bearer_token", recorder.login.getAccessToken())
                .putString("service_id", serviceId)
                .putString("active_user_id", recorder.login.getUser().getId().toString())
                .commit();
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed before the first check, so a condition that never holds fails the
        // test after about 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idling runs whatever was posted to the main looper, which is where callbacks that
            // flip the condition can run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The address of a local port nothing listens on. */
    public static String closedAddress() throws Exception {
        // The socket takes a free port and is closed on leaving the try, so the returned address
        // points at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
