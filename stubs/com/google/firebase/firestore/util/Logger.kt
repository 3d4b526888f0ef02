// Stand-in for Firestore's Logger.
package com.google.firebase.firestore.util

import android.util.Log

object Logger {
    /** Logs [format] filled with [args] under [tag]; level 2 and above are warnings. */
    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        // Always logs, unlike Firestore's Logger, which first checks the configured log level.
        Log.println(if (level >= 2) Log.WARN else Log.DEBUG, tag, format.format(*args))
    }
}
