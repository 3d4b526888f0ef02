/*
 * Joins nullable strings with no separator between them; a null part adds the text null.
 */
package unnamed

object StringConcat {

    /** The parts one after the other, null as "null". */
    fun join(vararg parts: String?): String = parts.joinToString("")
}
