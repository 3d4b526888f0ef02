package transport

import rpc.Status

/** A subchannel with the transport in use and the one being connected. */
class InternalSubchannel(var activeTransport: ClientTransport?, var pendingTransport: ClientTransport?) {
    /** Shuts down a transport read from this subchannel; it must be set. */
    fun ClientTransport?.shutdown(status: Status) = this!!.shutdown(status)
}
