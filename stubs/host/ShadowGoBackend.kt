// Stand-in for the VPN device behind the WireGuard GoBackend: a Robolectric shadow, named in
// src/test/resources/robolectric.properties, that loads no native library and moves no traffic.
// setState records each tunnel's state and config and tells the tunnel; nothing flows, so the
// statistics stay empty. For tests only.
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.ConcurrentHashMap

@Implements(GoBackend::class)
class ShadowGoBackend {
    val states = ConcurrentHashMap<String, Tunnel.State>()
    val configs = ConcurrentHashMap<String, Config>()

    @Implementation
    fun __constructor__(context: Context) {
    }

    /**
     * GoBackend turns TOGGLE into UP or DOWN by the tunnel's current state; this stub records
     * TOGGLE as given and passes it to onStateChange.
     */
    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            configs[tunnel.name] = config ?: throw IllegalStateException("UP needs a config")
        }
        states[tunnel.name] = state
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel.name] ?: Tunnel.State.DOWN

    @Implementation
    fun getRunningTunnelNames(): Set<String> = states.filterValues { it == Tunnel.State.UP }.keys

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics =
        Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
}
