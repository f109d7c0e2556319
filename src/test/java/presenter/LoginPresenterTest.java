/*
 * Runs LoginPresenter against the local panel server for a right password, a wrong one and a panel
 * nobody listens on, and reads what it reported from a Recorder.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.vpn.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.PanelRule;
import testsupport.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * Each call builds a fresh Recorder and presenter, so results never carry over from an earlier
     * login; await fails the test after 10 s if no callback arrives.
     */
    private Recorder login(String username, String password) throws InterruptedException {
        Recorder recorder = new Recorder(panel.context);
        new LoginPresenter(recorder, recorder).login(username, password);
        PanelRule.await(() -> recorder.done);
        return recorder;
    }

    @Test
    public void rightPasswordGivesTokenAndUserId() throws Exception {
        Recorder recorder = login("alice", "alice-pass-1");
        assertTrue(recorder.login.getSuccess());
        assertFalse(recorder.login.getAccessToken().isEmpty());
        assertEquals(101, (int) recorder.login.getUser().getId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Bob's password under alice's name: the panel still answers, so the result comes through
        // onLoginValidated with success false and no token.
        Recorder recorder = login("alice", "bob-pass-2");
        assertFalse(recorder.login.getSuccess());
        assertNull(recorder.login.getAccessToken());
    }

    @Test
    public void unreachablePanelIsARequestError() throws Exception {
        // This overrides the URL PanelRule set before the test, so the login goes to a closed
        // port; the failure arrives through onRequestError and login stays null.
        AppConfig.serverUrl = PanelRule.closedAddress();
        Recorder recorder = login("alice", "alice-pass-1");
        assertNull(recorder.login);
        assertNotNull(recorder.error);
    }
}
