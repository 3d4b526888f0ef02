package errors

class FirestoreException(message: String, @JvmField val code: ErrorCode) : Exception(message)
