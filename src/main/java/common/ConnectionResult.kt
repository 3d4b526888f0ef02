package common

import android.app.PendingIntent

/** The outcome of a connection attempt: a status [code], with a [resolution] and [message] if any. */
class ConnectionResult(val code: Int, val resolution: PendingIntent?, val message: String?)
