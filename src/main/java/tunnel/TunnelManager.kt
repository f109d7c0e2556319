/*
 * Wraps the WireGuard Go backend behind one shared instance from getInstance. startTunnel parses a
 * config string on an IO coroutine, rebuilds the interface to exclude the given apps and brings
 * the tunnel up. It then reports success or failure to the callback on the main thread. Backend
 * state changes flow into tunnelState and into stored preferences that mark whether to restart the
 * tunnel on boot. stopTunnel brings the active tunnel down and publishes DOWN.
 */
package tunnel

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.vpn.PreferenceStore
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TunnelManager(val context: Context) {

    val backend = GoBackend(context)
    private var tunnel: Tunnel? = null
    var activeTunnel: Tunnel? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The state is null until the first backend state change or stopTunnel, and getCurrentState
     * reads this same value.
     */
    private val _tunnelState = MutableLiveData<Tunnel.State?>(null)
    val tunnelState: LiveData<Tunnel.State?> = _tunnelState



    fun getCurrentState(): Tunnel.State? {
        return _tunnelState.value
    }

    companion object {
        @Volatile
        private var instance: TunnelManager? = null
        var startTime: Long = 0
        @JvmStatic
        fun getInstance(context: Context): TunnelManager =
            instance ?: synchronized(this) {
                // Only the application context is stored, so the singleton never keeps a caller's
                // Activity alive.
                instance ?: TunnelManager(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Check permission and request if needed.
     */
    fun requestVpnPermission(activity: Activity): Boolean {
        // prepare returns an intent only while the user has not granted VPN consent. In that case
        // the result arrives in the activity with request code 101, and false tells the caller to
        // wait for it.
        val prepareIntent = VpnService.prepare(activity)
        return if (prepareIntent != null) {
            activity.startActivityForResult(prepareIntent, 101)
            false
        } else {
            true
        }
    }
    fun startTunnel(configStr: String, tunnelName: String,excludedApps: Set<String>, callback: (Exception?) -> Unit) {
        scope.launch {
            // Parse or backend exceptions are caught here and handed to callback instead of
            // escaping the coroutine.
            try {
                startTunnelInternal(configStr, tunnelName,excludedApps)
                withContext(Dispatchers.Main) { callback(null) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback(e) }
            }
        }
    }

    suspend fun startTunnelInternal(configStr: String, tunnelName: String,excludedApps: Set<String>) {
        withContext(Dispatchers.IO) {
            val config = Config.parse(ByteArrayInputStream(configStr.toByteArray()))
            val iface = config.`interface`

            // The rebuilt interface copies only the key pair, addresses and DNS servers from the
            // parsed one.
            val rebuiltInterface = Interface.Builder()
                .setKeyPair(iface.keyPair)
                .addAddresses(iface.addresses)
                .addDnsServers(iface.dnsServers)

            excludedApps.forEach { rebuiltInterface.excludeApplication(it) }

            val rebuiltConfig = Config.Builder()
                .setInterface(rebuiltInterface.build())
                .addPeers(config.peers)
                .build()
            tunnel = object : Tunnel {
                override fun getName(): String = tunnelName
                // The backend calls this on each state change, so the connection time is rewritten
                // for every state, DOWN included.
                override fun onStateChange(newState: Tunnel.State) {
                    Log.e("haser", "startInternal")
                    startTime = System.currentTimeMillis()
                    PreferenceStore.setConnectionTime(context,startTime.toString())
                    // On UP the config, the tunnel name and the boot flag are saved. On DOWN only
                    // the boot flag is cleared.
                    if(newState==Tunnel.State.UP) {
                        PreferenceStore.setWireguardConfig(context, configStr)
                        PreferenceStore.setWireguardTunnel(context, tunnelName)
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("restartvpnonboot", true)
                            .apply()
                    } else if (newState==Tunnel.State.DOWN) {
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("restartvpnonboot", false)
                            .apply()
                    }
                    // postValue allows this callback to run off the main thread.
                    _tunnelState.postValue(newState)
                }
            }
            backend.setState(tunnel!!, Tunnel.State.UP, rebuiltConfig)
            // activeTunnel is assigned only if setState returned without throwing.
            activeTunnel = tunnel
        }
    }






    fun stopTunnel() {
        val t = activeTunnel
        if (t != null) {
            backend.setState(t, Tunnel.State.DOWN, null)
        }
        activeTunnel = null
        // Assigning value directly requires stopTunnel to run on the main thread. DOWN is
        // published even when no tunnel was active.
        _tunnelState.value = Tunnel.State.DOWN
    }
}
