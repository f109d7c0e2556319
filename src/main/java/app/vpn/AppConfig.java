/*
 * Global mutable settings that the screens read and write directly: fixed options at the top, then
 * the connection details of the selected server. As plain statics they last only as long as the
 * process and are not synchronized.
 */
package app.vpn;

import org.json.JSONArray;

/** App-wide settings and the server in use. String fields start empty. */
public class AppConfig {
    /** The panel's address, ending with "/"; entered on the login form (custom server mode). */
    public static String serverUrl = "";
    /** The login form asks for the panel's address. */
    public static boolean customServerMode = true;
    public static String signupUrl = "https://vpn-panel.example/auth/signup";
    /** Check the internet before each panel request. */
    public static boolean internetCheckEnabled = true;
    /** The address the internet checks ask. */
    public static String internetCheckUrl = "https://www.google.com";
    /** Latency probe timeout in milliseconds; a server that doesn't answer sorts at this plus 1000. */
    public static int latencyTimeout = 1000;
    /** Secret of the QR server list signature (a placeholder of the sign-in kind). */
    public static final String CLIENT_SECRET = "CLIENT_SECRET_PLACEHOLDER";
    /** Logout also wipes the default preferences (the saved panel address). */
    public static boolean clearDefaultPreferences = false;
    /** Shows the WireGuard protocol. */
    public static boolean advancedProtocolsEnabled = true;
    public static boolean usePowerIcon = true;

    /**
     * Details of the selected server. AppUtils.clearSelectedServer resets them all except
     * profileFileName, profilePath, vpnUsername and vpnPassword.
     */
    public static String activeProtocol = "";
    public static String caPem = "";
    public static String flagUrl = "";
    public static String gateway = "";
    public static String groupName = "";
    public static String ikev2Port = "";
    public static String openVpnPort = "";
    public static String wireGuardPort = "";
    public static String ovpnConfig = "";
    public static String profileFileName = "";
    public static String profileName = "";
    public static String profilePath = "";
    public static String serverFilePath = "";
    public static String serverId = "";
    public static String serverIp = "";
    public static String serverType = "";
    public static String vpnUsername = "";
    public static String vpnPassword = "";
    /**
     * Null until set; clearSelectedServer puts it back to null, while the string fields go back to
     * "".
     */
    public static JSONArray loadBalancer;
}
