/*
 * Keeps entries sorted by slot; reset(3) on slots 1, 3 and 5 leaves only 1.
 */
package state

import java.util.TreeMap

/** Entries by slot. */
class StateBuffer {
    val entries = TreeMap<Int, Any?>()

    /** Drops every entry from slot [from] on. */
    fun reset(from: Int) = entries.tailMap(from).clear()

    fun put(slot: Int, entry: Any?) { entries[slot] = entry }
}
