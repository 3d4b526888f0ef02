/*
 * Sets up a temporary log of modified tables and keeps the observers that are told which tables
 * changed.
 */
package room

import android.database.sqlite.SQLiteStatement
import java.util.concurrent.atomic.AtomicBoolean

/** Told the ids of the tables that changed. */
fun interface TableObserver { fun onTablesInvalidated(tables: Set<Int>) }

/** Tracks changed tables in room_table_modification_log and tells the observers. */
class InvalidationTracker(val database: RoomDatabase) {
    val pendingRefresh = AtomicBoolean(false)
    val observerMap = LinkedHashMap<Any, TableObserver>()
    /** Resets the invalidated flags. */
    var cleanupStatement: SQLiteStatement? = null
        private set

    /** Creates the log and the cleanup statement on first use; false while that has not been possible. */
    fun ensureInitialized(): Boolean {
        val db = database.openHelper().writableDatabase
        // Runs once: the first call with an open database creates the table and statement and
        // returns true; a closed one returns false, and the next call tries again.
        if (cleanupStatement == null && db.isOpen) {
            // A TEMP table lives only on this connection.
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)")
            cleanupStatement = db.compileStatement("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1")
        }
        return cleanupStatement != null
    }
}
