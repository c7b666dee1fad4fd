/*
 * Every subclass test runs against a fresh TunnelService, with api.url set so VolleyHTTP sends the
 * app's requests there, and with the billing stub reset. After the test the server stops and the
 * property is cleared. waitUntil drives the main looper for results that arrive asynchronously.
 */
package fr.dratelor

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ShadowGoBackend
import stubs.TunnelService

/** Starts the tunnel-service stand-in, points the app at it and launches the app as Android does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var service: TunnelService

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * The ShadowGoBackend attached to the GoBackend made in onCreate; its states and configs
     * record what the app asked of the backend.
     */
    val device: ShadowGoBackend get() = Shadow.extract(MyApplication.getBackend())

    @Before
    fun startService() {
        service = TunnelService()
        System.setProperty("api.url", service.url)
        BillingClient.payNextFlow = false
        BillingClient.owned.clear()
    }

    @After
    fun stopService() {
        service.close()
        System.clearProperty("api.url")
    }

    /** Opens the manifest's launcher activity, follows it to MainActivity and lets registration end. */
    fun launch(): MainActivity {
        // Read before launching, because an empty DeviceId is what makes MainActivity register,
        // and only then does launch wait for the status that follows registration.
        val registers = DeviceConfig.DeviceId == ""
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, intent).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        if (registers) waitUntil { status(main) == "TAP TO CONNECT" }
        return main
    }

    fun status(activity: Activity) = text(activity, R.id.device_status)

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The interstitial ad that the activity holds. */
    fun interstitial(main: MainActivity): Any? =
        MainActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(main)

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    fun waitUntil(condition: () -> Boolean) {
        // 1000 rounds of 10 ms give the ten seconds. Idling before each check runs main-thread
        // work, such as replies posted there, that the condition may wait on.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }
}
