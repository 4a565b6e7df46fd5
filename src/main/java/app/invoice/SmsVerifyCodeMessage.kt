package app.invoice

import action.Action

internal class SmsVerifyCodeMessage(
    private val invoiceId: String,
) : Action {
    /**
     * Returns a descriptive string only; no SMS is sent here.
     */
    override fun invoke(): Any = "requestSmsWithVerifyCode($invoiceId)"
}
