/*
 * Launches the app from its manifest launch intent under Robolectric with the panel server
 * running, then walks up to four screens. Each activity is built and set up, the main looper is
 * idled for three seconds, its visible text views are printed, and the next started activity's
 * intent is followed. A screen that starts nothing but has the sign-in button gets its server,
 * username and password fields filled and the button clicked, and whatever that starts is followed
 * instead. The panel is stopped in finally even when a screen throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.vpn.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import panel.PanelServer;

/**
 * Starts the app as a device would (README: `mvn -q -B -o test -Dtest=AppStart`): the panel stand-in runs
 * on 127.0.0.1 with its sample data, and Robolectric launches the manifest's launcher activity, then
 * follows the screens it opens, printing what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The port is read back below with port(), so the printed and typed address uses the one
        // actually opened.
        PanelServer panel = new PanelServer(0, Paths.get("stubs/panel/panel-data.json"));
        panel.start();
        String address = "http://127.0.0.1:" + panel.port() + "/";
        // Only the internet check URL is set here; the panel address reaches the app through the
        // server field filled in on the sign-in screen.
        AppConfig.internetCheckUrl = address;
        System.out.println("Panel stand-in at " + address + " (accounts alice / alice-pass-1, bob / bob-pass-2)");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // The screen < 4 cap keeps screens that keep starting each other from looping forever.
            for (int screen = 0; intent != null && screen < 4; screen++) {
                // The intent names its target by class name; asSubclass throws ClassCastException
                // if that class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                System.out.println("\n== " + type.getSimpleName());
                print(activity.getWindow().getDecorView(), "  ");
                // Takes the next activity start recorded by the shadow application, or null when
                // this screen started none.
                intent = shadowOf(app).getNextStartedActivity();
                // Only a screen that started nothing and has login_button gets the form filled;
                // any other screen that starts nothing ends the loop.
                if (intent == null && activity.findViewById(com.valtavo.intothedarknew.R.id.login_button) != null) {
                    ((EditText) activity.findViewById(com.valtavo.intothedarknew.R.id.serverUrlFiled)).setText(address);
                    ((EditText) activity.findViewById(com.valtavo.intothedarknew.R.id.usernamefield)).setText("alice");
                    ((EditText) activity.findViewById(com.valtavo.intothedarknew.R.id.passwordfield)).setText("alice-pass-1");
                    activity.findViewById(com.valtavo.intothedarknew.R.id.login_button).performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                    intent = shadowOf(app).getNextStartedActivity();
                    System.out.println("  (signed in as alice: " + (intent == null
                            ? "the sign-in button only disabled itself: the device and package check fails on this machine)"
                            : "opens " + intent.getComponent().getShortClassName() + ")"));
                }
            }
        } finally {
            panel.stop();
        }
    }

    /** Prints the shown views that carry text, with their ids. */
    private static void print(View view, String indent) {
        // Returning here also skips a hidden group's children, because the ViewGroup walk comes
        // after.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // A view without an id prints an empty id, since looking up a resource name for NO_ID
            // would throw.
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // Buttons extend TextView, so a clickable TextView that is not an EditText is labelled
            // button.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            System.out.println(indent + kind + " " + id + ": \"" + ((TextView) view).getText() + "\""
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat list rather than a nested
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
