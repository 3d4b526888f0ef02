/*
 * Pairs a volatile, nullable listener with its own lock object for callers to synchronize on.
 */
package tasks

/** A registered cancel listener; calls to it hold [lock], and a removed listener is null. */
class CancelListenerEntry(@Volatile var listener: CancelListener?) {
    val lock = Any()
}
