/*
 * Fetches a fixed JSON resource with a GET request and turns the reply into a NetworkResponse
 * through the shared PaymentClient. fetch builds a request from the client's factory, tags it with
 * a fresh RequestId, logs it and sets a b3 tracing header, then lets the client execute and map
 * it.
 */
package payment.network

import http.logging.FailedResponseLog
import http.logging.StringFunction
import httpclient.HttpMethod
import responses.NetworkResponse
import ru.rustore.sdk.billingclient.errors2.ApiException
import tracing.RequestId
import kotlin.coroutines.cancellation.CancellationException

/**
 * retryPolicy is passed unchanged to mapResponse on every fetch.
 */
class C2bMembersFetcher(
    private val client: PaymentClient,
    private val retryPolicy: PaymentClient.PaymentAction
) {

    suspend fun fetch(): NetworkResponse {
        val requestId = RequestId.generate()
        val request = client.webRequestBuilderFactory.create()
        request.url = "https://qr.nspk.ru/proxyapp/c2bmembers.json"
        request.method = HttpMethod.GET
        request.requestId = requestId
        if (true) {
            request.logger.log(RequestLogMessage(requestId))
            // The b3 value joins trace id, span id and a trailing 1 with dashes, so trace abc and
            // span def give abc-def-1, the same text RequestLogMessage logs.
            request.headers["b3"] = "${requestId.traceId}-${requestId.spanId}-1"
        } else {
            request.logger.log(DisabledRequestLogMessage(requestId))
        }
        // Any exception from the call or the mapping, other than cancellation, is logged with the request and rethrown
        // wrapped, keeping the trace id and the original message.
        return try {
            client.mapResponse(requestId, client.execute(request), retryPolicy)

        } catch (exception: CancellationException) {
            // Cancellation is rethrown as is, so the catch below never turns coroutine
            // cancellation into an API error.
            throw exception
        } catch (exception: Exception) {
            client.loggingInterceptor.logger.log(StringFunction(FailedResponseLog(request, exception)))
            throw ApiException.UnexpectedResponseException(
                url = request.url.toString(),
                traceId = requestId.traceId,
                message = exception.message
            )
        }
    }
}
