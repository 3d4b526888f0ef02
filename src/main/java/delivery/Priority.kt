/*
 * Lists the priorities an event can be delivered with.
 */
package delivery

enum class Priority { DEFAULT, LOW, HIGH }
