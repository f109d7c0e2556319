/*
 * Signs in to the local panel server as bob through PanelRule, then drives ConnectionChecker with
 * a Recorder as both its listener and its context, waiting on the recorder's done flag. One test
 * checks the listed services and the fields of the second entry. The other checks the connection
 * counts that come back for the service id saved at sign-in.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavo.intothedarknew.model.pojo.getServicesPojo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.PanelRule;
import testsupport.Recorder;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckerTest {
    @Rule
    public PanelRule panel = new PanelRule();

    @Test
    public void checkConnectionListsTheAccountsServices() throws Exception {
        // The third argument is saved as service_id in loginPrefs; this test leaves it empty.
        panel.signIn("bob", "bob-pass-2", "");
        Recorder recorder = new Recorder(panel.context);
        // The Recorder is passed twice because it is both the listener and a Context wrapping the
        // application.
        new ConnectionChecker(recorder, recorder).checkConnection();
        PanelRule.await(() -> recorder.done);

        assertTrue(recorder.services.getSuccess());
        List<getServicesPojo> services = recorder.services.getServices();
        assertEquals(3, services.size());
        // Index 1 is expected to be the suspended service; its id, user, date and product title
        // come from the sample data in panel-data.json.
        getServicesPojo suspended = services.get(1);
        assertEquals(503, (int) suspended.getId());
        assertEquals(102, (int) suspended.getUserId());
        assertEquals("suspended", suspended.getStatus());
        assertEquals("2026-11-01", suspended.getNextDueDate());
        assertEquals("Standard VPN", suspended.getProducts().getTitle());
    }

    @Test
    public void requestMaxConnectionsOfTheSelectedService() throws Exception {
        // Service 502 is saved as the selected service, so the request is expected to report 5
        // allowed and 2 online connections for it.
        panel.signIn("bob", "bob-pass-2", "502");
        Recorder recorder = new Recorder(panel.context);
        new ConnectionChecker(recorder, recorder).requestMaxConnections();
        PanelRule.await(() -> recorder.done);

        assertTrue(recorder.connections.getSuccess());
        assertEquals(5, (int) recorder.connections.getConnection().getMaxConnections());
        assertEquals(2, (int) recorder.connections.getConnection().getOnlineusers());
    }
}
