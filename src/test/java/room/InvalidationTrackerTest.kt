/*
 * Drives the kind 26 job of InvalidationTracker on an in-memory database with one recording
 * observer. The job notifies only when pendingRefresh is set and no transaction is open. It then
 * passes the ids of tables whose log row has invalidated = 1, here 1 and 3 of rows (1, 1), (2, 0)
 * and (3, 1), resets those flags to 0 and clears pendingRefresh. On a closed database it notifies
 * no one and logs a message under the ROOM tag.
 */
package room

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import app.dispatch.TaskRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InvalidationTrackerTest {

    @Test fun t26ReadsResetsAndNotifies() {
        val db = SQLiteDatabase.create(null)
        val tracker = InvalidationTracker(RoomDatabase(db))
        val seen = ArrayList<Set<Int>>()
        tracker.observerMap["o"] = TableObserver { seen += it }
        val run = { TaskRunnable(tracker, 26).run() }
        run()
        db.execSQL("INSERT INTO room_table_modification_log VALUES (?, ?), (?, ?), (?, ?)", arrayOf(1, 1, 2, 0, 3, 1))
        run()
        tracker.pendingRefresh.set(true)
        db.beginTransaction()
        run()
        db.endTransaction()
        assertEquals(emptyList<Set<Int>>(), seen)
        tracker.pendingRefresh.set(true)
        run()
        assertEquals(listOf(setOf(1, 3)), seen)
        assertEquals(0L, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM room_table_modification_log WHERE invalidated = 1", null))
        assertFalse(tracker.pendingRefresh.get())
        db.close()
        tracker.pendingRefresh.set(true)
        run()
        assertEquals(1, seen.size)
        assertEquals("Cannot run invalidation tracker. Is the db closed?", ShadowLog.getLogsForTag("ROOM").single().msg)
    }
}
