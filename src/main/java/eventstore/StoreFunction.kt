/*
 * Declares a function applied to a database handle, returning any result.
 */
package eventstore

fun interface StoreFunction {
    fun apply(db: Any?): Any?
}
