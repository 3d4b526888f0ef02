/*
 * Tracks the connected measurement service and queues calls that hand it app info on the host's
 * worker.
 */
package measurement

import android.content.ComponentName

/** The client of the measurement service: [service] is the one connected, [sent] the app info handed to it. */
class ServiceClient(host: MeasurementHost) : Component(host) {
    var remoteService = false
    var service: ComponentName? = null
    val sent = mutableListOf<AppInfo>()
    fun isRemoteService() = remoteService
    fun createAppInfo(withDetails: Boolean) = AppInfo(host.context.packageName, withDetails)
    /**
     * Posting to the worker keeps ServiceCall runs in order on one thread.
     */
    fun enqueue(call: ServiceCall) = host.worker.post(call)
    /**
     * Must run on the worker; a disconnect from a service other than the current one leaves
     * service unchanged.
     */
    fun handleDisconnect(name: ComponentName) { checkOnWorker(); if (service == name) service = null }
}

data class AppInfo(val packageName: String, val withDetails: Boolean)

class ClientConnection(val client: ServiceClient)

/** Work for the client on the worker; kind 0 drops a suspended connection. */
class ClientTask(val client: ServiceClient, val kind: Int) : Runnable {
    /**
     * kind is not read; every run clears service.
     */
    override fun run() { client.checkOnWorker(); client.service = null }
}

/** Hands [appInfo] to the service through [sender]. */
class ServiceCall(val sender: ServiceClient, val appInfo: AppInfo, val kind: Int) : Runnable {
    override fun run() { sender.sent += appInfo }
}
