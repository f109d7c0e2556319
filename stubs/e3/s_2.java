/*
 * Stand-in for the OpenVPN engine's profile. Written from the app's callers: a profile is made from
 * the text of a .ovpn file (ProfileImportTask), kept by name and UUID (n_2), checked before start
 * (g), asks for the user's password when the config has "auth-user-pass" (P), and carries the
 * username (E) and password (D) the main screen sets.
 */
package e3;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class s_2 {
    /** Username used when the config has "auth-user-pass". */
    public String E;
    /** Password used when the config has "auth-user-pass". */
    public String D;

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final boolean authUserPass;

    private s_2(String name, boolean authUserPass) {
        this.name = name;
        this.authUserPass = authUserPass;
    }

    /** Reads a .ovpn config; it must name a server ("remote host [port]"). */
    public static s_2 parse(String name, String config) throws IOException {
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
        return new s_2(name, authUserPass);
    }

    public String getName() {
        return name;
    }

    /** Checks the profile; returns the string id of the result. The server was checked on import. */
    public int g(Context context) {
        return context.getResources().getIdentifier("no_error_found", "string", context.getPackageName());
    }

    public UUID H() {
        return uuid;
    }

    public String I() {
        return uuid.toString();
    }

    /** 0 when the profile can start, else the kind of password still needed (3: the user's password). */
    public int P(String transientCertOrPkcs12Password, String transientAuthPassword) {
        if (authUserPass && isEmpty(transientAuthPassword) && isEmpty(D)) {
            return 3;
        }
        return 0;
    }

    /** True when the config asks for a username and password that the profile doesn't have. */
    public boolean needsCredentials() {
        return authUserPass && (isEmpty(E) || isEmpty(D));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
