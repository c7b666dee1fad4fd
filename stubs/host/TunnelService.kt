// Stand-in for the tunnel service that the app calls at https://core.….example/device/vpn: a JDK
// HttpServer on 127.0.0.1 (port 0) that answers POST /device/vpn by the request's JSON method.
// register-device makes a new DeviceId and keeps its MsgToken; setup-tunnel gives a known device a
// tunnel with a fresh WireGuard key pair, its own private address and this machine as the node;
// update-device stores the token of a known device. For tests only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class TunnelService : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val addresses = ConcurrentHashMap<String, String>()

    /** Push token by DeviceId, for each registered device. */
    val tokens = ConcurrentHashMap<String, String>()

    /** When set, every request is refused with this msg. */
    @Volatile
    var refusal: String? = null

    /** The node's public key that setup-tunnel hands out. */
    @Volatile
    var nodePublicKey: String = KeyPair().publicKey.toBase64()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/device/vpn") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val deviceId = exchange.requestHeaders.getFirst("Device-Id").orEmpty()
        val reply = JSONObject().put("success", false)
        val method = request.optString("method")
        when {
            refusal != null -> reply.put("msg", refusal)
            method == "register-device" -> {
                val id = UUID.randomUUID().toString()
                tokens[id] = request.optString("MsgToken")
                reply.put("success", true).put("deviceId", id)
            }
            method !in setOf("setup-tunnel", "update-device") -> reply.put("msg", "Unknown method '$method'")
            !tokens.containsKey(deviceId) -> reply.put("msg", "Device Unregistered")
            method == "update-device" -> {
                tokens[deviceId] = request.optString("MsgToken")
                reply.put("success", true)
            }
            else -> reply.put("success", true).put("Tunnel", tunnel(deviceId))
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun tunnel(deviceId: String): JSONObject {
        val keys = KeyPair()
        val address = addresses.computeIfAbsent(deviceId) { "10.8.0.${addresses.size + 2}" }
        return JSONObject()
            .put("DeviceId", deviceId)
            .put("NodeId", 1)
            .put("NodeIpAddr", "127.0.0.1")
            .put("NodeHostName", "localhost")
            .put("NodePublicKey", nodePublicKey)
            .put("Location", "Paris, France")
            .put("FlagUrl", "FR")
            .put("WgPrivateKey", keys.privateKey.toBase64())
            .put("WgPublicKey", keys.publicKey.toBase64())
            .put("PrivateIp", address)
    }

    override fun close() {
        server.stop(0)
    }
}
