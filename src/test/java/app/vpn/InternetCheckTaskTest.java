/*
 * Runs InternetCheckTask once per test and asserts what it reports through a Recorder: first the
 * online flag, then the tag the task was given. The helper blocks on the recorder's done flag so
 * the calls list is complete before any assertion reads it.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testsupport.PanelRule;
import testsupport.Recorder;

@RunWith(RobolectricTestRunner.class)
public class InternetCheckTaskTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * Starts one check tagged "validateLogin" and waits until the recorder marks itself done;
     * without the wait the calls list could still be empty.
     */
    private Recorder check() throws InterruptedException {
        Recorder recorder = new Recorder(panel.context);
        new InternetCheckTask(recorder, "validateLogin").execute();
        PanelRule.await(() -> recorder.done);
        return recorder;
    }

    @Test
    public void onlineWhenTheCheckedAddressAnswers() throws Exception {
        assertEquals(Arrays.asList(true, "validateLogin"), check().calls);
    }

    @Test
    public void offlineWhenItDoesNot() throws Exception {
        // Aiming the check at the rule's closed address must turn the first recorded value to
        // false, while the tag comes back unchanged.
        AppConfig.internetCheckUrl = PanelRule.closedAddress();
        assertEquals(Arrays.asList(false, "validateLogin"), check().calls);
    }
}
