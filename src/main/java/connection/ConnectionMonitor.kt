/*
 * Holds a connection's state with the status behind it, and asks a supplied check whether it
 * should start over.
 */
package connection

import rpc.Status

/** The states a connection moves through. */
enum class ConnectionState { Initial, Error }

/** Tracks a connection's state and the status that moved it there; [resetCheck] tells whether to start over (null: unknown). */
class ConnectionMonitor(initial: ConnectionState, private val resetCheck: () -> Boolean?) {
    var state = initial
        private set
    var status: Status? = null
        private set

    fun shouldReset(): Boolean? = resetCheck()

    /**
     * Sets state and status together, so status stays null until the first move.
     */
    fun moveTo(state: ConnectionState, status: Status) { this.state = state; this.status = status }
}
