/*
 * Owns the app's single tunnel and drives it through MyApplication's backend. toggleVPN chooses
 * between disconnectVPN and startConnection, which rebuilds the WireGuard config from DeviceConfig
 * before bringing the tunnel UP. Both run setState in a coroutine on the app scope and only
 * afterwards update isVpnRunning and toast. formatBytes turns byte counts into display strings.
 */
package fr.dratelor

import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VpnWorker (var context : Context) {

    /**
     * Set in init and never cleared here. It is built with the worker's mHandler while that is
     * still null, so the tunnel's messages go nowhere until the tunnel's own setMHandler is
     * called.
     */
    var tunnel: MyTunnel?
    var isVpnRunning = false
    var mHandler: Handler? = null
    /**
     * Replaced by every setWGConfig and read by startConnection's build(); it is null before the
     * first start.
     */
    var config: Config.Builder? = null

    init {
        tunnel = MyTunnel("NowVPN Network", Tunnel.State.DOWN, mHandler)
    }
    private fun setWGConfig() {
        // A fresh builder on every start, so peers from an earlier connection are not added again.
        config = Config.Builder()
        val peer = Peer.Builder()
        val interfaceBuilder = Interface.Builder()
        try {
            // Routes all IPv4 traffic through the single peer.
            peer.addAllowedIp(InetNetwork.parse("0.0.0.0/0"))
            peer.parseEndpoint(DeviceConfig.NodeIpAddr + ":51821")
            // Key.fromBase64 throws on text that is not a Base64 32-byte key, such as "not a key".
            peer.setPublicKey(Key.fromBase64(DeviceConfig.NodePublicKey))
            // Keepalive every 60 seconds keeps NAT mappings open while the tunnel is idle.
            peer.setPersistentKeepalive(60)

            interfaceBuilder.parsePrivateKey(DeviceConfig.WgPrivateKey)
            interfaceBuilder.addAddress(InetNetwork.parse(DeviceConfig.PrivateIp + "/32"))
            val dnsServer = InetAddress.getByName("8.8.8.8")
            interfaceBuilder.addDnsServer(dnsServer)
            config!!.addPeer(peer.build())
            config!!.setInterface(interfaceBuilder.build())
        } catch (e: java.lang.Exception) {
            Log.e("VpnWorker", e.message ?: e.toString())
        }
    }

    fun toggleVPN() {
        // The flag can say running while the tunnel has gone down, so the real state decides
        // between restarting and disconnecting.
        if (isVpnRunning) {
            //check if down
            if (tunnel!!.state == Tunnel.State.DOWN) {
                // Cleared before restarting, so the flag stays false if the restart fails.
                isVpnRunning = false
                startConnection()
            }
            else {
                disconnectVPN()
            }
        }
        else {
            startConnection()
        }
    }

    fun disconnectVPN() {
        // toggleVPN returns before this runs; the result shows later through the flag, the toast
        // and the tunnel's handler.
        MyApplication.getCoroutineScope().launch {
            try {
                // The scope already runs on Main, so Main.immediate calls setState at once,
                // without a new dispatch.
                withContext(
                    Dispatchers.Main.immediate
                ) {
                    MyApplication.getBackend().setState(
                        tunnel,
                        Tunnel.State.DOWN,
                        null
                    )
                }
                // Cleared only when setState returns without throwing.
                isVpnRunning = false
                Toast.makeText(context, "VPN Disconnected", Toast.LENGTH_SHORT).show()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startConnection() {
        setWGConfig()
        MyApplication.getCoroutineScope().launch {
            try {
                withContext(
                    Dispatchers.IO
                ) {
                    MyApplication.getBackend().setState(
                        tunnel, Tunnel.State.UP, config!!.build()
                    )
                }
                // Set only after setState returns without throwing.
                isVpnRunning = true
                Toast.makeText(context, "VPN Connected", Toast.LENGTH_SHORT).show()
            } catch (e: java.lang.Exception) {
                Toast.makeText(
                    context,
                    "VPN Exception",
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            }
        }
    }

    /**
     * Binary units, each step 1024 times the last: 1536 bytes gives 1.5 in the KiB string. From 1
     * TiB upward it stays in TiB.
     */
    fun formatBytes(bytes: Long): String {
        val c = MyApplication.get().applicationContext
        // Each bound is checked in turn. For example, 1048566 bytes is below 1024*1024, so it is
        // divided by 1024 to about 1023.99 and shown as KiB.
        return if (bytes < 1024L) c.getString(R.string.transfer_bytes, bytes) else if (bytes < 1024L * 1024L) c.getString(
            R.string.transfer_kibibytes,
            bytes.toDouble() / 1024.0
        ) else if (bytes < 1024L * 1024L * 1024L) c.getString(
            R.string.transfer_mibibytes,
            bytes.toDouble() / (1024.0 * 1024.0)
        ) else if (bytes < 1024L * 1024L * 1024L * 1024L) c.getString(
            R.string.transfer_gibibytes,
            bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        ) else c.getString(
            R.string.transfer_tibibytes,
            bytes.toDouble() / (1024.0 * 1024.0 * 1024.0) / 1024.0
        )
    }
}
