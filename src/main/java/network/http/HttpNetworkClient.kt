/*
 * Sends HttpRequest values through one lazily built OkHttp client and suspends until the response
 * comes back. On the first send the client is built from the ClientConfig options and from the SSL
 * settings reached through OkHttpClientFactory. Each send then maps the method, headers, body and
 * URL to an OkHttp Request. It enqueues the call on the shared client, or on a copy with longer
 * timeouts, and wraps the Response in HttpResponseWrapper.
 */
package network.http

import networkapi.ClientConfig
import httpclient.HttpMethod
import transport.HttpRequest
import networkapi.HttpResponse
import networkapi.NetworkClient
import httpcall.CallCancellation
import httpcall.ResponseCallback
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class HttpNetworkClient(
    okHttpClientFactory: OkHttpClientFactory,
    clientConfig: ClientConfig,
) : NetworkClient {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first sends build the client once, and
     * every later send reuses it.
     */
    private val client = lazy {
        with(OkHttpClient.Builder()) {
            // Only a value equal to "true", in any letter case, skips the SSL setup. A missing
            // options map, a missing key or any other text keeps it on.
            val disableSsl = clientConfig.options?.get("disableSsl")?.toBoolean() ?: false
            if (!disableSsl) {
                val sslSettings = okHttpClientFactory.okHttpClientModifier.okHttpClientBuilderSslModifier
                val certificatePinnerBuilder = CertificatePinner.Builder().also { builder ->
                    sslSettings.pinning.pins.forEach { pinModel ->
                        builder.add(pinModel.pattern(), pinModel.hash())
                    }
                }
                val certificatePinner = certificatePinnerBuilder.build()
                val sslSocketFactory = sslSettings.sslProvider.sslContext.socketFactory
                val trustManager = sslSettings.sslProvider.trustManager

                // The socket factory and trust manager are set as a pair. The pinner holds every
                // pin from the settings; an empty pin list gives a pinner with no pins.
                val socketFactory = sslSocketFactory(sslSocketFactory, trustManager)
                socketFactory.certificatePinner(certificatePinner)
            }
            // The SSL settings are applied before build(), so newBuilder() keeps them and only
            // adds the 30-second timeouts.
            build().newBuilder()
                .connectTimeout(DEFAULT_TIMEOUT_SECONDS, SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_SECONDS, SECONDS)
                .readTimeout(DEFAULT_TIMEOUT_SECONDS, SECONDS)
                .build()
        }
    }

    override suspend fun send(request: HttpRequest): HttpResponse {
        val json = "application/json".toMediaTypeOrNull()
        val body = request.body?.toRequestBody(json)

        val requestBuilder = Request.Builder()

        request.headers?.forEach { (name, value) ->
            requestBuilder.addHeader(name, value)
        }

        // A null method means GET, which sends no body. POST, PUT and PATCH throw
        // IllegalArgumentException when the body is null, while DELETE accepts a missing body.
        when (request.method ?: HttpMethod.GET) {
            HttpMethod.GET -> requestBuilder.get()
            HttpMethod.POST -> requestBuilder.post(requireNotNull(body))
            HttpMethod.PUT -> requestBuilder.put(requireNotNull(body))
            HttpMethod.DELETE -> requestBuilder.delete(body)
            HttpMethod.PATCH -> requestBuilder.patch(requireNotNull(body))
        }

        val okHttpRequest = requestBuilder
            .url(request.url)
            .build()

        // A per-request timeout gets an extra margin on every OkHttp timeout
        val timeoutSeconds = request.timeoutSeconds
        // Example: a timeoutSeconds of 10 gives 40-second connect, write and read timeouts.
        // newBuilder() keeps the SSL setup and shares the base client's connection pool.
        val httpClient = if (timeoutSeconds == null) {
            client.value
        } else {
            client.value.newBuilder()
                .connectTimeout(timeoutSeconds + COMMISSION_TIMEOUT_SECONDS, SECONDS)
                .writeTimeout(timeoutSeconds + COMMISSION_TIMEOUT_SECONDS, SECONDS)
                .readTimeout(timeoutSeconds + COMMISSION_TIMEOUT_SECONDS, SECONDS)
                .build()
        }

        val call = httpClient.newCall(okHttpRequest)

        // The call is enqueued before the cancellation handler is registered. The coroutine
        // resumes only through the continuation that ResponseCallback holds.
        val response = suspendCancellableCoroutine<Response> { cancellableContinuation ->
            call.enqueue(ResponseCallback(cancellableContinuation))
            cancellableContinuation.invokeOnCancellation(CallCancellation(call))
        }

        // The wrapper reads and caches the whole body string while it is being built.
        return HttpResponseWrapper(request, response)
    }

    private companion object {
        private const val DEFAULT_TIMEOUT_SECONDS: Long = 30
        private const val COMMISSION_TIMEOUT_SECONDS: Long = 30
    }
}
