/*
 * When invoked, yields verifyPhoneNumber(42) for invoice id 42.
 */
package app.invoice


internal class VerifyPhoneMessage(
    private val invoiceId: String,
) : () -> Any {
    override fun invoke(): Any = "verifyPhoneNumber($invoiceId)"
}
