package fr.dratelor

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {
    private val prefs get() = DeviceConfig.sharedPref!!

    @Test
    fun launcherOpensTheMainScreen() {
        val main = launch()
        assertTrue(main.findViewById<View>(R.id.vpn_toggle_btn).isShown)
        assertTrue(main.findViewById<View>(R.id.device_status).isShown)
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        assertEquals(
            listOf(R.id.nav_rate, R.id.nav_share, R.id.nav_policy, R.id.nav_helpus),
            (0 until menu.size()).map { menu.getItem(it).itemId }
        )
    }

    @Test
    fun firstStartRegistersWithThePushToken() {
        // commit writes at once, so the token is in place before launch registers.
        prefs.edit().putString("MsgToken", "token-1").commit()
        val main = launch()
        val id = prefs.getString("DeviceId", "")!!
        assertEquals("token-1", service.tokens[id])
        assertEquals(id, DeviceConfig.DeviceId)
        assertEquals("TAP TO CONNECT", status(main))
    }

    @Test
    fun storedDeviceIsNotRegisteredAgain() {
        prefs.edit().putString("DeviceId", "known").commit()
        // onCreate has already loaded the empty id, so reloadConfig is needed for launch to see
        // the stored one.
        DeviceConfig.reloadConfig()
        val main = launch()
        assertTrue(service.tokens.isEmpty())
        // A device that skipped registration shows DISCONNECTED, unlike TAP TO CONNECT after
        // registering.
        assertEquals("DISCONNECTED", status(main))
    }

    @Test
    fun failedRegistrationIsToasted() {
        service.refusal = "Registrations are closed"
        var main = launch()
        assertEquals("Registrations are closed", ShadowToast.getTextOfLatestToast())
        assertEquals("TAP TO CONNECT", status(main))

        // With the server stopped the request fails in transport, which gives the generic network
        // toast instead; it arrives asynchronously, hence waitUntil.
        service.close()
        main = launch()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Network Problem. Device Registration Failed!" }
        assertEquals("TAP TO CONNECT", status(main))
        // Neither failure stores a DeviceId.
        assertEquals("", prefs.getString("DeviceId", ""))
    }

    @Test
    fun newPushTokenIsStoredAndSent() {
        launch()
        Robolectric.buildService(FCMService::class.java).create().get().onNewToken("token-2")
        assertEquals("token-2", prefs.getString("MsgToken", ""))
        waitUntil { service.tokens[DeviceConfig.DeviceId] == "token-2" }
    }

    @Test
    fun pushMessageShowsAnAlertThatOpensTheApp() {
        val fcm = Robolectric.buildService(FCMService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fcm.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "T"); putString("body", "B") }))
        // A message without isMsg posts no notification.
        assertEquals(0, notifications.allNotifications.size)

        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("isMsg", "1"); putString("title", "Hello"); putString("body", "Server moved")
        }))
        val notification = notifications.allNotifications.single()
        assertEquals("Alert", notification.channelId)
        assertEquals("Hello", shadowOf(notification).contentTitle)
        assertEquals("Server moved", shadowOf(notification).contentText)
        // The notification's PendingIntent holds an Intent for MainActivity, so tapping it opens
        // the app.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
    }
}
