/*
 * Looks up the device's wireless debugging connect service over DNS-SD and returns the port it
 * resolves to. The discovery and resolve callbacks feed one CompletableDeferred, which the caller
 * awaits for at most five seconds before discovery is stopped.
 */
package roro.stellar.manager.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Finds the wireless debugging connect port that the device announces over mDNS. */
object AdbMdns {
    private const val SERVICE_TYPE = "_adb-tls-connect._tcp"
    private const val TIMEOUT_MS = 5000L

    /** The announced port, or null when none is found in time (or NsdManager is unavailable). */
    suspend fun discoverConnectPort(context: Context): Int? {
        val nsd = try {
            context.getSystemService(NsdManager::class.java)
        } catch (e: Exception) {
            null
        } ?: return null
        // Only the first complete call counts, so a second resolved service or a later failure
        // leaves the port unchanged.
        val port = CompletableDeferred<Int?>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        port.complete(resolved.port)
                    }

                    // A failed resolve completes nothing, so the wait goes on until another
                    // service resolves or the timeout returns null.
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                })
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                port.complete(null)
            }

            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        return try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            // A timeout gives null; discovery is stopped only on this path, and an exception from
            // either call goes to the catch below.
            withTimeoutOrNull(TIMEOUT_MS) { port.await() }.also { nsd.stopServiceDiscovery(listener) }
        } catch (e: Exception) {
            null
        }
    }
}
