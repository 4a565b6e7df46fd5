package responses

/** The API's error object: {"code": .., "message": ..}. */
data class ErrorInfo(val code: Int, val message: String?)
