/*
 * Reads and writes string settings in four SharedPreferences files: server flag, IP and name in
 * "serversDetails", the value under "coonTime", two WireGuard strings in "wireguard_config", and
 * the VPN protocol with the last VPN in "shared_pref_new". Every getter returns an empty string
 * when its key is absent. Every setter writes with apply(), which updates the in-memory values at
 * once and saves to disk in the background, so a get right after a set in the same process already
 * sees the new value.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public static String getServerFlag(Context context) {
        // An empty string is returned both for a flag never set and for one set to an empty
        // string, so callers can't tell these apart.
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE);
        return sharedPreferences.getString("serverFlag", "");
    }

    public static String getServerIp(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE);
        return sharedPreferences.getString("serverIP", "");
    }

    public static String getServerName(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE);
        return sharedPreferences.getString("serverName", "");
    }

    public static String getConnectionTime(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("coonTime", Context.MODE_PRIVATE);
        return sharedPreferences.getString("coonTime", "");
    }

    public static String getWireguardConfig(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("wireguard_config", Context.MODE_PRIVATE);
        // The config and the tunnel share one file under different keys, so each can be set
        // without touching the other.
        return sharedPreferences.getString("wireguard_config", "");
    }

    public static String getWireguardTunnel(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("wireguard_config", Context.MODE_PRIVATE);
        return sharedPreferences.getString("wireguard_tunnel", "");
    }


    public static void setServerFlag(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE).edit();
        edit.putString("serverFlag", value);
        edit.apply();
    }

    public static void setServerIp(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE).edit();
        edit.putString("serverIP", value);
        edit.apply();
    }

    public static void setServerName(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("serversDetails", Context.MODE_PRIVATE).edit();
        edit.putString("serverName", value);
        edit.apply();
    }

    public static void setConnectionTime(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("coonTime", Context.MODE_PRIVATE).edit();
        edit.putString("coonTime", value);
        edit.apply();
    }

    public static void setWireguardConfig(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("wireguard_config", Context.MODE_PRIVATE).edit();
        edit.putString("wireguard_config", value);
        edit.apply();
    }

    public static void setWireguardTunnel(Context context, String value) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("wireguard_config", Context.MODE_PRIVATE).edit();
        edit.putString("wireguard_tunnel", value);
        edit.apply();
    }

    public String getVpnProtocol(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("shared_pref_new", Context.MODE_PRIVATE);
        // An absent or empty protocol is replaced by "vpnprotocolopenvpn", and that write also
        // resets lastvpn to empty.
        if (sharedPreferences.getString("vpnprotocol", "").equals("")) {
            setVpnProtocol(context, "vpnprotocolopenvpn", "");
        }
        // Read again rather than returning the constant: apply() has already updated the in-memory
        // map, so this returns the value just stored, or the one that was there before.
        return sharedPreferences.getString("vpnprotocol", "");
    }

    public void setVpnProtocol(Context context, String protocol, String lastVpn) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("shared_pref_new", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("vpnprotocol", protocol);
        // lastvpn is always overwritten, even with an empty string, so a caller that only wants to
        // change the protocol must pass the old value to keep it.
        edit.putString("lastvpn", lastVpn);
        edit.apply();
    }
}
