// Stand-in for Play services' sign-in connection classes (shrunk names): a plain sign-in service stand-in.
package com.google.android.gms.common.api.internal

import common.ConnectionResult

/** A connection to the sign-in client [b]. */
class c0_2(val b: ApiClient) {
    /** The connection step: connects the client. */
    fun c() = b.connect()
}

/** A client that stays connected until it is disconnected with a reason. */
class ApiClient {
    var connected = false
        private set
    var disconnectReason: String? = null
        private set

    fun connect() { connected = true }

    fun disconnect(reason: String) { connected = false; disconnectReason = reason }
}

/** Hands a connection result to its callback [g]. */
class p0_2(val g: ConnectionCallback)

fun interface ConnectionCallback { fun f(result: ConnectionResult) }
