/*
 * Holds the deeplink screen's state: loaded invoice, brand-info and sandbox flags, and a message.
 */
package ui.deeplink

import invoice.Invoice

data class DeeplinkResultViewState(
    val invoice: Invoice?,
    val needToLoadBrandInfo: Boolean,
    val isSandbox: Boolean,
    // Never set; always null.
    val paymentState: Nothing? = null,
    val userMessage: String?
)
