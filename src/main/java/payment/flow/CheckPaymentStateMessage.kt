/*
 * Builds a log line on each call, for example checkPaymentState retriesCounter(2) followed by the
 * long-polling parameters.
 */
package payment.flow

import polling.LongPollingParams

class CheckPaymentStateMessage(
    private val retriesCounter: Int,
    private val longPollingParams: LongPollingParams,
) : () -> Any {
    override fun invoke(): Any = "checkPaymentState " +
            "retriesCounter($retriesCounter) " +
            "longPollingParams($longPollingParams)"
}
