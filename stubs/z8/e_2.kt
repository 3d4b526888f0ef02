// Stand-in for Remote Config's shrunk config: applies settings, returning the outcome.
package z8

fun interface e_2 {
    fun a(settings: Map<*, *>): Any?
}
