package errors

enum class ErrorCode { UNAUTHENTICATED }
