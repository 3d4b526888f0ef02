// Stand-in for Firebase's Timestamp.
package com.google.firebase

import java.util.Date

/** A point in time, taken from [date]. */
class Timestamp(date: Date) { val millis: Long = date.time }
