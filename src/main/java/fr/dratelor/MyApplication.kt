/*
 * Builds the process-wide objects once in onCreate and hands them out through the companion's
 * lateinit fields, so any getter called before onCreate throws
 * UninitializedPropertyAccessException. DeviceConfig must receive its preferences before
 * reloadConfig reads them, and connectedTime starts again at 0 on every onCreate.
 */
package fr.dratelor

import android.app.Application
import android.content.Context

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Sets up the config store, the VPN worker and the backend, which the activities and the worker
 * reach through the companion.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        DeviceConfig.sharedPref = getSharedPreferences("DeviceConfig", Context.MODE_PRIVATE)
        DeviceConfig.reloadConfig()
        // SupervisorJob lets one coroutine fail without cancelling the others, and
        // Dispatchers.Main runs their code on the main thread.
        coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        connectedTime = 0L
        vpnWorker = VpnWorker(this)
        backend = GoBackend(this)
    }

    companion object {
        private lateinit var instance: MyApplication
        private lateinit var backend: Backend
        private lateinit var coroutineScope: CoroutineScope

        lateinit var vpnWorker: VpnWorker
        var connectedTime = 0L

        fun get(): MyApplication = instance

        fun getCoroutineScope(): CoroutineScope = coroutineScope

        fun getBackend(): Backend = backend
    }
}
