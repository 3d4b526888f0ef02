/*
 * Declares factories that build a component from a container's lookups by class.
 */
package components

fun interface ComponentFactory {
    fun create(container: ComponentContainer): Any?
}

fun interface ComponentContainer {
    fun get(type: Class<*>): Any?
}
