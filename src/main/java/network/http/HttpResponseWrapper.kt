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
     * Lazy because the response body can be read only once; repeated access returns the cached
     * string.
     */
    override val body: String? by lazy {
        response.body?.string()
    }

    override val code: Int
        get() = response.code
}
