/*
 * Lists why events were dropped; the store records the name.
 */
package metrics

enum class DropReason { INVALID_PAYLOD }
