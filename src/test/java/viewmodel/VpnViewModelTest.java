/*
 * Signs in as alice with service 501, then asks VpnViewModel for a server's client config using
 * the token, service and user id that signIn saved, and collects what the config LiveData emits.
 * Server 1 gives a successful response whose config contains a PrivateKey; server 999 gives a
 * response with success false.
 */
package viewmodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.valtavo.intothedarknew.wireguard.model.ClientConfigResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.PanelRule;

@RunWith(RobolectricTestRunner.class)
public class VpnViewModelTest {
    @Rule
    public PanelRule panel = new PanelRule();

    private ClientConfigResponse fetch(String serverId) throws InterruptedException {
        SharedPreferences prefs = panel.context.getSharedPreferences("loginPrefs", 0);
        VpnViewModel model = new VpnViewModel();
        List<ClientConfigResponse> responses = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every emitted value is added to the list;
        // the observer is never removed, but each fetch builds its own model.
        model.getConfigResponse().observeForever(responses::add);
        // A key missing from loginPrefs is sent as an empty string.
        model.fetchClientConfig(prefs.getString("bearer_token", ""), prefs.getString("service_id", ""),
                prefs.getString("active_user_id", ""), serverId);
        // Only the first emitted response is returned; await fails the test after 10 s if none
        // arrives.
        PanelRule.await(() -> !responses.isEmpty());
        return responses.get(0);
    }

    @Test
    public void deliversThePanelsConfigAndNoSuccessForAnUnknownServer() throws Exception {
        panel.signIn("alice", "alice-pass-1", "501");

        ClientConfigResponse response = fetch("1");
        assertTrue(response.getSuccess());
        assertTrue(response.getData().getClient_config().contains("PrivateKey"));

        assertFalse(fetch("999").getSuccess());
    }
}
