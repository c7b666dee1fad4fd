/*
 * Holds device and tunnel settings in memory as a singleton, backed by the SharedPreferences
 * assigned to sharedPref, and talks to the device endpoint through VolleyHTTP. saveConfig writes
 * values to preferences, and reloadConfig copies them back into the public fields, so the fields
 * change only on reload. setupTunnelAPI reloads first and posts a setup request. On success it
 * saves the returned Tunnel object and reloads again before calling onSuccess. pushTokenAPI posts
 * a messaging token along with the stored device id, and sharedPref must be assigned before any
 * reload or API call.
 */
package fr.dratelor

import android.content.Context
import android.content.SharedPreferences

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

object DeviceConfig {
    /**
     * Runs once, on the first access to the object.
     */
    init {
        println("WgConfig Init")

    }

    /**
     * Stays null until assigned from outside; while it is null, saveConfig writes nothing and
     * every read below ends in a failing !!.
     */
    var sharedPref : SharedPreferences? = null
    // Service Variables

    var IsRunning = false

    // Account & Device info
    var DeviceId = ""
    var NodeId = 0
    var NodeIpAddr = ""
    var NodeHostName = ""
    var NodePublicKey = ""
    var Location = ""
    var FlagUrl = ""

    var WgPrivateKey = ""
    var WgPublicKey = ""

    var PrivateIp = ""

    /**
     * Sent as the Client-Version header and stored as AppVersion on each save, but reloadConfig
     * never reads it back.
     */
    var appVersion = "1.0"

    /**
     * Only writes preferences; the public fields keep their old values until reloadConfig runs.
     */
    fun saveConfig(
        deviceId: String,
        nodeId: Int,
        nodeIpAddr: String,
        nodeHostName: String,
        nodePublicKey: String,
        location: String,
        flagUrl: String,
        wgPrivateKey: String,
        wgPublicKey: String,
        privateIp: String
    ){
        val editor = sharedPref?.edit()

        editor?.putString("DeviceId", deviceId)
        editor?.putInt("NodeId", nodeId)
        editor?.putString("NodeIpAddr", nodeIpAddr)
        editor?.putString("NodeHostName", nodeHostName)
        editor?.putString("NodePublicKey", nodePublicKey)
        editor?.putString("Location", location)
        editor?.putString("FlagUrl", flagUrl)
        editor?.putString("WgPrivateKey", wgPrivateKey)
        editor?.putString("WgPublicKey", wgPublicKey)
        editor?.putString("PrivateIp", privateIp)
        editor?.putString("AppVersion", appVersion)

        // commit writes synchronously, so a reloadConfig right after it sees the new values.
        editor?.commit()
    }

    /**
     * Missing keys load as empty strings and NodeId as 0, so on first launch every field is blank.
     */
    fun reloadConfig(){
        DeviceId = sharedPref?.getString("DeviceId", "")!!
        NodeId = sharedPref?.getInt("NodeId", 0)!!
        NodeIpAddr = sharedPref?.getString("NodeIpAddr", "")!!
        NodeHostName = sharedPref?.getString("NodeHostName", "")!!
        NodePublicKey = sharedPref?.getString("NodePublicKey", "")!!
        Location = sharedPref?.getString("Location", "")!!
        FlagUrl = sharedPref?.getString("FlagUrl", "")!!

        WgPrivateKey = sharedPref?.getString("WgPrivateKey", "")!!
        WgPublicKey = sharedPref?.getString("WgPublicKey", "")!!
        PrivateIp = sharedPref?.getString("PrivateIp", "")!!

    }

    // Push
    fun pushTokenAPI(applicationContext: Context, msgToken: String) {
        // Read once here and captured by getHeaders, so the header carries the id stored at call
        // time, not the DeviceId field.
        val deviceId = sharedPref?.getString("DeviceId", "")!!
        val jsonBody = JSONObject()
        jsonBody.put("method", "update-device")
        jsonBody.put("MsgToken", msgToken)

        val jsonObjReq = object :
            JsonObjectRequest(
                Method.POST,
                "https://core.tunnel-service.example/device/vpn",
                jsonBody,
                Response.Listener<JSONObject> { response -> println("Pushed Token") },
                Response.ErrorListener { error -> }
            ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Device-Type"] = "android"
                headers["Device-Id"] = deviceId
                headers["Client-Version"] = appVersion
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // A 15000 ms timeout with up to 2 retries and no backoff growth gives at most three
        // attempts of 15 s each.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            15000, 2,
            0f
        )
        VolleyHTTP.getInstance(applicationContext).addToRequestQueue(jsonObjReq)
    }

    // Vpn
    fun setupTunnelAPI(applicationContext: Context, onSuccess: () -> Unit = { }, onError: (e: String) -> Unit = { }) {
        // Refreshes DeviceId from storage before getHeaders reads it for this request.
        reloadConfig()
        val jsonBody = JSONObject()
        jsonBody.put("method", "setup-tunnel")
        // Any Volley failure, including a timeout, reaches onError as the fixed string
        // Network_Error.
        val jsonObjReq = object :
                JsonObjectRequest(
                    Method.POST,
                    "https://core.tunnel-service.example/device/vpn",
                    jsonBody,
                    { response ->
                        if (response.getBoolean("success")) {
                            // Update Device Data
                            val deviceInfo = response.getJSONObject("Tunnel")

                            // Every key below must be present in Tunnel, and the order matches
                            // saveConfig's parameters.
                            saveConfig(
                                deviceInfo.getString("DeviceId"),
                                deviceInfo.getInt("NodeId"),
                                deviceInfo.getString("NodeIpAddr"),
                                deviceInfo.getString("NodeHostName"),
                                deviceInfo.getString("NodePublicKey"),
                                deviceInfo.getString("Location"),
                                deviceInfo.getString("FlagUrl"),
                                deviceInfo.getString("WgPrivateKey"),
                                deviceInfo.getString("WgPublicKey"),
                                deviceInfo.getString("PrivateIp")
                            )

                            // Copies the saved values into the fields so that onSuccess callers
                            // read the new tunnel data.
                            reloadConfig()

                            // call success callback
                            onSuccess();
                        } else {
                            // A reply with success false carries its reason in msg, which is
                            // passed unchanged to onError.
                            val errorMsg = response.getString("msg")
                            onError(errorMsg)
                        }
                               },
                    { error ->
                        onError("Network_Error")
                    }
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        headers["Device-Type"] = "android"
                        // Reads the field when the request is sent; reloadConfig set it just
                        // before.
                        headers["Device-Id"] = DeviceId
                        headers["Client-Version"] = appVersion
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }
        // A single attempt with a 15 s timeout, so a failure goes straight to onError.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            15000, 0,
            0f
        )
        VolleyHTTP.getInstance(applicationContext).addToRequestQueue(jsonObjReq)
    }

}
