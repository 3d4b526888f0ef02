/*
 * Wraps a SQLite database with a read-write lock and runs raw queries on it.
 */
package room

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.locks.ReentrantReadWriteLock
import state.SqlQuery

/** Hands out the database that Room writes to. */
class OpenHelper(val writableDatabase: SQLiteDatabase)

/** A SQLite database behind Room's read/write lock. */
class RoomDatabase(db: SQLiteDatabase) {
    val readWriteLock = ReentrantReadWriteLock()
    private val helper = OpenHelper(db)

    fun openHelper(): OpenHelper = helper

    /**
     * Passes no bind arguments and does not read the query's flags.
     */
    fun query(query: SqlQuery): Cursor = helper.writableDatabase.rawQuery(query.sql, null)
}
