/*
 * An empty class with no state; instances are told apart only by identity.
 */
package work

class WorkRetry
