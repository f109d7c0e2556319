/*
 * Stand-in for the OpenVPN engine's profile. Written from the app's callers: a profile is made from
 * the text of a .ovpn file (ProfileImportTask), kept by name and UUID (ProfileManager), checked
 * before start (checkProfile), asks for the user's password when the config has "auth-user-pass"
 * (needUserPWInput), and carries the username (mUsername) and password (mPassword) the main
 * screen sets.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class VpnProfile {
    /** Username used when the config has "auth-user-pass". */
    public String mUsername;
    /** Password used when the config has "auth-user-pass". */
    public String mPassword;

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final boolean authUserPass;

    private VpnProfile(String name, boolean authUserPass) {
        this.name = name;
        this.authUserPass = authUserPass;
    }

    /** Reads a .ovpn config; it must name a server ("remote host [port]"). */
    public static VpnProfile parse(String name, String config) throws IOException {
        boolean hasRemote = false;
        boolean authUserPass = false;
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length >= 2) {
                hasRemote = true;
            } else if (words[0].equals("auth-user-pass")) {
                authUserPass = true;
            }
        }
        if (!hasRemote) {
            throw new IOException("The config names no server (remote)");
        }
        return new VpnProfile(name, authUserPass);
    }

    public String getName() {
        return name;
    }

    /** Checks the profile; returns the string id of the result. The server was checked on import. */
    public int checkProfile(Context context) {
        // Always gives the id of no_error_found, while the OpenVPN library's checkProfile inspects
        // the profile's settings and returns the id of the first problem it finds.
        return context.getResources().getIdentifier("no_error_found", "string", context.getPackageName());
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getUUIDString() {
        return uuid.toString();
    }

    /** 0 when the profile can start, else the kind of password still needed (3: the user's password). */
    public int needUserPWInput(String transientCertOrPkcs12Password, String transientAuthPassword) {
        if (authUserPass && isEmpty(transientAuthPassword) && isEmpty(mPassword)) {
            return 3;
        }
        return 0;
    }

    /** True when the config asks for a username and password that the profile doesn't have. */
    public boolean needsCredentials() {
        return authUserPass && (isEmpty(mUsername) || isEmpty(mPassword));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
