/*
 * Lists the error codes a FirestoreException can carry.
 */
package errors

enum class ErrorCode { UNAUTHENTICATED, INVALID_ARGUMENT }
