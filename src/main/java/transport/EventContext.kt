/*
 * Pairs a backend name with a priority; withPriority returns a changed copy and leaves the
 * original as it is.
 */
package transport

import delivery.Priority

/** Where events go ([backendName]) and at which [priority]. */
data class EventContext(val backendName: String, val priority: Priority) {

    fun withPriority(p: Priority): EventContext = copy(priority = p)
}
