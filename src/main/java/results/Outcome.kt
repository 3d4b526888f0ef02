/*
 * Models call outcomes in which a failure is a value holding its error.
 */
package results

/** A failed outcome's value: the error it failed with. */
class Failure(@JvmField val exception: Throwable)

/** The value of an outcome that succeeded with nothing to return. */
enum class Empty { INSTANCE }

/** What a call came back with: a value, or a [Failure] that holds its error. */
class Outcome(val value: Any?) {

    /**
     * Outcome(Failure(e)).value gives e; Empty.INSTANCE or any other value gives null.
     */
    companion object {
        /** The error of a [Failure] value, or null for any other value. */
        fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
    }
}
