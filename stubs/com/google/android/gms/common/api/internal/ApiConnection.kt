// Stand-in for Play services' sign-in connection classes: a plain sign-in service stand-in.
package com.google.android.gms.common.api.internal

import common.ConnectionResult

/** A connection to the sign-in [client]. */
class ApiConnection(val client: ApiClient) {
    fun connect() = client.connect()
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

/** Hands a connection result to its [callback]. */
class ConnectionResultRelay(val callback: ConnectionCallback)

fun interface ConnectionCallback { fun onConnectionResult(result: ConnectionResult) }
