package fr.dratelor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.KeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class VpnTest : AppTest() {
    private val tunnel get() = MyApplication.vpnWorker.tunnel!!

    private fun tap(main: MainActivity) {
        main.findViewById<View>(R.id.vpn_toggle_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answerPermission(main: MainActivity, resultCode: Int) {
        // The tap started an activity for result to get VPN consent; sending its result back
        // stands for the user's answer.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, resultCode, null)
    }

    private fun connect(main: MainActivity) {
        tap(main)
        answerPermission(main, Activity.RESULT_OK)
        // Both parts are needed, because the backend may be UP before the handler has updated the
        // status text.
        waitUntil { device.states[tunnel.name] == Tunnel.State.UP && status(main) == "CONNECTED" }
    }

    @Test
    fun connectBringsTheTunnelUpWithTheServiceSettings() {
        val main = launch()
        connect(main)
        val prefs = DeviceConfig.sharedPref!!
        val config = device.configs[tunnel.name]!!
        val peer = config.peers.single()
        assertEquals("127.0.0.1:51821", peer.endpoint.get().toString())
        assertEquals(prefs.getString("NodePublicKey", ""), peer.publicKey.toBase64())
        assertEquals(prefs.getString("WgPrivateKey", ""), config.`interface`.keyPair.privateKey.toBase64())
        assertEquals(InetNetwork.parse(prefs.getString("PrivateIp", "") + "/32"), config.`interface`.addresses.single())
        assertEquals("Paris, France", text(main, R.id.vpn_node_location))
        assertEquals("127.0.0.1", text(main, R.id.internet_ip_addr))
        assertNotNull(main.findViewById<ImageView>(R.id.flag_icon).drawable)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tunnel_stats_layout).visibility)
    }

    @Test
    fun statsAreRefreshedEverySecond() {
        val main = launch()
        connect(main)
        // Moves the connection start three seconds back, so the next one-second tick shows
        // 00:00:03. Nothing flows through the shadow, so both counters read 0 B.
        MyApplication.connectedTime -= 3_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("0 B", text(main, R.id.tx_bytes))
        assertEquals("0 B", text(main, R.id.rx_bytes))
        assertEquals("00:00:03", text(main, R.id.duration_tv))
    }

    @Test
    fun disconnectBringsTheTunnelDownThenShowsAdAndReview() {
        val main = launch()
        connect(main)
        val launched = mutableListOf<ReviewInfo>()
        val store = main.manager!!
        // A delegating wrapper keeps every call of the real manager and records each review flow
        // launched.
        main.manager = object : ReviewManager by store {
            override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo) =
                store.launchReviewFlow(activity, reviewInfo).also { launched += reviewInfo }
        }
        val ad = interstitial(main)
        tap(main)
        waitUntil { device.states[tunnel.name] == Tunnel.State.DOWN }
        assertEquals("DISCONNECTED", status(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.tunnel_stats_layout).visibility)
        // The interstitial shown on disconnect was dismissed and replaced, so the field now holds
        // another object.
        assertNotSame("the shown ad was dismissed and a new one loaded", ad, interstitial(main))
        assertEquals(1, launched.size)
    }

    @Test
    fun backendStateReachesTheScreen() {
        DeviceConfig.sharedPref!!.edit().putString("DeviceId", "known").commit()
        DeviceConfig.reloadConfig()
        val key = KeyPair().privateKey.toBase64()
        // Brings the tunnel up before launch with a config that holds only a private key, so the
        // screen has to learn the state from the tunnel rather than from a tap.
        MyApplication.getBackend().setState(tunnel, Tunnel.State.UP, Config.parse("[Interface]\nPrivateKey = $key\n".byteInputStream()))
        val main = launch()
        waitUntil { status(main) == "CONNECTED" }

        MyApplication.getBackend().setState(tunnel, Tunnel.State.DOWN, null)
        waitUntil { status(main) == "DISCONNECTED" }
        // A DOWN reported by the backend clears the worker's flag, not just the status.
        assertFalse(MyApplication.vpnWorker.isVpnRunning)
    }

    @Test
    fun toggleFollowsTheTunnelsRealState() {
        val main = launch()
        connect(main)
        val worker = MyApplication.vpnWorker
        MyApplication.getBackend().setState(tunnel, Tunnel.State.DOWN, null)
        waitUntil { !worker.isVpnRunning }
        // Forces the stale case, flag true while the tunnel is down, so toggleVPN takes its
        // restart branch and the next toggle disconnects.
        worker.isVpnRunning = true
        worker.toggleVPN()
        waitUntil { device.states[tunnel.name] == Tunnel.State.UP }
        worker.toggleVPN()
        waitUntil { device.states[tunnel.name] == Tunnel.State.DOWN && !worker.isVpnRunning }
    }

    @Test
    fun refusedPermissionLeavesTheVpnOff() {
        val main = launch()
        tap(main)
        answerPermission(main, Activity.RESULT_CANCELED)
        assertEquals("VPN Permission must be granted for App to Work", ShadowToast.getTextOfLatestToast())
        assertEquals("DISCONNECTED", status(main))
        assertNull(device.states[tunnel.name])
    }

    @Test
    fun unregisteredDeviceRegistersThenConnects() {
        DeviceConfig.sharedPref!!.edit().putString("DeviceId", "forgotten").commit()
        DeviceConfig.reloadConfig()
        val main = launch()
        connect(main)
        assertEquals(setOf(DeviceConfig.DeviceId), service.tokens.keys)
    }

    @Test
    fun tunnelErrorsAreToasted() {
        val main = launch()
        tap(main)
        // A second tap before the permission is answered gives the provisioning toast.
        tap(main)
        assertEquals("Getting Provisioned, Please wait!", ShadowToast.getTextOfLatestToast())

        service.refusal = "No node available"
        answerPermission(main, Activity.RESULT_OK)
        waitUntil { ShadowToast.getTextOfLatestToast() == "No node available" }
        assertEquals("TAP TO CONNECT", status(main))

        // With the server stopped the failure is in transport, which gives the generic
        // network-error toast.
        service.close()
        tap(main)
        answerPermission(main, Activity.RESULT_OK)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Network_Error" }
        assertEquals("TAP TO CONNECT", status(main))
        assertNull(device.states[tunnel.name])
    }

    @Test
    fun malformedNodeKeyIsReportedWithoutCrashing() {
        service.nodePublicKey = "not a key"
        val main = launch()
        tap(main)
        answerPermission(main, Activity.RESULT_OK)
        waitUntil { ShadowToast.getTextOfLatestToast() == "VPN Exception" }
        assertNull(device.states[tunnel.name])
    }

    @Test
    fun bytesAndDurationsAreFormatted() {
        val worker = MyApplication.vpnWorker
        val kib = 1024L
        assertEquals("1023 B", worker.formatBytes(kib - 1))
        assertEquals("1.00 KiB", worker.formatBytes(kib))
        assertEquals("1023.99 KiB", worker.formatBytes(kib * kib - 10))
        assertEquals("1.00 MiB", worker.formatBytes(kib * kib))
        assertEquals("1.00 GiB", worker.formatBytes(kib * kib * kib))
        assertEquals("1.00 TiB", worker.formatBytes(kib * kib * kib * kib))
        assertEquals("2048.00 TiB", worker.formatBytes(kib * kib * kib * kib * 2048))
        val main = launch()
        // 3,723,999 ms is 1 h 2 min 3.999 s, and the fraction is dropped.
        assertEquals("01:02:03", main.toTime(3_723_999))
        // 25 hours show as 01:00:00, so the hours wrap at 24.
        assertEquals("01:00:00", main.toTime(25 * 3_600_000L))
    }
}
