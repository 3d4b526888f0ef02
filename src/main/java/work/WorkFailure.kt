/*
 * An empty class with no fields or methods; instances differ only by identity.
 */
package work

class WorkFailure
