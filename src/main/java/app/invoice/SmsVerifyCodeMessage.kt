/*
 * When invoked, yields requestSmsWithVerifyCode(42) for invoice id 42.
 */
package app.invoice


internal class SmsVerifyCodeMessage(
    private val invoiceId: String,
) : () -> Any {
    override fun invoke(): Any = "requestSmsWithVerifyCode($invoiceId)"
}
