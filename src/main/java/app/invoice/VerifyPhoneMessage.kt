package app.invoice

import action.Action

internal class VerifyPhoneMessage(
    private val invoiceId: String,
) : Action {
    /**
     * Returns a descriptive string only; no verification happens here.
     */
    override fun invoke(): Any = "verifyPhoneNumber($invoiceId)"
}
