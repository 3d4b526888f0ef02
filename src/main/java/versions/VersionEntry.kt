/*
 * Holds a name and a value, compared by both fields as data classes are.
 */
package versions

data class VersionEntry(val name: String, val value: String)
