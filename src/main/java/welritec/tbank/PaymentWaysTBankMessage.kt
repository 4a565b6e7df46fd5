/*
 * Lazily builds a log line reporting whether the payment ways include T-Bank.
 */
package welritec.tbank

internal class PaymentWaysTBankMessage(private val value: Boolean) : () -> Any {
    override fun invoke(): Any {
        return "isTBankAvailable isPaymentWaysContainsTBank($value)"
    }
}
