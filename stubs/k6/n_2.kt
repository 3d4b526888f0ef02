// Stand-in for Firebase's shrunk Timestamp.
package k6

import java.util.Date

/** A point in time, taken from [date]. */
class n_2(date: Date) { val millis: Long = date.time }
