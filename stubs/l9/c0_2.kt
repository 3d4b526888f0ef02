// Stand-in for Firestore's shrunk logger.
package l9

import android.util.Log

object c0_2 {
    /** Logs [format] filled with [args] under [tag]; level 2 and above are warnings. */
    fun M(level: Int, tag: String, format: String, vararg args: Any?) {
        Log.println(if (level >= 2) Log.WARN else Log.DEBUG, tag, format.format(*args))
    }
}
