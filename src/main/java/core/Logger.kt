/*
 * Builds Failure values for outcomes from errors; it writes no log.
 */
package core

import results.Failure

object Logger {

    /** Wraps [error] as the value of a failed outcome. */
    fun createFailure(error: Throwable): Failure = Failure(error)
}
