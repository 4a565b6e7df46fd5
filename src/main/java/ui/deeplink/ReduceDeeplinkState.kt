/*
 * Replaces the invoice and refreshes both flags from invoiceConfig, leaving userMessage as it was;
 * needToLoadBrandInfo stores the negation of needsBrandInfo().
 */
package ui.deeplink

import invoice.Invoice

internal fun DeeplinkViewModel.reduceDeeplinkState(invoice: Invoice?) {
    reduceState {
        copy(
            invoice = invoice,
            needToLoadBrandInfo = !invoiceConfig.needsBrandInfo(),
            isSandbox = invoiceConfig.isSandboxMode()
        )
    }
}
