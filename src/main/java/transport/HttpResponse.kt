package transport

/** The answer to an HttpRequest: status code, status message and body text. */
class HttpResponse(
    private val request: HttpRequest,
    val code: Int,
    private val message: String,
    val body: String,
) {
    fun request(): HttpRequest = request

    fun message(): String = message

    /** The status line and body, for error reports. */
    fun details(): String = "$code $message $body"
}
