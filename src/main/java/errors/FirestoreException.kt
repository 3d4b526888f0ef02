/*
 * An exception with a message, an ErrorCode and an optional cause.
 */
package errors

class FirestoreException(message: String, @JvmField val code: ErrorCode, cause: Exception? = null) : Exception(message, cause)
