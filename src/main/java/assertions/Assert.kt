/*
 * Throws AssertionError with a formatted message only when a condition fails.
 */
package assertions

object Assert {

    /** Fails with [format] filled in from [args] when [condition] is false. */
    fun hardAssert(format: String, condition: Boolean, vararg args: Any?) {
        if (!condition) throw AssertionError(String.format(format, *args))
    }
}
