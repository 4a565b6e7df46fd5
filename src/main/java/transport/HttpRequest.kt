package transport

import httpclient.HttpMethod
import tracing.RequestId

/** One request as it was sent: method, full URL, body, trace id, extra headers and a timeout in seconds. */
class HttpRequest(
    val method: HttpMethod?,
    val url: String,
    val body: String?,
    val requestId: RequestId?,
    val headers: Map<String, String>? = null,
    val timeoutSeconds: Long? = null,
)
