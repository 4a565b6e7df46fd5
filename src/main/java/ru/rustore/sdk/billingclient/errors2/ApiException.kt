/*
 * Models API-side failures: an abstract exception keeps a trace id and returns it from getTraceId,
 * and each nested subclass turns its constructor arguments into a fixed message before passing
 * message, trace id and cause up to BillingException. The HTTP and unexpected-response cases pass
 * a null cause, and the two HTTP cases also hand out their ErrorInfo through details().
 */
package ru.rustore.sdk.billingclient.errors2

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.serialization.SerializationException
import payments.ErrorResult
import responses.ErrorInfo

/**
 * The trace id is both passed up and kept in this class's own field, so getTraceId answers from
 * that field.
 */
abstract class ApiException(
    message: String?,
    private val traceId: String?,
    cause: Throwable?,
) : BillingException(message, traceId, cause) {

    override fun getTraceId(): String? {
        return traceId
    }

    /**
     * A non-null cause message wins; otherwise nulls print literally, so statusCode null, detail
     * null and url "u" give "null null u".
     */
    class NetworkException(
        val statusCode: Int? = null,
        detail: String? = null,
        url: String,
        traceId: String?,
        cause: IOException? = null,
    ) : ApiException(
        message = cause?.message ?: "$statusCode $detail $url",
        traceId = traceId,
        cause = cause,
    )

    /**
     * Uses the same fallback idea when no message is given, but with url first: url "u",
     * statusCode 500 and detail null give "u 500 null".
     */
    class UnexpectedResponseException(
        val statusCode: Int? = null,
        detail: String? = null,
        url: String,
        traceId: String?,
        message: String? = null,
    ) : ApiException(
        message = message
            ?: "$url $statusCode $detail",
        traceId = traceId,
        cause = null,
    )

    class HttpErrorWithResponseException(
        val statusCode: Int,
        httpMessage: String,
        url: String,
        val details: String?,
        val errorCode: Int?,
        traceId: String?,
        private val response: ErrorInfo?,
    ) : ApiException(
        message = "$statusCode $httpMessage url($url) traceId($traceId)",
        traceId = traceId,
        cause = null,
    ), ErrorResult {
        override fun details(): ErrorInfo? {
            return response
        }
    }

    class HttpErrorException(
        val statusCode: Int,
        httpMessage: String,
        url: String,
        val details: String?,
        val errorCode: Int?,
        traceId: String?,
        private val response: ErrorInfo?,
    ) : ApiException(
        message = "$statusCode $httpMessage $url",
        traceId = traceId,
        cause = null,
    ), ErrorResult {
        override fun details(): ErrorInfo? {
            return response
        }
    }

    class NoInternetException(
        traceId: String?,
        cause: IOException?,
    ) : ApiException(
        message = "No internet connection",
        traceId = traceId,
        cause = cause
    )

    class ConnectionTimeoutException(
        traceId: String?,
        cause: SocketTimeoutException?,
    ) : ApiException(
        message = null,
        traceId = traceId,
        cause = cause
    )

    class SerializationFailureException @JvmOverloads constructor(
        description: String,
        traceId: String?,
        cause: SerializationException? = null,
    ) : ApiException(
        message = description,
        traceId = traceId,
        cause = cause
    )
}
