package network.http

import transport.HttpRequest
import networkapi.HttpResponse
import okhttp3.Response

/**
 * Exposes an OkHttp response through the HttpResponse interface, keeping the originating request.
 */
internal class HttpResponseWrapper(
    override val request: HttpRequest,
    private val response: Response,
) : HttpResponse {

    override val message: String
        get() = response.message

    /**
     * Read once, when the response arrives: reading closes the body, so a caller that looks only
     * at the code or message holds no connection; repeated access returns the cached string.
     */
    override val body: String? = response.body?.string()

    override val code: Int
        get() = response.code
}
