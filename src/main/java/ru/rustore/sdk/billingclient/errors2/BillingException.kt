package ru.rustore.sdk.billingclient.errors2

/**
 * Base of the payment sheet's errors: a message, the trace id of the server request it came from,
 * and the cause.
 */
abstract class BillingException(
    message: String?,
    private val traceId: String?,
    cause: Throwable?,
) : RuntimeException(message, cause) {
    open fun getTraceId(): String? = traceId
}
