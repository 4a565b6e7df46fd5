/*
 * Sends one payment API request and turns its outcome into either a NetworkResponse or an
 * ApiException. send builds the URL from the client's hooks or a default base, lets the injected
 * configurer set the method and body, then tags the request with a trace id and b3 header and
 * applies the timeout. After the first execution, an auth failure marks the client's AuthState and
 * resends the same request once. An auth error code that remains, or any status other than 200, is
 * then raised as an exception.
 */
package payment.network

import java.net.HttpURLConnection
import ru.rustore.sdk.billingclient.errors2.ApiException
import payments.ErrorResult
import app.payment.PaymentContext
import responses.ErrorResponse
import responses.NetworkResponse
import responses.SuccessResponse
import tracing.RequestId

class PaymentRequestSender(
    private val sender: (WebRequestBuilder) -> WebRequestBuilder,
    private val client: PaymentClient,
    private val path: String,
    private val context: PaymentContext,
    private val timeout: Long?,
    private val retryPolicy: PaymentClient.PaymentAction,
) {

    suspend fun send(): NetworkResponse {
        val requestId = RequestId.generate()
        var request = client.webRequestBuilderFactory.create()
        val hooksWeakRef = client.hooks
        request.url = buildString {
            // The hooks get the context through prepare before baseUrl is read. With no hooks both
            // calls are skipped and the default base is used.
            hooksWeakRef?.prepare(context)

            val baseUrl = hooksWeakRef?.baseUrl()
            append(
                when {
                    baseUrl.isNullOrBlank() -> "https://payments.example/"
                    else -> baseUrl
                }
            )
            // path is appended with no separator, so it relies on the base ending in a slash, as
            // the default does.
            append(path)
        }.toString()
        // The configurer runs before requestId, the b3 header and timeout are set, so those later
        // values replace anything it put in those fields.
        request = sender(request)
        request.requestId = requestId
        if (true) {
            request.logger.log(RequestLogMessage(requestId))
            request.headers["b3"] = "${requestId.traceId}-${requestId.spanId}-1"
        } else {
            request.logger.log(DisabledRequestLogMessage(requestId))
        }
        request.timeout = timeout
        var response = client.executeRequest(requestId, request, context)
        var result = client.mapResponse(requestId, response, retryPolicy)
        // A 401 or 403 status, or a successful body whose error code is 511 or 5, counts as an
        // auth failure.
        if (response.code == 401 || response.code == 403 || (result as? SuccessResponse)?.errorInfo()?.code == 511 || (result as? SuccessResponse)?.errorInfo()?.code == 5) {
            // The token is invalidated and the request is sent once more
            client.authState.apply {
                logger.log(InvalidateTokenLogMessage())
                cause = AuthState.AuthErrorCause.AUTHORIZATION_ERROR
            }
            // The resend reuses the same builder and request id, so both attempts share one trace.
            response = client.executeRequest(requestId, request, context)
            result = client.mapResponse(requestId, response, retryPolicy)

        }
        // Error code 511 or 5 that is still present after the resend throws even when the status
        // is 200.
        if ((result as? SuccessResponse)?.errorInfo()?.code == 511 || (result as? SuccessResponse)?.errorInfo()?.code == 5) {
            throw ApiException.UnexpectedResponseException(
                url = request.url.toString(),
                traceId = requestId.traceId,
                message = "Auth error from WelriTec api"
            )
        }
        when {
            // Only status 200 returns the mapped result, and every other status throws.
            response.code == HttpURLConnection.HTTP_OK -> return result
            // Reaching this branch means the resend was rejected as well.
            response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN -> {
                throw ApiException.UnexpectedResponseException(
                    statusCode = response.code,
                    detail = response.details(),
                    url = response.request().url,
                    traceId = requestId.traceId
                )
            }

            // Status 408 or 40801 is reported as a connection timeout, with no cause and no
            // message.
            response.code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || response.code == 40801 -> throw ApiException.ConnectionTimeoutException(null, null)

            // The range includes 600. Error message and code are filled only when the mapped
            // result is an ErrorResponse; otherwise they are null.
            response.code in 500..600 -> throw ApiException.HttpErrorWithResponseException(
                statusCode = response.code,
                httpMessage = response.details(),
                url = response.request().url,
                details = (result as? ErrorResponse)?.errorMessage,
                errorCode = (result as? ErrorResponse)?.code,
                traceId = requestId.traceId,
                response = (result as? ErrorResult)?.details()
            )

            // 400 and 404 map to HttpErrorException and carry the same error fields as the 5xx
            // case.
            response.code == HttpURLConnection.HTTP_BAD_REQUEST || response.code == HttpURLConnection.HTTP_NOT_FOUND -> throw ApiException.HttpErrorException(
                statusCode = response.code,
                httpMessage = response.details(),
                url = response.request().url,
                details = (result as? ErrorResponse)?.errorMessage,
                errorCode = (result as? ErrorResponse)?.code,
                traceId = requestId.traceId,
                response = (result as? ErrorResult)?.details()
            )

            else -> throw ApiException.NetworkException(
                statusCode = response.code,
                detail = response.details(),
                url = response.request().url,
                traceId = requestId.traceId
            )
        }
    }
}
