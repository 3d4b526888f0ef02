/*
 * Its single method takes no arguments and returns nothing, so lambdas fit.
 */
package tasks

/** Told when a task is canceled. */
fun interface CancelListener {
    fun onCanceled()
}
