/*
 * Drives ServerListLoader.fetchServers with a Recorder as both its constructor argument and its
 * listener, then inspects the ordered calls the recorder logs: two booleans and then the raw JSON
 * answer or null. A signed-in session yields the server list grouped by region; a bearer token the
 * panel never issued yields null in place of the answer.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testsupport.PanelRule;
import testsupport.Recorder;

@RunWith(RobolectricTestRunner.class)
public class ServerListLoaderTest {
    @Rule
    public PanelRule panel = new PanelRule();

    /**
     * One recorder takes every callback, so the calls list keeps their order; awaiting done keeps
     * indices 0 to 2 stable.
     */
    private Recorder fetchServers() throws InterruptedException {
        Recorder recorder = new Recorder(panel.context);
        ServerListLoader loader = new ServerListLoader(recorder);
        loader.setListener(recorder);
        loader.fetchServers();
        PanelRule.await(() -> recorder.done);
        return recorder;
    }

    @Test
    public void fetchServersGivesTheServerList() throws Exception {
        panel.signIn("alice", "alice-pass-1", "501");
        Recorder recorder = fetchServers();

        // True then false comes first in both outcomes, so only the third entry tells success from
        // failure.
        assertEquals(Arrays.asList(true, false), recorder.calls.subList(0, 2));
        JSONObject answer = new JSONObject((String) recorder.calls.get(2));
        assertEquals("true", answer.getString("success"));
        // The answer nests servers by region: servers.server.Europe is an array whose first entry
        // is Frankfurt, and its flag path is joined onto AppConfig.serverUrl.
        JSONObject frankfurt = answer.getJSONObject("servers").getJSONObject("server").getJSONArray("Europe").getJSONObject(0);
        assertEquals("Frankfurt", frankfurt.getString("server_name"));
        assertEquals("127.0.0.11", frankfurt.getString("server_ip"));
        assertEquals(AppConfig.serverUrl + "flags/de.png", frankfurt.getString("flag"));
    }

    @Test
    public void aWrongTokenGetsNoList() throws Exception {
        panel.signIn("alice", "alice-pass-1", "501");
        // Replaces the stored bearer token after sign-in, so the fetch goes out with a token the
        // panel rejects.
        panel.context.getSharedPreferences("loginPrefs", 0).edit().putString("bearer_token", "not-issued").commit();
        Recorder recorder = fetchServers();

        assertEquals(Arrays.asList(true, false), recorder.calls.subList(0, 2));
        assertNull(recorder.calls.get(2));
    }
}
