/*
 * Immutable state for the payment success screen: the invoice, loading and sandbox flags, a
 * string-resource message and an optional extra message.
 */
package payment.success

import androidx.annotation.StringRes
import invoice.Invoice

data class PaymentSuccessViewState(
    val invoice: Invoice?,
    val needToLoadBrandInfo: Boolean,
    val isSandbox: Boolean,
    @StringRes
    val message: Int,
    val additionalMessage: AdditionalMessage?
)
