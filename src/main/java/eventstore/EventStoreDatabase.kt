/*
 * Stores events waiting for upload in SQLite, loads them per backend and priority in insertion
 * order, and records counts of dropped events. The tables are created in the constructor, so every
 * method can assume they exist.
 */
package eventstore

import android.database.sqlite.SQLiteDatabase
import metrics.DropReason
import transport.EventContext

class EventStoreConfig(@JvmField val loadBatchSize: Int)

/** Events waiting for upload, their metadata and dropped counts, in [database]. */
class EventStoreDatabase(private val database: SQLiteDatabase, @JvmField val config: EventStoreConfig) {

    /**
     * IF NOT EXISTS makes each of these a no-op on an existing database.
     */
    init {
        database.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, backend_name TEXT, priority TEXT, payload TEXT)")
        database.execSQL("CREATE TABLE IF NOT EXISTS event_metadata (event_id INTEGER, name TEXT, value TEXT)")
        database.execSQL("CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT, reason TEXT, events_dropped_count INTEGER)")
    }

    fun getDatabase(): SQLiteDatabase = database

    /** Up to [limit] of [context]'s events, oldest first. */
    fun loadEvents(db: SQLiteDatabase, context: EventContext, limit: Int): MutableList<Any?> {
        val events = ArrayList<Any?>()
        // Ordering by ascending _id gives oldest first; the limit goes to SQLite as text.
        db.query(
            "events", arrayOf("_id", "payload"), "backend_name = ? AND priority = ?",
            arrayOf(context.backendName, context.priority.name), null, null, "_id", limit.toString()
        ).use { while (it.moveToNext()) events.add(StoredEvent(it.getLong(0), context, Event(it.getString(1)))) }
        return events
    }

    /**
     * Each call inserts a new row, in the table's column order: source, reason, count.
     */
    fun recordLogEventDropped(count: Long, reason: DropReason, logSource: String) =
        database.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?)", arrayOf<Any>(logSource, reason.name, count))

    companion object {
        /** The ids as an SQL list, e.g. (1,2,3). */
        fun toIdList(ids: Iterable<*>): String = ids.joinToString(",", "(", ")")
    }
}
