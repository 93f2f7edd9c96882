/*
 * Keeps a live list of the computers that advertise SERVICE_TYPE, using NsdManager discovery.
 * start() registers one discovery listener. Each service it finds is resolved to a host and port
 * and added to `found`, replacing any entry with the same name, and each lost service is removed
 * by name. Every callback first checks that its scan is still the current `listener`, so results
 * from a stopped or replaced scan are ignored. rescan() runs stop, clear and start in that order.
 */
package com.calbetix.pad

import android.app.Application
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Finds the computers that advertise the pad's service on the local network (DNS-SD), and
 *  resolves each to the host and port it listens on. */
class Finder(app: Application) {
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val _found = MutableStateFlow<List<SeenComputer>>(emptyList())
    /** The computers heard since the scan began, one per service name. */
    val found: StateFlow<List<SeenComputer>> = _found
    /**
     * The scan that is running, or null when idle; callbacks compare themselves against it by
     * identity.
     */
    private var listener: NsdManager.DiscoveryListener? = null

    fun start() {
        // A second start() while a scan runs does nothing, so only one discovery is ever
        // registered at a time.
        if (listener != null) return
        val scan = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // The resolver is tied to this scan, so a resolution that arrives after a rescan
                // is dropped.
                if (listener === this) nsd.resolveService(info, resolver(this))
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                if (listener === this) _found.update { list -> list.filterNot { it.name == info.serviceName } }
            }
            override fun onStartDiscoveryFailed(type: String, error: Int) {
                // Clearing the field lets a later start() try again.
                if (listener === this) listener = null
            }
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
        }
        listener = scan
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, scan)
    }

    fun stop() {
        val scan = listener ?: return
        // The field is cleared before stopping, so callbacks still in flight from this scan fail
        // their identity check.
        listener = null
        // An IllegalArgumentException from the manager is swallowed, so stop() never throws.
        try { nsd.stopServiceDiscovery(scan) } catch (_: IllegalArgumentException) {}
    }

    /** Forget what was heard and listen again. */
    fun rescan() {
        stop()
        // The list is emptied between stop and start, so the new scan begins from nothing.
        _found.value = emptyList()
        start()
    }

    private fun resolver(scan: NsdManager.DiscoveryListener) = object : NsdManager.ResolveListener {
        override fun onServiceResolved(info: NsdServiceInfo) {
            // A service that resolves without a host address is not listed.
            val host = info.host?.hostAddress ?: return
            if (listener !== scan) return
            val seen = SeenComputer(info.serviceName, host, info.port)
            // Filtering by name and then appending means a name resolved again moves to the end
            // with its fresh host and port.
            _found.update { list -> list.filterNot { it.name == seen.name } + seen }
        }
        override fun onResolveFailed(info: NsdServiceInfo, error: Int) = Unit
    }

    companion object {
        const val SERVICE_TYPE = "_remotecontrol._tcp."
    }
}
