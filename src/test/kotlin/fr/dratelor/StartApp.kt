/*
 * Not an assertion test: it walks the first-run path and prints what the main screen then shows
 * (device id, status, toggle visibility, button text and drawer titles) for whoever reads the test
 * output.
 */
package fr.dratelor

import android.view.View
import com.google.android.material.navigation.NavigationView
import org.junit.Test

/** The start: the app against the tunnel-service stand-in, through its first-run registration. */
class StartApp : AppTest() {
    @Test
    fun start() {
        val main = launch()
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        println("Screen of ${main.javaClass.simpleName}:")
        println("  registered as device: ${DeviceConfig.DeviceId}")
        println("  status: ${status(main)}")
        println("  toggle shown: ${main.findViewById<View>(R.id.vpn_toggle_btn).isShown}")
        println("  button: ${text(main, R.id.remove_ads)}")
        println("  drawer: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
    }
}
