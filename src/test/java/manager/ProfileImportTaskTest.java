/*
 * Imports a small .ovpn file through ProfileImportTask under Robolectric, then checks that the
 * listener heard only success and that ProfileManager finds the profile by the name it was given.
 * The result may be delivered through the main looper, so the test sleeps and idles that looper
 * until a callback arrives.
 */
package manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileImportTaskTest {

    @Test
    public void importedProfileIsFoundByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "Paris127.0.0.3.ovpn");
        // The config has a remote line, which VpnProfile.parse in this program requires before it
        // accepts a profile, and auth-user-pass, so the profile will ask for credentials.
        Files.write(file.toPath(), "remote 127.0.0.3 1194\nclient\nauth-user-pass\n".getBytes());
        List<String> results = new ArrayList<>();

        new ProfileImportTask(context, new FileInputStream(file), "Paris", file.getPath(), "Paris", new ProfileImportTask.Listener() {
            @Override
            public void onImported() {
                results.add("imported");
            }

            @Override
            public void onImportFailed(String message) {
                results.add(message);
            }
        }).execute();
        // At most 500 rounds of 10 ms, about 5 s; if nothing arrives the list stays empty and the
        // assertion below fails showing [].
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Comparing the list's text also catches a failure message or a second callback, not only
        // a missing success.
        assertEquals("[imported]", results.toString());
        assertNotNull(ProfileManager.getInstance(context).getProfileByName("Paris"));
    }
}
