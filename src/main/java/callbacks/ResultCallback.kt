/*
 * Declares the single-method callback that receives a call's Outcome.
 */
package callbacks

import results.Outcome

/** Takes the outcome of a call; the caller hands it in. */
fun interface ResultCallback {
    fun invoke(outcome: Outcome)
}
