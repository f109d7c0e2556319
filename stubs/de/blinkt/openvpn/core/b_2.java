/*
 * Stand-in for the OpenVPN engine's build information. g() is the engine's identifier (name and
 * version); Splash and Login keep a digest of it for the licence-type check.
 */
package de.blinkt.openvpn.core;

public final class b_2 {
    private static final String ENGINE = "OpenVPN 2.6 engine stand-in";

    private b_2() {
    }

    public static String g() {
        return ENGINE;
    }
}
