/*
 * Declares a callback with separate paths for a value and an error.
 */
package callbacks

/** Takes a block's value or its error. */
interface ValueCallback {
    fun onValue(value: Any?)

    fun onError(error: Throwable)
}
