/*
 * Declares a block that runs and returns a value.
 */
package guard

fun interface CriticalSection {
    fun execute(): Any?
}
