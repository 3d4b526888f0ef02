package state

/** Shared entries. */
object StateEntries {
    /** The entry that holds nothing. */
    val EMPTY: Any = Any()
}
