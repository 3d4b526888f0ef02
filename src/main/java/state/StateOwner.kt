/*
 * Keeps a state buffer and the entry last passed to applyEntry.
 */
package state

/** Owns a [buffer] of entries and the entry last applied. */
class StateOwner {
    val buffer = StateBuffer()
    var entry: Any? = null
        private set

    fun applyEntry(entry: Any?) { this.entry = entry }
}
