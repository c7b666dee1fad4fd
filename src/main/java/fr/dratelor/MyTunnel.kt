/*
 * Bridges backend callbacks to the UI. onStateChange saves the state before sending, so state is
 * current even with no handler. It then sends a Bundle whose State is the enum name, such as "UP".
 * With a null handler the message is dropped.
 */
package fr.dratelor

import android.os.Bundle
import android.os.Handler
import android.os.Message

import com.wireguard.android.backend.Tunnel

/**
 * The app's tunnel as the backend sees it: it keeps the state the backend reports and passes each
 * change to the handler as a "NewTunnelState" message.
 */
class MyTunnel(private val name: String, var state: Tunnel.State, private var handler: Handler?) : Tunnel {

    override fun getName(): String = name

    fun setMHandler(h: Handler?) {
        handler = h
    }

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
        val msg = Message()
        msg.data = Bundle().apply {
            putString("MsgCommand", "NewTunnelState")
            putString("State", newState.name)
        }
        handler?.sendMessage(msg)
    }
}
