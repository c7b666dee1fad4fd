/*
 * Binds activity_main by hand. inflate builds a new view tree with no parent and casts its root to
 * DrawerLayout, and the constructor looks each view up once by id. The fields then always point
 * into that tree, so an activity must set root as its content for them to be on screen. A second
 * inflate gives a separate tree.
 */
package fr.dratelor.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import fr.dratelor.R

/** The view binding of activity_main, written by hand. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val removeAds: View = root.findViewById(R.id.remove_ads)
    val vpnBtn: View = root.findViewById(R.id.vpn_btn)
    val onIcon: ImageView = root.findViewById(R.id.on_icon)
    val vpnToggleBtn: ImageView = root.findViewById(R.id.vpn_toggle_btn)
    val deviceStatus: TextView = root.findViewById(R.id.device_status)
    val tunnelStatsLayout: View = root.findViewById(R.id.tunnel_stats_layout)
    val vpnNodeLocation: TextView = root.findViewById(R.id.vpn_node_location)
    val internetIpAddr: TextView = root.findViewById(R.id.internet_ip_addr)
    val flagIcon: ImageView = root.findViewById(R.id.flag_icon)
    val txBytes: TextView = root.findViewById(R.id.tx_bytes)
    val rxBytes: TextView = root.findViewById(R.id.rx_bytes)
    val durationTv: TextView = root.findViewById(R.id.duration_tv)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
