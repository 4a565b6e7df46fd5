/*
 * Sends one WebRequestBuilder over an HttpURLConnection and turns the answer into an HttpResponse,
 * then into a NetworkResponse. A caller goes through executeRequest, which stamps the request id
 * and then calls execute, and passes the result to mapResponse. The builder factory, auth state
 * and logging interceptor are each made once per client from the same feature flags and logger
 * factory.
 */
package payment.network

import app.payment.PaymentContext
import config.PaymentFeatureFlags
import http.logging.LoggingInterceptor
import logging.LoggerFactory
import responses.ErrorResponse
import responses.NetworkResponse
import tracing.RequestId
import transport.HttpRequest
import transport.HttpResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The payment sheet's HTTP client: sends a WebRequestBuilder over HttpURLConnection and maps the
 * answer. The base URL comes from hooks (PaymentRequestSender falls back to its default when the
 * hooks give none).
 */
class PaymentClient(
    val hooks: Hooks?,
    featureFlags: PaymentFeatureFlags,
    loggerFactory: LoggerFactory,
) {

    /** Where requests go: prepare is called before baseUrl is read. */
    interface Hooks {
        fun prepare(context: PaymentContext)
        fun baseUrl(): String?
    }

    /** Turns the body of a 2xx answer into the response the caller expects. */
    fun interface PaymentAction {
        fun map(jsonString: String): NetworkResponse
    }

    class WebRequestBuilderFactory(
        private val featureFlags: PaymentFeatureFlags,
        private val loggerFactory: LoggerFactory,
    ) {
        fun create(): WebRequestBuilder = WebRequestBuilder(featureFlags, loggerFactory)
    }

    val webRequestBuilderFactory = WebRequestBuilderFactory(featureFlags, loggerFactory)

    val authState = AuthState(loggerFactory)

    val loggingInterceptor = LoggingInterceptor(loggerFactory)

    fun executeRequest(requestId: RequestId, request: WebRequestBuilder, context: PaymentContext): HttpResponse {
        request.requestId = requestId
        // The id is set on the builder first, so the HttpRequest recorded in the response carries
        // it.
        return execute(request)
    }

    fun execute(request: WebRequestBuilder): HttpResponse {
        // A builder with no url fails with IOException before any connection is opened.
        val url = request.url ?: throw IOException("no url")
        val sent = HttpRequest(request.method, url, request.body, request.requestId)
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // A request with no method is sent as GET.
            connection.requestMethod = (request.method ?: httpclient.HttpMethod.GET).name
            // The one timeout value sets both the connect and read timeouts; with none, the
            // connection keeps its defaults.
            request.timeout?.let {
                connection.connectTimeout = it.toInt()
                connection.readTimeout = it.toInt()
            }
            for ((name, value) in request.headers) connection.setRequestProperty(name, value)
            val body = request.body
            // Only a non-null body turns on output and the JSON content type; the text is written
            // as UTF-8 bytes.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // A 404 is read from errorStream, which can be null; a null stream gives an empty body
            // rather than an error.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            return HttpResponse(sent, code, connection.responseMessage ?: "", text)
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect()
        }
    }

    /**
     * A 204 goes through action.map with its body; a 302, although read from inputStream, gives an
     * ErrorResponse, as a 500 does.
     */
    fun mapResponse(requestId: RequestId, response: HttpResponse, action: PaymentAction): NetworkResponse =
        if (response.code in 200..299) action.map(response.body) else ErrorResponse(response.body)
}
