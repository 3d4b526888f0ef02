/*
 * Declares a resolver that attaches a Completer to its pending work.
 */
package futures

fun interface Resolver {
    fun attachCompleter(task: Completer): Any?
}
