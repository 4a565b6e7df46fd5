package transport

import httpclient.HttpMethod
import tracing.RequestId

/** One request as it was sent: method, full URL, body and trace id. */
class HttpRequest(
    val method: HttpMethod?,
    val url: String,
    val body: String?,
    val requestId: RequestId?,
)
