/*
 * Times one reachability check to a host and keeps the elapsed time. An instance is built by
 * forAddress and configured fluently before ping.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;

/** Round-trip time to a host: forAddress(host).setTimeout(ms).ping().getLatency(). */
public class LatencyProbe {
    private final String host;
    /**
     * Milliseconds handed to isReachable.
     */
    private int timeout = 1000;
    /**
     * Stays 0 until a ping succeeds; a failed ping keeps the previous value.
     */
    private float latency;

    private LatencyProbe(String host) {
        this.host = host;
    }

    public static LatencyProbe forAddress(String host) {
        return new LatencyProbe(host);
    }

    public LatencyProbe setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /** Reaches the host once; throws if it can't be resolved or doesn't answer within the timeout. */
    public LatencyProbe ping() throws IOException {
        InetAddress address = InetAddress.getByName(host);
        // The clock starts after name resolution, so DNS lookup time is not counted in the
        // latency.
        long start = System.nanoTime();
        // An unanswered check becomes an IOException, so callers handle failed resolution and
        // timeout in the same catch.
        if (!address.isReachable(timeout)) {
            throw new IOException(host + " is unreachable");
        }
        // Nanoseconds to milliseconds: 12_500_000 ns elapsed gives 12.5.
        latency = (System.nanoTime() - start) / 1_000_000f;
        return this;
    }

    /** Milliseconds the last ping took. */
    public float getLatency() {
        return latency;
    }
}
