/*
 * Sends real pings with LatencyProbe: a reachable address must report a latency within its
 * timeout, and an address that cannot be parsed must fail with IOException.
 */
package app.network;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;

public class LatencyProbeTest {
    @Test
    public void aReachableHostGivesItsLatency() throws Exception {
        float latency = LatencyProbe.forAddress("127.0.0.11").setTimeout(1000).ping().getLatency();
        // The latency must be positive and below the same 1000 that was set as the timeout.
        assertTrue(latency > 0 && latency < 1000);
    }

    /**
     * The expected IOException comes from ping, before any latency is read.
     */
    @Test(expected = IOException.class)
    public void anUnresolvableHostThrows() throws Exception {
        // An invalid address literal: rejected without asking any resolver.
        LatencyProbe.forAddress("[no-such-host]").setTimeout(1000).ping();
    }
}
