/*
 * Mutable holder for one HTTP request's method, url, body, timeout, request id and headers. The
 * senders fill it in step by step before the client executes it.
 */
package payment.network

import config.PaymentFeatureFlags
import httpclient.HttpMethod
import logging.LoggerFactory
import tracing.RequestId

class WebRequestBuilder(
    val welriTecPaymentFeatureFlags: PaymentFeatureFlags,
    loggerFactory: LoggerFactory,
) {

    val logger = loggerFactory.get("WelritecWebRequestBuilder")
    /**
     * LinkedHashMap keeps headers in the order they were added.
     */
    val headers: MutableMap<String, String> = LinkedHashMap()

    var method: HttpMethod? = null

    var url: String? = null

    var body: String? = null

    var timeout: Long? = null

    var requestId: RequestId? = null
}
